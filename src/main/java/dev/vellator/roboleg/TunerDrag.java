package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client-side drag of a link from one module to another with the switching key. */
@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
public final class TunerDrag {
    /**
     * Non-null exactly while a drag is in progress.
     */
    private static BlockPos from;
    /**
     * Latches one physical press so a held use key cannot start a second drag. The tick handler
     * clears it once the key is released.
     */
    private static boolean pressHandled;

    private TunerDrag() {}

    /** Module the current drag started from, or null. */
    static BlockPos from() { return from; }

    /** Only the local player's eye may show the tether; remote observers see ordinary module nodes. */
    static boolean active(Entity entity) {
        return from != null && entity != null && entity == Minecraft.getInstance().player;
    }

    /**
     * Starts a drag when use is pressed with the switching key while aiming at a module, and consumes
     * further use presses while a drag is in progress. Sneaking use passes through.
     */
    @SubscribeEvent
    public static void trigger(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (!e.isUseItem() || player == null || mc.level == null) return;

        // While dragging, every use press is consumed without a swing so the held item does
        // nothing.
        if (from != null) {
            e.setCanceled(true);
            e.setSwingHand(false);
            return;
        }

        if (pressHandled || player.isShiftKeyDown()
                || !player.getItemInHand(e.getHand()).is(RoboLeg.SWITCHING_KEY.get())) return;

        // Set before aiming, so a press that misses every module does not retry on repeats of the
        // same press.
        pressHandled = true;
        // Aim chooses both this handle and the release target.
        BlockPos start = target(mc, 1);
        if (start == null) return;
        // Stored across ticks, so an immutable position is kept.
        from = start.immutable();
        e.setCanceled(true);
        e.setSwingHand(false);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        boolean down = mc.options.keyUse.isDown();
        if (!down) pressHandled = false;
        if (from == null) return;
        // The drag is abandoned if the player or level is gone, a screen is open, the key is no
        // longer held, or the start module lost its link.
        if (mc.player == null || mc.level == null || mc.screen != null
                || !SwitchingKeyItem.holding(mc.player)
                || ModuleNetwork.link(mc.level.getBlockEntity(from)) == null) {
            from = null;
            return;
        }
        // The link is made on release, not while the key is held.
        if (down) return;

        BlockPos to = target(mc, 1);
        // Releasing on the start module itself falls through to the hint. Sending from twice asks
        // the server to detach.
        if (to != null && !to.equals(from))
            PacketDistributor.sendToServer(new SyncPackets.TunerLink(from, to));
        // Releasing over nothing while the dragged module is linked detaches it; otherwise show a hint.
        else if (to == null && pulling(mc))
            PacketDistributor.sendToServer(new SyncPackets.TunerLink(from, from));
        else mc.player.displayClientMessage(Component.translatable("message.roboleg.module.drag"), true);
        from = null;
    }

    /** Nearest module under the cursor, so abutting modules on one sub-level can be told apart. */
    private record Aim(BlockPos pos, double distance) {}

    private static Aim aim(Minecraft mc, float partial) {
        Vec3 eye = mc.player.getEyePosition(partial);
        Vec3 view = mc.player.getViewVector(partial);
        // Prefer the vanilla hit result; only fall back to testing each module if it misses.
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            BlockEntity be = mc.level.getBlockEntity(hit.getBlockPos());
            if (ModuleNetwork.link(be) != null) {
                double distance = ModuleLinkRenderer.point(be, partial).distanceTo(eye);
                // Reach is 16 blocks, measured to the module's link point rather than the block
                // hit.
                if (distance <= SwitchingKeyItem.DRAG_RANGE) return new Aim(hit.getBlockPos(), distance);
            }
        }

        // Clip the view ray against each loaded module's block in its own local space and keep the one
        // whose centre lies closest to the view line.
        Aim best = null;
        double closest = Double.MAX_VALUE;
        for (ModuleLinkBehaviour module : ModuleNetwork.loaded(mc.level)) {
            SmartBlockEntity be = module.blockEntity;
            if (be.isRemoved() || be.isChunkUnloaded()) continue;
            Vec3 centre = ModuleLinkRenderer.point(be, partial);
            double distance = centre.distanceTo(eye);
            if (distance > SwitchingKeyItem.DRAG_RANGE) continue;
            Vec3 origin = eye;
            Vec3 ray = view;
            SubLevel body = Sable.HELPER.getContaining(be);
            if (body != null) {
                // Client bodies use their interpolated render pose, others their logical pose.
                Pose3dc pose = body instanceof ClientSubLevel client ? client.renderPose(partial) : body.logicalPose();
                origin = pose.transformPositionInverse(eye);
                ray = pose.transformNormalInverse(view);
            }
            // The 18-block ray covers the 16-block reach plus margin for the far side of the
            // block.
            if (new AABB(be.getBlockPos())
                    .clip(origin, origin.add(ray.scale(18.0))).isEmpty()) continue;
            // With a unit view vector this is the squared distance from the centre to the view
            // line. A centre 3 ahead and 0.5 aside gives 0.25.
            double off = centre.subtract(eye).cross(view).lengthSqr();
            if (off < closest) {
                closest = off;
                best = new Aim(be.getBlockPos(), distance);
            }
        }
        return best;
    }

    /** Whether the module being dragged from is currently linked. */
    static boolean pulling(Minecraft mc) {
        return from != null && ModuleLinkRenderer.linked(mc, mc.level.getBlockEntity(from));
    }

    static BlockPos target(Minecraft mc, float partial) {
        Aim aimed = aim(mc, partial);
        return aimed == null ? null : aimed.pos();
    }

    /** Loose end of the tether: at the aimed module's distance, otherwise a fixed default distance. */
    static Vec3 freeEnd(Minecraft mc, float partial) {
        Vec3 eye = mc.player.getEyePosition(partial);
        Aim aimed = aim(mc, partial);
        // An aimed distance of 0.5 or less falls back to 4 blocks, so the loose end never sits
        // inside the eye.
        double d = aimed != null && aimed.distance() > 0.5 ? aimed.distance() : 4.0;
        return eye.add(mc.player.getViewVector(partial).scale(d));
    }
}
