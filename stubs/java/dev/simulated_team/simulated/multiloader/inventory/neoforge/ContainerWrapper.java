// Stand-in for Simulated's wrapper that shows a vanilla container as an item handler.
package dev.simulated_team.simulated.multiloader.inventory.neoforge;

import net.minecraft.world.Container;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public class ContainerWrapper extends InvWrapper {
    public ContainerWrapper(Container container) {
        super(container);
    }
}
