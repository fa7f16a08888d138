/*
 * Draws the link overlay on the client while the player holds the switching key item. It places a
 * camera-facing icon at each loaded module within 64 blocks, a line from each connected owner to
 * that module, and the line of any drag that TunerDrag reports. render first gathers Marker
 * records, then draws in fixed batches: lines, filled icons, empty icons, hover outlines. Depth
 * testing is off, so the overlay shows through blocks. point maps block centres through any Sable
 * sub-level pose, so markers follow moving bodies, and owners and linked resolve connected owners
 * through ModuleNetwork.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
public final class ModuleLinkRenderer {
    static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("roboleg", "textures/misc/module_connect.png");
    static final ResourceLocation ICON_EMPTY = ResourceLocation.fromNamespaceAndPath("roboleg", "textures/misc/module_connect_empty.png");
    static final ResourceLocation ICON_OUTLINE = ResourceLocation.fromNamespaceAndPath("roboleg", "textures/misc/module_connect_outline.png");
    /**
     * Outline quads are drawn at 1.2 times the size of the icon they surround.
     */
    private static final double OUTLINE_SCALE = 1.2;
    /**
     * Drag colours: VALID or INVALID while a target is hovered, PULL while pulling, FREE
     * otherwise; FREE also tints hover outlines.
     */
    private static final int VALID = 0xFF1AFF4A;
    private static final int INVALID = 0xFFFF2020;
    private static final int FREE = 0xFFFFFFFF;
    private static final int PULL = 0xFFFF2020;

    /**
     * point is the rendered centre, owners holds the centres of connected owners, and assigned
     * chooses between the filled and the empty icon.
     */
    private record Marker(BlockPos pos, Vec3 point, List<Vec3> owners, int color, boolean assigned) {}

    /**
     * Subclassing RenderType only gives access to its protected state shards; the private
     * constructor is not called here.
     */
    private static final class Overlay extends RenderType {
        private Overlay() {
            super("roboleg_module_overlay", DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS, 1536, false, false, () -> {}, () -> {});
        }

        /**
         * POSITION_COLOR_NORMAL is used because the lines shader reads each vertex normal as the
         * line direction. With no depth test and colour-only writes, lines show over blocks
         * without changing depth.
         */
        static final RenderType LINES = RenderType.create(
                "roboleg_module_lines", DefaultVertexFormat.POSITION_COLOR_NORMAL,
                VertexFormat.Mode.LINES, 1536,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_LINES_SHADER)
                        .setLineState(new RenderStateShard.LineStateShard(OptionalDouble.of(2.0)))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(NO_DEPTH_TEST).setWriteMaskState(COLOR_WRITE).setCullState(NO_CULL)
                        .createCompositeState(false));
        static final RenderType ICONS = icons("roboleg_module_icons", ICON);
        static final RenderType ICONS_EMPTY = icons("roboleg_module_icons_empty", ICON_EMPTY);
        static final RenderType OUTLINES = icons("roboleg_module_icon_outlines", ICON_OUTLINE);

        /**
         * All three icon types share this setup and differ only in texture; the vertex format
         * matches what icon() writes: position, colour, UV and light.
         */
        private static RenderType icons(String name, ResourceLocation texture) {
            return create(name, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
                    VertexFormat.Mode.QUADS, 1536, false, true,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_TEXT_SEE_THROUGH_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setDepthTestState(NO_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE).setCullState(NO_CULL).createCompositeState(false));
        }
    }

    /**
     * The first matching type wins, so the order of the checks decides the colour for any entity
     * that matches more than one; anything unlisted gets the last colour.
     */
    static int color(BlockEntity be) {
        return be instanceof SynchronizerEntity ? 0xFFFFD000 :
                be instanceof AdvancedControlEntity ? 0xFFFF8400 :
                be instanceof LegEntity ? 0xFF00E040 : be instanceof HoverEntity ? 0xFF00D4F0 :
                be instanceof OrnithopterBearingEntity ? 0xFF2A62FF :
                be instanceof EngineControllerEntity ? 0xFFFF1A1A :
                be instanceof LaserDrillEntity ? 0xFFFF5500 :
                be instanceof AdvancedLinkEntity ? 0xFF7A2CFF :
                be instanceof CameraEntity ? 0xFFC8C8C8 :
                be instanceof AimHingeEntity ? 0xFFFF3CB8 :
                be instanceof TurretBearingEntity ? 0xFFD98420 :
                0xFF9A50FF;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Returns early unless this is the after-translucent stage, a level and player exist, and
        // the player holds the switching key item.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || mc.level == null
                || mc.player == null
                || !SwitchingKeyItem.holding(mc.player)) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        Collection<ModuleLinkBehaviour> loaded = ModuleNetwork.loaded(mc.level);
        ArrayList<Marker> markers = new ArrayList<>();
        for (ModuleLinkBehaviour m : loaded) {
            // Removed or chunk-unloaded entities can still be listed as loaded, so they are
            // skipped.
            if (m.blockEntity.isRemoved() || m.blockEntity.isChunkUnloaded()) continue;
            Vec3 p = point(m.blockEntity, partial);
            // The squared distance is compared with 64 * 64 = 4096, so modules farther than 64
            // blocks get no marker.
            if (p.distanceToSqr(camera) > 64 * 64) continue;
            boolean controller = SwitchingKeyItem.controller(m.blockEntity);
            // A controller is assigned when any loaded module connects to it; any other module is
            // assigned when it has at least one connected owner, set just below.
            boolean assigned = controller ? loaded.stream().anyMatch(other -> ModuleNetwork.connected(other, m)) : false;
            List<Vec3> owners = owners(mc, m, partial);
            if (!controller) assigned = !owners.isEmpty();
            markers.add(new Marker(m.blockEntity.getBlockPos(), p, owners, color(m.blockEntity), assigned));
        }
        BlockPos fromPos = TunerDrag.from();
        BlockEntity from = fromPos == null ? null : mc.level.getBlockEntity(fromPos);
        // A drag only counts when it starts from a block entity that has a link behaviour.
        if (ModuleNetwork.link(from) == null) from = null;
        BlockPos toPos = from == null ? null : TunerDrag.target(mc, partial);
        // Hovering the drag's own source does not make a target.
        BlockEntity to = toPos == null || toPos.equals(fromPos) ? null : mc.level.getBlockEntity(toPos);
        boolean pulling = from != null && to == null && TunerDrag.pulling(mc);
        // Nothing to draw, so return before any render state is touched.
        if (markers.isEmpty() && from == null) return;
        // Camera axes rotated into world space; icons are spanned by these, so they always face
        // the camera.
        Vector3f r = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation());
        Vector3f u = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(r.x, r.y, r.z);
        Vec3 up = new Vec3(u.x, u.y, u.z);
        PoseStack stack = event.getPoseStack();
        stack.pushPose();
        // Vertices are given in world coordinates, so the pose is shifted by the camera position.
        stack.translate(-camera.x, -camera.y, -camera.z);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // The current depth-test state is saved so that finally can restore it even if drawing
        // throws.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        RenderSystem.disableDepthTest();
        try {
            // The drag ends at the hovered target's centre, or at TunerDrag's free end when
            // nothing is hovered.
            Vec3 end = from == null ? null : to != null ? point(to, partial) : TunerDrag.freeEnd(mc, partial);
            // For example, a controller dragged onto a non-controller gives VALID, while two
            // controllers or two non-controllers give INVALID.
            int dragColor = to != null ? SwitchingKeyItem.controller(from) != SwitchingKeyItem.controller(to) ? VALID : INVALID : pulling ? PULL : FREE;
            VertexConsumer lines = buffers.getBuffer(Overlay.LINES);
            for (Marker m : markers) {
                // While pulling from a module, its owner lines end at the drag end instead of the
                // module and are drawn in PULL.
                boolean pulled = pulling && m.pos.equals(fromPos);
                for (Vec3 owner : m.owners) line(lines, stack, owner, pulled ? end : m.point, pulled ? PULL : m.color);
            }
            // While pulling, the owner lines already follow the cursor, so the plain drag line is
            // left out.
            if (from != null && !pulling) line(lines, stack, point(from, partial), end, dragColor);
            // Each batch is ended before the next buffer is fetched, which fixes the draw order.
            buffers.endBatch(Overlay.LINES);
            VertexConsumer icons = buffers.getBuffer(Overlay.ICONS);
            for (Marker m : markers)
                if (m.assigned && (!pulling || !m.pos.equals(fromPos))) icon(icons, stack, m.point, right, up, size(m.point, camera), m.color);
            buffers.endBatch(Overlay.ICONS);
            VertexConsumer empty = buffers.getBuffer(Overlay.ICONS_EMPTY);
            for (Marker m : markers)
                if (!m.assigned || pulling && m.pos.equals(fromPos)) icon(empty, stack, m.point, right, up, size(m.point, camera), m.color);
            // A drag end without a target gets its own empty icon in the drag colour.
            if (end != null && to == null) icon(empty, stack, end, right, up, size(end, camera), dragColor);
            buffers.endBatch(Overlay.ICONS_EMPTY);
            // The hovered block is read even when no drag is active, so hovering any marker
            // outlines it.
            BlockPos hovered = TunerDrag.target(mc, partial);
            if (hovered != null) {
                VertexConsumer outlines = buffers.getBuffer(Overlay.OUTLINES);
                for (Marker m : markers)
                    if (m.pos.equals(hovered)) icon(outlines, stack, m.point, right, up, size(m.point, camera) * OUTLINE_SCALE, FREE);
                buffers.endBatch(Overlay.OUTLINES);
            }
        } finally {
            // Puts depth testing back to the state saved before drawing.
            if (depth) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            stack.popPose();
        }
    }

    /**
     * Owner and sources are merged in a set, so an owner also listed as a source gives a single
     * line; only ids that ModuleNetwork reports as connected produce a point.
     */
    private static List<Vec3> owners(Minecraft mc, ModuleLinkBehaviour m, float partial) {
        HashSet<UUID> ids = new HashSet<>(m.sources);
        if (m.owner != null) ids.add(m.owner);
        ArrayList<Vec3> owners = new ArrayList<>();
        for (UUID id : ids) {
            ModuleLinkBehaviour source = ModuleNetwork.find(mc.level, id);
            if (ModuleNetwork.connected(m, source)) owners.add(point(source.blockEntity, partial));
        }
        return owners;
    }

    static boolean linked(Minecraft mc, BlockEntity be) {
        ModuleLinkBehaviour m = ModuleNetwork.link(be);
        // Uses partial tick 1, the latest pose; controllers never count as linked.
        return m != null && !SwitchingKeyItem.controller(be) && !owners(mc, m, 1).isEmpty();
    }

    private static double size(Vec3 p, Vec3 camera) {
        // Grows with distance but stays readable: at 10 blocks 0.12 * 1.15 = 0.138; below about
        // 8.3 blocks it holds at 0.115, and beyond 25 blocks at 0.345.
        return Mth.clamp(p.distanceTo(camera) * 0.012, 0.1, 0.3) * 1.15;
    }

    private static void icon(VertexConsumer out, PoseStack stack,
                             Vec3 p, Vec3 right, Vec3 up, double size, int color) {
        Vec3 r = right.scale(size);
        Vec3 u = up.scale(size);
        // Corners run bottom-left, bottom-right, top-right, top-left, each paired with the UV at
        // the same index; v is 1 at the bottom, so the texture stays upright.
        Vec3[] corners = {p.subtract(r).subtract(u), p.add(r).subtract(u), p.add(r).add(u), p.subtract(r).add(u)};
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        // Full-bright light makes icons ignore world lighting.
        for (int i = 0; i < 4; i++) out.addVertex(stack.last(), (float) corners[i].x, (float) corners[i].y, (float) corners[i].z)
                .setColor(color).setUv(uv[i][0], uv[i][1]).setLight(LightTexture.FULL_BRIGHT);
    }

    static Vec3 point(BlockEntity be, float partial) {
        // Client sub-levels use the pose interpolated for this partial tick, other sub-levels
        // their logical pose, and blocks outside any sub-level their plain world centre.
        Vec3 p = be.getBlockPos().getCenter();
        SubLevel body = Sable.HELPER.getContaining(be);
        return body instanceof ClientSubLevel client ? client.renderPose(partial).transformPosition(p) :
                body != null ? body.logicalPose().transformPosition(p) : p;
    }

    private static void line(VertexConsumer out, PoseStack stack,
                             Vec3 a, Vec3 b, int color) {
        // Both vertices carry the same normalized a-to-b direction, which the lines shader uses to
        // give the segment its width.
        Vec3 n = b.subtract(a).normalize();
        for (Vec3 v : new Vec3[]{a, b}) out.addVertex(stack.last(), (float) v.x, (float) v.y, (float) v.z)
                .setColor(color).setNormal(stack.last(), (float) n.x, (float) n.y, (float) n.z);
    }
}
