// Stand-in for NeoForge's IPayloadContext: what a payload handler learns about the delivery (the receiving side's player).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /**
     * Only the receiving player is offered here; NeoForge's context also has methods such as reply
     * and enqueueWork.
     */
    Player player();
}
