/*
 * Renders a laser drill block entity as an aim-bearing model rotated into the frame of its facing.
 * Shafts spin with the Create kinetic angle, the shields open by the shield value, and the crystal
 * lights up and glows with heat and temperature. A pulsing translucent box appears while the
 * crystal is hot. The static current, renderBeam and beam are shared with LaserBeamRenderer. beam
 * emits one square tube of quads, and renderBeam combines several tubes into either a long-range
 * style or a standard style with travelling pulses and twin helices.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class LaserDrillRenderer implements BlockEntityRenderer<LaserDrillEntity> {

    private final AimBearingModel model = new AimBearingModel("amethyst_laser");

    LaserDrillRenderer(final BlockEntityRendererProvider.Context context) {}

    /**
     * A drill is current only if it is in a level, not removed, in a loaded chunk, and the level
     * still holds a laser block with this exact entity at its position. Stale entities kept in
     * lists are therefore skipped.
     */
    static boolean current(final LaserDrillEntity drill) {
        final var level = drill.getLevel();
        final var pos = drill.getBlockPos();
        return level != null
                && !drill.isRemoved()
                && !drill.isChunkUnloaded()
                && level.getBlockState(pos).is(RoboLeg.LASER.get())
                && level.getBlockEntity(pos) == drill;
    }

    @Override
    public void render(
            final LaserDrillEntity drill,
            final float partialTick,
            final PoseStack stack,
            final MultiBufferSource buffers,
            final int packedLight,
            final int packedOverlay) {
        if (!current(drill)) return;
        final var frame = LaserFrame.of(drill.getBlockState());
        final var facing = drill.getBlockState().getValue(LaserDrillBlock.FACING);
        // The shaft angle comes from the kinetic angle about the facing axis and is negated for
        // negative-pointing facings.
        final var rotation = KineticBlockEntityRenderer.getAngleForBe(drill, drill.getBlockPos(), facing.getAxis())
                * facing.getAxisDirection().getStep();

        stack.pushPose();
        // Rotates about the block centre by translating to it, applying the frame rotation and
        // translating back.
        stack.translate(0.5, 0.5, 0.5);
        stack.mulPose(frame.rotation());
        stack.translate(-0.5, -0.5, -0.5);

        model.render("Base", 0F, stack, buffers, packedLight);
        // The crystal's block light is the larger of the ambient block light and 15 × heat. For
        // example, heat 0.5 gives (int) 7.5, which is 7.
        model.render(
                "Crystal",
                0F,
                stack,
                buffers,
                LightTexture.pack(
                        Math.max(LightTexture.block(packedLight), (int) (15F * drill.heat(partialTick))),
                        LightTexture.sky(packedLight)));

        final var gearRotation = KineticBlockEntityRenderer.getAngleForBe(
                        drill, drill.getBlockPos(), frame.side().getAxis())
                * frame.side().getAxisDirection().getStep();
        model.render("Shaft1", rotation, Axis.ZP, stack, buffers, packedLight);
        model.render("Shaft2", gearRotation, Axis.XP, stack, buffers, packedLight);
        model.render("Shaft3", gearRotation, Axis.XP, stack, buffers, packedLight);
        // The shield value is scaled by 35° in radians, and the left and right shields get
        // opposite signs so they open mirror-wise.
        final var shield = drill.shield(partialTick) * (float) Math.toRadians(35D);
        model.render("Shield_L", shield, stack, buffers, packedLight);
        model.render("Shield_R", -shield, stack, buffers, packedLight);
        final var temperature = drill.temperature(partialTick);
        model.glow("Shield_L", shield, stack, buffers, temperature);
        model.glow("Shield_R", -shield, stack, buffers, temperature);
        model.glow("Crystal", 0F, stack, buffers, temperature);

        final var heat = drill.heat(partialTick);
        if (heat > .01D) {
            // Pulsing translucent box around the crystal while it is hot.
            final var out = buffers.getBuffer(LaserBeamRenderer.effect());
            // The pulse swings between 0.96 and 1.00 with a period of about 10.5 game ticks (2π /
            // 0.6).
            final double pulse = .98D + .02D * Math.sin((drill.getLevel().getGameTime() + partialTick) * .6D);
            double x = .205D * pulse, y = .205D * pulse, z = .115D * pulse;
            var center = new Vec3(.5D, .5D, 1.28125D);
            var v = new Vec3[] {
                center.add(-x, -y, -z), center.add(x, -y, -z),
                center.add(x, y, -z), center.add(-x, y, -z),
                center.add(-x, -y, z), center.add(x, -y, z),
                center.add(x, y, z), center.add(-x, y, z)
            };
            // Six faces, each four corner indices, give 24 vertices. Alpha is heat × 85, so full
            // heat gives 85.
            var faces = new int[][] {
                {0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7},
                {1, 5, 6, 2}, {3, 2, 6, 7}, {4, 5, 1, 0}
            };
            for (var f : faces)
                for (var i : f) {
                    final var p = v[i];
                    out.addVertex(stack.last().pose(), (float) p.x, (float) p.y, (float) p.z)
                            .setColor(210, 120, 255, (int) (heat * 85F));
                }
        }
        stack.popPose();

        // Only virtual drills get their beam here, drawn with the unrotated stack after the pop.
        // Other drills get theirs from LaserBeamRenderer's level pass.
        if (drill.isVirtual())
            renderBeam(drill, partialTick, stack, buffers.getBuffer(LaserBeamRenderer.effect()));
    }

    static void renderBeam(
            final LaserDrillEntity drill, final float partialTick, final PoseStack stack, final VertexConsumer out) {
        if (!current(drill) || !drill.active || drill.beamLength <= 0) return;
        final var direction = Vec3.atLowerCornerOf(drill.getBlockState().getValue(LaserDrillBlock.FACING).getNormal());
        // The beam starts at the block centre pushed emissionOffset along the facing and runs
        // beamLength further.
        final var start = new Vec3(.5D, .5D, .5D).add(direction.scale(drill.emissionOffset()));
        final var end = start.add(direction.scale(drill.beamLength));
        // right crosses the direction with X for vertical beams and with Y otherwise, which avoids
        // a zero cross product. For facing north (0,0,-1), right is (1,0,0) and up is (0,-1,0).
        final var right = direction
                .cross(Math.abs(direction.y) > .5D ? new Vec3(1D, 0D, 0D) : new Vec3(0D, 1D, 0D))
                .normalize();
        final var up = direction.cross(right).normalize();

        // The long-range style is an orange outer tube and a pale core, plus three short bright
        // dashes.
        if (drill.longRange()) {
            beam(out, stack, start, end, right, up, .09D, 255, 35, 12, 95);
            beam(out, stack, start, end, right, up, .024D, 255, 225, 195, 255);
            final double phase = drill.getLevel().getGameTime() + partialTick;
            for (var i = 0; i < 3; i++) {
                // Each dash head advances 0.9 per tick, the three are spaced range/3 apart, and
                // they wrap at the range. A dash covers head − 0.8 to head, clipped to the beam.
                // For example, with range 30, beamLength 20 and phase 10, the heads are 9, 19 and
                // 29, and the third dash (28.2 to 20) is skipped.
                final double head = (phase * .9D + i * drill.range() / 3D) % drill.range();
                final double a = Math.max(0D, head - .8D), b = Math.min(drill.beamLength, head);
                if (b > a) {
                    beam(
                            out,
                            stack,
                            start.add(direction.scale(a)),
                            start.add(direction.scale(b)),
                            right,
                            up,
                            .08D,
                            255,
                            90,
                            30,
                            200);
                }
            }
            return;
        }

        // Wide drills get an extra layer from LaserWideRenderer beneath the standard tubes.
        if (drill.wide()) LaserWideRenderer.render(drill, partialTick, stack, out, start, end, right, up);
        beam(out, stack, start, end, right, up, .09D, 150, 55, 255, 95);
        beam(out, stack, start, end, right, up, .024D, 245, 215, 255, 255);
        final double phase = drill.getLevel().getGameTime() + partialTick;
        for (var pulse = 0; pulse < 3; pulse++) {
            // Three pulses, 32/3 apart, cycle over 32 blocks at 0.45 per tick. Each pulse is six
            // 0.15-block slices spanning 0.9 behind the head. Slice thickness follows
            // sin(π(i+0.5)/6), about 0.26 for the end slices and 0.97 for the middle two.
            final double head = (phase * .45D + pulse * 32D / 3D) % 32D;
            for (var i = 0; i < 6; i++) {
                final double a = Math.max(0D, head - .9D + i * .15D);
                final double b = Math.min(drill.beamLength, head - .9D + (i + 1) * .15D);
                if (b <= a) continue;
                final double shape = Math.sin(Math.PI * (i + .5D) / 6D);
                final var from = start.add(direction.scale(a));
                final var to = start.add(direction.scale(b));
                beam(out, stack, from, to, right, up, .05D + .07D * shape, 170, 80, 255, 90);
                beam(out, stack, from, to, right, up, .025D + .05D * shape, 245, 225, 255, 235);
            }
        }
        final double spiral = (drill.getLevel().getGameTime() + partialTick) * .2D;
        for (var helix = 0; helix < 2; helix++) {
            // Uses twelve segments per block and at least one. For example, beamLength 2.5 gives
            // 30.
            final int segments = Math.max(1, (int) Math.ceil(drill.beamLength * 12));
            Vec3 previous = null;
            for (var i = 0; i <= segments; i++) {
                final var distance = drill.beamLength * i / segments;
                // The two helices sit half a turn apart and twist 4.2 radians per block, or 2.4
                // when wide. The spiral phase shifts them 0.2 radians per tick.
                final var angle = distance * (drill.wide() ? 2.4D : 4.2D) - spiral + helix * Math.PI;
                // The radius ramps up from zero over the first 0.2 blocks. Non-wide beams also
                // taper over the last 0.2 blocks. Wide beams instead widen from 0.15 to 0.8 at the
                // far end.
                final var taper = Math.min(
                        1D, (drill.wide() ? distance : Math.min(distance, drill.beamLength - distance)) * 5D);
                final var radius = (drill.wide() ? .15D + .65D * distance / drill.beamLength : .15D)
                        * Math.max(0D, taper);
                final var point = start.add(direction.scale(distance))
                        .add(right.scale(Math.cos(angle) * radius))
                        .add(up.scale(Math.sin(angle) * radius));
                if (previous != null)
                    beam(
                            out,
                            stack,
                            previous,
                            point,
                            right,
                            up,
                            .014D,
                            190 + helix * 30,
                            95 + helix * 35,
                            255,
                            155);
                previous = point;
            }
        }
    }

    static void beam(
            final VertexConsumer out,
            final PoseStack stack,
            final Vec3 start,
            final Vec3 end,
            final Vec3 right,
            final Vec3 up,
            final double radius,
            final int r,
            final int g,
            final int b,
            final int a) {
        // The four corners at ±right±up × radius are listed in order around the axis, each
        // radius·√2 from it since right and up are perpendicular unit vectors. Every side quad
        // joins corner i and the next corner at both ends, giving 16 vertices.
        final var offsets = new Vec3[] {
            right.add(up).scale(radius),
            right.subtract(up).scale(radius),
            right.add(up).scale(-radius),
            up.subtract(right).scale(radius)
        };
        for (var i = 0; i < offsets.length; ++i) {
            final var next = (i + 1) % offsets.length;
            for (final var point : new Vec3[] {
                start.add(offsets[i]), end.add(offsets[i]), end.add(offsets[next]), start.add(offsets[next])
            })
                out.addVertex(stack.last().pose(), (float) point.x, (float) point.y, (float) point.z)
                        .setColor(r, g, b, a);
        }
    }

    @Override
    public AABB getRenderBoundingBox(final LaserDrillEntity drill) {
        return drill.getRenderBoundingBox();
    }

    @Override
    public boolean shouldRenderOffScreen(final LaserDrillEntity drill) {
        // Keeps the renderer running when the block itself is outside the view frustum.
        return true;
    }

    @Override
    public int getViewDistance() {
        return 96;
    }
}
