/*
 * Handles sneak-right-clicks with an empty hand on a block. A turret plate is redirected to its
 * parent, and the click goes ahead only on a module whose network link has an owner and that is
 * not a synchronizer or a leg joint. The event is cancelled on both sides; only the server asks
 * the module's controller for settings and sends them to the player with the link id.
 */
package dev.vellator.roboleg;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sneak-right-clicking a module bound to a Synchronizer with an empty hand opens
 * that module's settings.
 */
@EventBusSubscriber(modid = "roboleg")
public final class ModuleShortcut {
    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickBlock e) {
        if (!e.getEntity().isShiftKeyDown() || !e.getItemStack().isEmpty()) return;
        BlockEntity be = e.getLevel().getBlockEntity(e.getPos());
        // Clicks on a turret plate act on its parent block entity.
        if (be instanceof TurretPlateAccess access) be = access.roboleg$parent();
        var link = ModuleNetwork.link(be);
        if (link == null || link.owner == null || be instanceof SynchronizerEntity || be instanceof LegJoint) return;
        e.setCanceled(true);
        // Reports success on the client and consume on the server, so neither side runs further
        // use handling.
        e.setCancellationResult(InteractionResult.sidedSuccess(e.getLevel().isClientSide));
        if (!e.getLevel().isClientSide && e.getEntity() instanceof ServerPlayer player) open(player, be);
    }

    static boolean open(ServerPlayer player, BlockEntity be) {
        // Players who may not build and spectators get no settings.
        if (!player.mayBuild() || player.isSpectator()) return false;
        var controller = ModuleNetwork.controller(be);
        // Without a controller, or when it returns null for this player and module, the player
        // gets a notice on the action bar.
        var data = controller == null ? null : controller.settingsForModule(player, be);
        if (data == null) {
            player.displayClientMessage(Component.translatable("message.roboleg.module.configure_unavailable"), true);
            return false;
        }
        PacketDistributor.sendToPlayer(player, new SyncPackets.OpenModule(data, ModuleNetwork.link(be).id));
        return true;
    }

    private ModuleShortcut() {}
}
