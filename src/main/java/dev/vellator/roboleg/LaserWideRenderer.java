/*
 * Draws a laser drill's wide-mode beam: a translucent frustum from the emitter out to a 3 by 3
 * block area and, when a target face is known, a pulsing grid with a moving scan line on that
 * face. surface maps the target face into the drill's block-local space through both sub-level
 * poses. render falls back to the caller's beam end and axes when surface gives null.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

final class LaserWideRenderer {
    record Surface(Vec3 center, Vec3 side, Vec3 up) {
    }

    /**
     * Null without a target block, or when the face centre lands more than 36 blocks from the
     * drill.
     */
    static Surface surface(LaserDrillEntity drill, float partial) {
        if (drill.targetBlock == null)
            return null;
        Direction face = drill.targetFace;
        // The centre sits 0.508 out from the block centre, just past the face, and side and up
        // span the face: an X face uses Z and Y, a Y face uses X and Z.
        Vec3 center = drill.targetBlock.getCenter().add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.508));
        Vec3 side = face.getAxis() == Direction.Axis.X ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
        Vec3 up = face.getAxis() == Direction.Axis.Y ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        // Face geometry goes from the target's sub-level into world, then into the emitter's
        // sub-level by the inverse pose, using interpolated render poses on the client.
        SubLevel target = Sable.HELPER.getContaining(drill.getLevel(), drill.targetBlock);
        if (target != null) {
            Pose3dc o = target instanceof ClientSubLevel c ? c.renderPose(partial) : target.logicalPose();
            center = o.transformPosition(center);
            side = o.transformNormal(side);
            up = o.transformNormal(up);
        }
        SubLevel emitter = Sable.HELPER.getContaining(drill);
        if (emitter != null) {
            Pose3dc o = emitter instanceof ClientSubLevel c ? c.renderPose(partial) : emitter.logicalPose();
            center = o.transformPositionInverse(center);
            side = o.transformNormalInverse(side);
            up = o.transformNormalInverse(up);
        }
        if (center.distanceToSqr(drill.getBlockPos().getCenter()) > Math.pow(36, 2))
            return null;
        return new Surface(center.subtract(Vec3.atLowerCornerOf(drill.getBlockPos())), side, up);
    }

    static void render(LaserDrillEntity drill, float partial, PoseStack stack, VertexConsumer out,
                       Vec3 start, Vec3 end, Vec3 side, Vec3 up) {
        Surface surface = surface(drill, partial);
        Vec3 center = surface == null ? end : surface.center;
        Vec3 r = surface == null ? side : surface.side;
        Vec3 u = surface == null ? up : surface.up;
        // The frustum runs from a 0.2-wide square at start to a 3-wide square at the target, with
        // four side quads fading from alpha 10 near to 23 far and a thin beam along each edge.
        Vec3[] near = corners(start, side, up, 0.1), far = corners(center, r, u, 1.5);
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            vertex(out, stack, near[i], 10);
            vertex(out, stack, far[i], 23);
            vertex(out, stack, far[j], 23);
            vertex(out, stack, near[j], 10);
        }
        for (int i = 0; i < 4; i++)
            LaserDrillRenderer.beam(out, stack, near[i], far[i], side, up, 0.006, 175, 85, 255, 65);
        if (surface == null)
            return;
        // Cells are 0.9 wide on a 1-block pitch, each pulsing between alpha 3 and 13 with a phase
        // set by its position.
        double clock = drill.getLevel().getGameTime() + partial;
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++) {
                Vec3 p = center.add(r.scale(x)).add(u.scale(y));
                int alpha = (int) (8 + 5 * Math.sin(clock * 0.1 + x + y));
                for (Vec3 v : corners(p, r, u, 0.45))
                    vertex(out, stack, v, alpha);
            }
        // Grid lines sit at ±0.5 and ±1.5, and the outer border is brighter and twice as thick.
        for (double offset : new double[]{-1.5, -0.5, 0.5, 1.5}) {
            int alpha = Math.abs(offset) > 1 ? 210 : 135;
            double width = Math.abs(offset) > 1 ? 0.018 : 0.009;
            LaserDrillRenderer.beam(out, stack, center.add(r.scale(offset)).subtract(u.scale(1.5)),
                    center.add(r.scale(offset)).add(u.scale(1.5)), r, u, width, 210, 145, 255, alpha);
            LaserDrillRenderer.beam(out, stack, center.add(u.scale(offset)).subtract(r.scale(1.5)),
                    center.add(u.scale(offset)).add(r.scale(1.5)), r, u, width, 210, 145, 255, alpha);
        }
        // The scan line sweeps the up axis from -1.5 to 1.5 about every 86 ticks; at clock 50 it
        // sits at 0.25.
        double scan = (clock * 0.035) % 3 - 1.5;
        LaserDrillRenderer.beam(out, stack, center.add(u.scale(scan)).subtract(r.scale(1.5)),
                center.add(u.scale(scan)).add(r.scale(1.5)), r, u, 0.016, 240, 205, 255, 110);
    }

    private static Vec3[] corners(Vec3 p, Vec3 r, Vec3 u, double size) {
        return new Vec3[]{p.subtract(r.scale(size)).subtract(u.scale(size)),
                p.add(r.scale(size)).subtract(u.scale(size)),
                p.add(r.scale(size)).add(u.scale(size)),
                p.subtract(r.scale(size)).add(u.scale(size))};
    }

    private static void vertex(VertexConsumer out, PoseStack stack, Vec3 p, int alpha) {
        out.addVertex(stack.last(), (float) p.x, (float) p.y, (float) p.z).setColor(155, 65, 255, alpha);
    }

    private LaserWideRenderer() {
    }
}
