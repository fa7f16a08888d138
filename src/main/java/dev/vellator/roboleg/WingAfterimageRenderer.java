package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.render.ContraptionEntityRenderer;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import dev.eriksonn.aeronautics.content.blocks.propeller.bearing.contraption.PropellerBearingContraptionEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Motion trails for flapping wings, drawn after the level pass.
 * <p>
 * Wings are queued during rendering and drawn here, nearest-first. Close wings within the copy budget are re-drawn as tinted
 * translucent copies of their contraption, stepped back in time along the flap; all others get a ribbon of translucent plates
 * built from the wing's bounding box, rotated about the wing's pivot.
 */
@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
final class WingAfterimageRenderer {

    /** Wings queued for this frame's trail pass; cleared after each level pass. */
    private static final Map<OrnithopterBearingEntity, Integer> pending = new IdentityHashMap<>();

    private WingAfterimageRenderer() {
    }

    /** Maps the degrees a wing swept over the trail span to 0..1: a smoothstep that saturates at ten degrees. */
    static float travelFactor(double degrees) {
        float t = Mth.clamp((float) (degrees / 10.0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t); // smoothstep: ease the ramp on and off
    }

    /** Queues a wing for this frame's trail pass, when afterimages are enabled. */
    static void queue(OrnithopterBearingEntity wing, int light) {
        // The map is keyed by entity identity, so queueing the same wing twice in one frame keeps
        // only the last light value.
        if (ClientConfig.afterimages())
            pending.put(wing, light);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
            return;
        Minecraft mc = Minecraft.getInstance();
        // With no level, drop the queue so wings from a left world are not held or drawn later.
        if (mc.level == null) {
            pending.clear();
            return;
        }
        if (pending.isEmpty())
            return;

        long t0 = System.nanoTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        boolean drew = false;
        // Config is read here, once per frame.
        double maxDist = ClientConfig.trailDistance();
        double opacity = ClientConfig.trailOpacity();
        int minRpm = ClientConfig.trailMinRpm();
        boolean copiesStyle = ClientConfig.trailCopies();
        // Gather the eligible candidates with their squared camera distance and draw nearest-first, so the copy budget
        // goes to the closest wings.
        ArrayList<Candidate> candidates = new ArrayList<>();
        for (var ent : pending.entrySet()) {
            OrnithopterBearingEntity wing = ent.getKey();
            int light = ent.getValue();
            // Skips removed wings, wings in another level and wings below the minimum RPM, all
            // before any box or pose work.
            if (wing.isRemoved() || wing.getLevel() != mc.level || !wing.trailActive(minRpm))
                continue;
            AABB box = wing.wingBox();
            if (box == null)
                continue;
            Vec3 origin = Vec3.atLowerCornerOf(wing.getBlockPos());
            // An identity matrix here means a wing outside a sub-level keeps world axes.
            Matrix4f wingFrame = new Matrix4f(); // orientation-only rotation; translation comes from the candidate's transformed origin
            SubLevel seat = Sable.HELPER.getContaining(wing);
            if (seat != null) {
                // Client sub-levels use the pose interpolated for this partial tick; other
                // sub-levels fall back to the logical pose.
                Pose3dc pose = seat instanceof ClientSubLevel client ? client.renderPose(partial) : seat.logicalPose();
                origin = pose.transformPosition(origin);
                // The columns get the transformed unit axes with w = 0, so the matrix rotates
                // without translating.
                Vec3 bx = pose.transformNormal(new Vec3(1, 0, 0));
                Vec3 by = pose.transformNormal(new Vec3(0, 1, 0));
                Vec3 bz = pose.transformNormal(new Vec3(0, 0, 1));
                wingFrame.setColumn(0, new Vector4f((float) bx.x, (float) bx.y, (float) bx.z, 0));
                wingFrame.setColumn(1, new Vector4f((float) by.x, (float) by.y, (float) by.z, 0));
                wingFrame.setColumn(2, new Vector4f((float) bz.x, (float) bz.y, (float) bz.z, 0));
            }
            // Distance is measured to the block centre, and the limit is squared to avoid a square
            // root.
            double dist2 = origin.add(0.5, 0.5, 0.5).distanceToSqr(camera);
            if (dist2 > maxDist * maxDist)
                continue;
            candidates.add(new Candidate(wing, light, box, origin, wingFrame, dist2));
        }
        candidates.sort(Comparator.comparingDouble(Candidate::distanceSqr));
        // The budget is a per-frame copy, so the static copyBudget is never spent down.
        int baseBudget = copyBudget;
        for (Candidate candidate : candidates) {
            OrnithopterBearingEntity wing = candidate.wing();
            AABB box = candidate.box();
            Vec3 origin = candidate.origin();
            // Only wings within 32 blocks (1024 squared) try the contraption copies, and only while the budget lasts;
            // the rest fall back to the plates.
            boolean useCopies = copiesStyle && candidate.distanceSqr() <= COPY_DISTANCE * COPY_DISTANCE;
            int copyVerts = 0;
            if (useCopies) {
                // A copy set costs twice the contraption's block count.
                copyVerts = wing.getMovedContraption().getContraption().getBlocks().size() * 2;
                if (copyVerts > baseBudget) {
                    statBudgetFallbacks++;
                    useCopies = false;
                }
            }
            // Strength follows how far the wing swept over the trail span; below the floor nothing is drawn.
            double span = wing.trailPeriodTicks() * (useCopies ? COPY_PERIOD_FRACTION : TRAIL_PERIOD_FRACTION);
            // Angle swept between now and span ticks back. Abs lets either stroke direction count.
            double sweptDegrees = wing.flapDegreesAt(partial, 0.0) - wing.flapDegreesAt(partial, span);
            float travel = travelFactor(Math.abs(sweptDegrees));
            // Example: opacity 0.3 gives 0.66; opacity 0.5 gives 1.1, which is capped to 1.
            float base = (float) (Math.min(1.0, opacity * GAIN) * travel * wing.trailFade());
            if (base <= 0.002F)
                continue;

            // A fresh stack per wing: view matrix, then the camera-relative origin, then the
            // wing's rotation.
            PoseStack stack = new PoseStack();
            stack.mulPose(event.getModelViewMatrix());
            stack.translate(origin.x - camera.x, origin.y - camera.y, origin.z - camera.z);
            stack.mulPose(candidate.transform());
            // Copies re-draw the whole mesh, so they run at 80% strength.
            boolean drewCopies = false;
            if (useCopies) {
                long buildStart = System.nanoTime();
                drewCopies = copies(wing, partial, span, base * 0.8F, candidate.light(), stack, buffers);
                statBuildNanos += System.nanoTime() - buildStart;
                // Budget is spent only when copies actually drew, so a failed copy attempt costs
                // nothing.
                if (drewCopies)
                    baseBudget -= copyVerts;
            }
            if (!drewCopies) {
                // Fall back to the plates when the copies were skipped or had nothing to draw.
                plates(wing, box, partial, span, base, stack, buffers.getBuffer(GhostType.GHOST));
            }
            drew = true;
        }

        // Flush the copies, then the ghost buffer, both in this one pass.
        pending.clear();
        if (drew) {
            long flushStart = System.nanoTime();
            // Copies are flushed before the ghost plates, so the plates draw over the copies.
            buffers.endBatch(CopyType.COPY);
            buffers.endBatch(GhostType.GHOST);
            long end = System.nanoTime();
            statFlushNanos += end - flushStart;
            // Stats only count frames in which something was queued for drawing.
            statFrames++;
            statNanos += end - t0;
        }
    }

    /** Slices per plate trail. */
    static final int PLATES = 6;
    /** Fraction of the trail period the plate trail spans. */
    static final double TRAIL_PERIOD_FRACTION = 0.20;
    /** Opacity multiplier; the result is capped at full strength. */
    static final double GAIN = 2.2;
    /** Plate slices drawn since the last reset. */
    static int drawnPlates;
    /** Pale blue trail colour. */
    static int[] tint = {125, 165, 235};

    // ---- contraption re-draw copies (ClientConfig.trailCopies) -----------------------------------

    /** Time spent in the trail pass and the number of frames in which it drew. */
    static long statNanos, statFrames;
    /** Time spent building the copies, and time spent flushing the buffers. */
    static long statBuildNanos, statFlushNanos;
    /** Copies drawn, and wings that fell back to the plates for lack of budget. */
    static int drawnCopies, statBudgetFallbacks;
    /** Copies per trail, stepped back in time over the copy span. */
    static final int COPIES = 2;
    /** Fraction of the trail period the copies span. */
    static final double COPY_PERIOD_FRACTION = 0.26;
    /** Distance in blocks within which copies are used. */
    static final double COPY_DISTANCE = 32.0;
    /** Per-frame copy budget, spent nearest-first. */
    static int copyBudget = 400;
    /** An eligible wing with its light, box, render origin, orientation and squared camera distance. */
    private record Candidate(OrnithopterBearingEntity wing, int light, AABB box, Vec3 origin,
                             Matrix4f transform, double distanceSqr) {}

    /** Debug: also draws an untrailed copy in solid red. */
    static boolean selfCheck;
    /** How many times each copy is stamped. */
    static int repeat = 1;

    /**
     * Translucent block-layout type for the contraption copies, drawn with the translucent moving-block shader.
     */
    private static final class CopyType extends RenderType {
        /**
         * Extending RenderType gives access to its protected state constants. This constructor is
         * never called.
         */
        private CopyType() { super("roboleg_wing_copy_ctor", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, false, () -> {}, () -> {}); }
        /**
         * COLOR_WRITE leaves depth unwritten, so overlapping copies do not hide each other, while
         * LEQUAL still hides them behind world geometry.
         */
        static final RenderType COPY = RenderType.create("roboleg_wing_copy", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, false, false,
                RenderType.CompositeState.builder().setLightmapState(LIGHTMAP)
                        .setShaderState(RENDERTYPE_TRANSLUCENT_MOVING_BLOCK_SHADER).setTextureState(BLOCK_SHEET_MIPPED)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE).createCompositeState(true));
    }

    /** Re-draws the wing's contraption as tinted copies along the trail; false when there is nothing to draw. */
    private static boolean copies(OrnithopterBearingEntity wing, float partial, double spanTicks, float base,
                                  int light, PoseStack stack, MultiBufferSource.BufferSource buffers) {
        PropellerBearingContraptionEntity moved = wing.getMovedContraption();
        if (moved == null)
            return false;
        Contraption contraption = moved.getContraption();
        if (contraption == null)
            return false;
        // The contraption's own render buffers come from its virtual render level.
        VirtualRenderWorld level = contraption.getOrCreateClientContraptionLazy().getRenderLevel();
        if (level == null)
            return false;
        Direction placementFacing = wing.getBlockState().getValue(OrnithopterBearingBlock.FACING);
        Vec3i facingNormal = placementFacing.getNormal();
        Vec3 pivot = WingMount.pivot(placementFacing);
        boolean any = false;
        // Any non-empty layer is enough. With no geometry the caller falls back to the plates.
        for (RenderType sublayer : RenderType.chunkBufferLayers())
            if (!ContraptionEntityRenderer.getBuffer(contraption, level, sublayer).isEmpty()) {
                any = true;
                break;
            }
        if (!any)
            return false;
        VertexConsumer consumer = null;
        boolean drew = false;
        // Each copy steps further back over the span and fades; the self-check adds a red copy at the current angle.
        for (int j = selfCheck ? 0 : 1; j <= COPIES; j++) {
            // With COPIES = 2, copies sit half a span and a full span back.
            Quaternionf replay = wing.trailRotation(partial, spanTicks * j / COPIES);
            int[] copyTint = j == 0 ? new int[]{255, 40, 40} : tint;
            // Example: base 0.8 gives alpha 204 for the first copy and 102 for the second.
            int alpha = j == 0 ? 150 : Mth.clamp((int) (255 * base * (1 - (j - 1) / (float) COPIES)), 0, 255);
            if (alpha <= 2)
                continue;
            // Rotate about the pivot, then shift by the facing normal.
            stack.pushPose();
            stack.translate(pivot.x, pivot.y, pivot.z);
            stack.mulPose(replay);
            stack.translate(-pivot.x, -pivot.y, -pivot.z);
            // The contraption mesh is placed one block out from the bearing along its facing.
            stack.translate(facingNormal.getX(), facingNormal.getY(), facingNormal.getZ());
            for (int r = 0; r < repeat; r++)
                for (RenderType sublayer : RenderType.chunkBufferLayers()) {
                    SuperByteBuffer buffer = ContraptionEntityRenderer.getBuffer(contraption, level, sublayer);
                    if (buffer.isEmpty())
                        continue;
                    // The copy buffer is fetched only once something is about to be written.
                    if (consumer == null)
                        consumer = buffers.getBuffer(CopyType.COPY);
                    buffer.color(copyTint[0], copyTint[1], copyTint[2], alpha);
                    buffer.light(light);
                    buffer.renderInto(stack, consumer);
                    // The contraption's shared buffer is reset after drawing so the tint and light
                    // set above do not carry over.
                    buffer.reset();
                    drew = true;
                }
            stack.popPose();
            if (drew)
                drawnCopies++;
        }
        // Returns true even if every copy was skipped for low alpha; then no plates are drawn, but
        // the caller still spends the budget.
        return true;
    }

    private static void plates(OrnithopterBearingEntity wing, AABB box, float partial,
                               double spanTicks, float base, PoseStack stack, VertexConsumer consumer) {
        Direction facing = wing.getBlockState().getValue(OrnithopterBearingBlock.FACING);
        Direction.Axis extensionAxis = facing.getAxis();              // extension axis
        Direction.Axis hingeAxis = OrnithopterBearingEntity.flapAxis(facing); // hinge axis
        // The third axis is whichever axis is neither the extension axis nor the hinge axis.
        Direction.Axis thirdAxis = Arrays.stream(Direction.Axis.values()).filter(a -> a != extensionAxis && a != hingeAxis).findFirst().orElseThrow();
        boolean pos = facing.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        // Near and far swap with the facing sign, so nearEdge is always the pivot side.
        double nearEdge = pos ? min(box, extensionAxis) : max(box, extensionAxis);  // pivot side
        double farEdge = pos ? max(box, extensionAxis) : min(box, extensionAxis);   // outer edge
        double hingeLow = min(box, hingeAxis), hingeHigh = max(box, hingeAxis);        // span along the hinge
        double thirdLow = min(box, thirdAxis), thirdHigh = max(box, thirdAxis);
        double thirdMid = (thirdLow + thirdHigh) / 2;
        Vec3 pivot = WingMount.pivot(facing);
        Vector3f pivotPoint = new Vector3f((float) pivot.x, (float) pivot.y, (float) pivot.z);

        // corners in the extension/hinge plane, and the three stations along the third axis
        double[][] sectionCorners = {{nearEdge, hingeLow}, {farEdge, hingeLow}, {farEdge, hingeHigh}, {nearEdge, hingeHigh}};
        double[] stations = {min(box, thirdAxis), thirdMid, max(box, thirdAxis)};
        // Rotate every corner of every slice about the pivot first.
        Vector3f[][][] sliceCorners = new Vector3f[3][PLATES + 1][4];
        for (int next = 0; next <= PLATES; next++) {
            Quaternionf rot = wing.trailRotation(partial, spanTicks * next / PLATES);
            for (int c = 0; c < 3; c++)
                for (int k = 0; k < sectionCorners.length; k++) {
                    double[] pt = new double[3];
                    pt[extensionAxis.ordinal()] = sectionCorners[k][0];
                    pt[thirdAxis.ordinal()] = stations[c];
                    pt[hingeAxis.ordinal()] = sectionCorners[k][1];
                    // Moving to pivot-relative coordinates before rotating makes the slice turn
                    // about the pivot, not the block origin.
                    Vector3f corner = new Vector3f((float) pt[0], (float) pt[1], (float) pt[2]).sub(pivotPoint); // relative to the pivot
                    rot.transform(corner);
                    sliceCorners[c][next][k] = corner.add(pivotPoint);
                }
        }

        // Slice 0 gets no plates of its own; it only starts the ribbon.
        for (int next = 1; next <= PLATES; next++) {
            // Example: with base 1 the six slices get alphas 255, 212, 170, 127, 85 and 42.
            int alpha = faded(base, next);
            int plateAlpha = (int) (alpha * 0.75F);
            // Plates at both ends of the third axis.
            quad(consumer, stack, plateAlpha, sliceCorners[0][next][0], sliceCorners[0][next][1], sliceCorners[0][next][2], sliceCorners[0][next][3]); // low side
            quad(consumer, stack, plateAlpha, sliceCorners[2][next][0], sliceCorners[2][next][1], sliceCorners[2][next][2], sliceCorners[2][next][3]); // high side
            Vector3f[] prev = sliceCorners[1][next - 1], cur = sliceCorners[1][next];
            int ribbonAlpha = (int) (alpha * 0.8F);
            // Three faces of the middle ribbon between consecutive slices.
            quad(consumer, stack, ribbonAlpha, prev[0], prev[1], cur[1], cur[0]);
            quad(consumer, stack, ribbonAlpha, prev[3], prev[2], cur[2], cur[3]);
            quad(consumer, stack, ribbonAlpha, prev[1], prev[2], cur[2], cur[1]);
            drawnPlates++;
        }
    }

    /** Alpha for slice {@code next}, fading toward the end of the trail. */
    private static int faded(float base, int next) {
        return Mth.clamp((int) (255 * base * (1 - (next - 1) / (float) PLATES)), 0, 255);
    }

    private static void quad(VertexConsumer vc, PoseStack stack, int alpha,
                             Vector3f a, Vector3f b, Vector3f c, Vector3f d) {
        // GHOST has culling off, so the winding of these four corners does not matter.
        for (Vector3f v : new Vector3f[]{a, b, c, d})
            vc.addVertex(stack.last(), v.x, v.y, v.z).setColor(tint[0], tint[1], tint[2], alpha);
    }

    private static double min(AABB b, Direction.Axis a) {
        // Picks the box component that lies on the given axis.
        return a.choose(b.minX, b.minY, b.minZ);
    }

    private static double max(AABB b, Direction.Axis a) {
        return a.choose(b.maxX, b.maxY, b.maxZ);
    }

    /**
     * Position+colour translucent quads for the plate trail, drawn without culling.
     */
    private static final class GhostType extends RenderType {
        private GhostType() { super("roboleg_wing_ghost", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true, () -> {}, () -> {}); }
        /**
         * Position and colour only, no culling, a LEQUAL depth test and no depth writes.
         */
        static final RenderType GHOST = RenderType.create("roboleg_wing_afterimage", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
                RenderType.CompositeState.builder().setShaderState(RENDERTYPE_LIGHTNING_SHADER).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL).setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE).createCompositeState(false));
    }
}
