/*
 * Cancels a server player's dismount while that player is sneaking and some loaded module's
 * synchronizer reports them as its pilot. On each dismount event it scans the modules that
 * ModuleNetwork lists as loaded in the player's level.
 */
package dev.vellator.roboleg;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

@EventBusSubscriber(modid = "roboleg")
public final class PilotSeatGuard {
    @SubscribeEvent
    public static void mount(EntityMountEvent event) {
        if (!event.isDismounting()) {
            return;
        }
        // Only a live, sneaking server player leaving a live mount is checked; every other
        // dismount goes ahead.
        if (!(event.getEntityMounting() instanceof ServerPlayer player)
            || !player.isAlive()
            || !player.isShiftKeyDown()
            || !event.getEntityBeingMounted().isAlive()) {
            return;
        }
        for (ModuleLinkBehaviour module : ModuleNetwork.loaded(player.level())) {
            if (module.blockEntity instanceof SynchronizerEntity brain
                && brain.pilotPlayer() == player) {
                // The first module naming this player as pilot is enough to cancel.
                event.setCanceled(true);
                return;
            }
        }
    }

    private PilotSeatGuard() {}
}
