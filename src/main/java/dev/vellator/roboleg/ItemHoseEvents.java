/*
 * Clears the item and fluid hose registries for each unloading level, so no static map keeps that
 * Level as a key.
 */
package dev.vellator.roboleg;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "roboleg")
final class ItemHoseEvents {
    @SubscribeEvent
    public static void unload(final LevelEvent.Unload event) {
        // Only real Level instances are used as registry keys.
        if (event.getLevel() instanceof Level level) {
            ItemHoseEntity.unload(level);
            FluidHoseEntity.unload(level);
        }
    }
}
