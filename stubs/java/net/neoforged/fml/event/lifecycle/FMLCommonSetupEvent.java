// Stand-in for FML's FMLCommonSetupEvent: common setup on the mod bus.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/**
 * Lacks FML's enqueueWork.
 */
public class FMLCommonSetupEvent extends Event {
}
