/*
 * Turns footfall packets into client effects. play handles each footfall: unless dust is off or
 * particles are minimal, impact spawns a ring tinted by the ground or water and, in water, splash
 * drops. Heavy footfalls then add shake, worked out from strength and camera distance, into the
 * static trauma. camera runs on every camera-angle event, decays trauma by the real time elapsed,
 * and offsets pitch, yaw and roll by wobble scaled by trauma squared.
 */
package dev.vellator.roboleg;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** The client half of footfall feedback: the dust ring ({@link FootfallRingParticle}), water splashes
 *  and the decaying camera shake. */
@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
public final class FootfallEffects {
    /**
     * Fallback tint used when the ground's map colour or the water colour comes out as 0.
     */
    private static final int PLAIN_GROUND = 0x9A8A6E;
    /** Camera shake amplitude at full trauma (eased by the square of the trauma). */
    private static final double MOST_SHAKE = 1.8;
    /** Ring strength of light footfalls. */
    private static final double LIGHT_WAVE = 0.5;
    /**
     * Scales the splash drop count of light footfalls.
     */
    private static final double LIGHT_SPLASH = 0.4;

    /**
     * Written by play, which adds to it and caps it at 1, and by camera, which decays it each
     * frame.
     */
    private static double trauma;
    /**
     * System.nanoTime of the previous camera event; 0 means no frame has been seen yet.
     */
    private static long lastFrame;

    private FootfallEffects() {}

    static void play(SyncPackets.Footfall footfall) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Vec3 at = footfall.pos();
        double strength = footfall.strength();
        // A negative state id means no ground block was found, so impact gets null and falls back
        // to water only.
        if (ClientConfig.footfallDust() && mc.options.particles().get() != ParticleStatus.MINIMAL)
            impact(mc, at, strength, footfall.state() < 0 ? null : Block.stateById(footfall.state()), footfall.light());
        // Light footfalls show dust and splashes only, never camera shake.
        if (footfall.light()) return;
        double shake = Footfall.shake(strength, mc.gameRenderer.getMainCamera().getPosition().distanceTo(at))
                * ClientConfig.cameraShake();
        // Shakes accumulate across footfalls, but trauma never goes above 1 here.
        if (shake > 0) trauma = Math.min(1, trauma + shake);
    }

    private static void impact(Minecraft mc, Vec3 at, double strength, BlockState ground, boolean light) {
        ClientLevel level = mc.level;
        RandomSource random = level.random;
        // Water wins over the ground block: a waterlogged foot tints the ring with the water colour.
        BlockPos pos = BlockPos.containing(at.add(0, -0.1, 0));
        boolean wet = level.getFluidState(BlockPos.containing(at.add(0, 0.3, 0))).is(FluidTags.WATER);
        if (ground == null && !wet) return; // open air: nothing lands, nothing kicks up
        int colour = wet ? BiomeColors.getAverageWaterColor(level, pos) : ground.getMapColor(level, pos).col;
        if (colour == 0) colour = PLAIN_GROUND;
        Particle ring = mc.particleEngine.createParticle(RoboLeg.FOOTFALL_RING.get(),
                at.x, at.y + 0.06, at.z, 0, 0, 0);
        // look is applied only when the engine returned the ring particle type; any other result
        // gets no colour or strength.
        if (ring instanceof FootfallRingParticle ringParticle)
            ringParticle.look((wet ? Footfall.dustColor(Footfall.dustColor(colour)) : Footfall.dustColor(colour)),
                    strength, light ? LIGHT_WAVE : 1.0);
        boolean few = mc.options.particles().get() == ParticleStatus.DECREASED;
        // Heavier footfalls spray water wider and higher.
        double spread = 0.7 + 0.5 * strength;
        if (wet) {
            // For example, strength 1 gives 20 drops; with decreased particles that becomes 10,
            // and a light footfall at full particles gives 8.
            int drops = (int) Math.round((10 + 10 * strength) * (few ? 0.5 : 1) * (light ? LIGHT_SPLASH : 1));
            for (int i = 0; i < drops; i++) {
                double vx = (random.nextDouble() - 0.5) * 0.3 * spread;
                double vy = (0.15 + 0.2 * random.nextDouble()) * spread;
                double vz = (random.nextDouble() - 0.5) * 0.3 * spread;
                // Drops start 0.4 above the foot, scattered up to half a block either way on x and
                // z.
                level.addParticle(ParticleTypes.SPLASH, at.x + (random.nextDouble() - 0.5), at.y + 0.4,
                        at.z + (random.nextDouble() - 0.5), vx, vy, vz);
            }
        }
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        long now = System.nanoTime();
        // The first frame counts as zero time, and a stall counts as at most 0.1 s of decay.
        double seconds = lastFrame == 0 ? 0 : Math.min(0.1, (now - lastFrame) / 1e9);
        lastFrame = now;
        trauma = Footfall.decay(trauma, seconds);
        if (trauma <= 0) return;
        double t = now / 1e9;
        // Squaring makes weak trauma very faint: at trauma 0.5 the peak is 0.25 × 1.8 = 0.45,
        // against 1.8 at trauma 1.
        double most = trauma * trauma * MOST_SHAKE;
        event.setPitch((float) (event.getPitch() + most * wobble(t, 0)));
        event.setYaw((float) (event.getYaw() + most * 0.35 * wobble(t, 1.7)));
        event.setRoll((float) (event.getRoll() + most * 0.5 * wobble(t, 3.1)));
    }

    /** Two summed sines: frame-rate independent by construction (driven by wall time). */
    private static double wobble(double t, double seed) {
        return 0.6 * Math.sin(t * 31 + seed) + 0.4 * Math.sin(t * 53 + seed * 2.3);
    }
}
