package dev.vellator.roboleg;

import dev.eriksonn.aeronautics.index.AeroSoundEvents;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * One looping propeller sound per active wing within 48 blocks of the player.
 */
@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
final class WingAudio {

    private static final Map<OrnithopterBearingEntity, Loop> loops = new IdentityHashMap<>();

    private static boolean eligible(OrnithopterBearingEntity wing) {
        Minecraft mc = Minecraft.getInstance();
        // A wing stays eligible only in the player's level, while active, with amplitude above
        // 0.05 and within 48 blocks of the player (2304 squared).
        return wing.getLevel() == mc.level
                && mc.player != null
                && !wing.isRemoved()
                && wing.isActive()
                && wing.effectiveAmplitude() > 0.05
                && ModuleNetwork.center(wing).distanceToSqr(mc.player.position()) <= 48 * 48;
    }

    /**
     * Starts a wing's loop when it is eligible and not already playing, and swaps it when the large/small sound
     * crosses the sail power threshold. Loops stop themselves once {@link #eligible} fails.
     */
    static void update(OrnithopterBearingEntity wing) {
        // Ineligible wings are not touched here; the tick handler and Loop.tick stop their loops.
        if (!eligible(wing))
            return;
        Minecraft mc = Minecraft.getInstance();
        boolean large = wing.totalSailPower >= 32;
        Loop current = loops.get(wing);
        // A loop of the right size keeps playing. A stopped one or one of the wrong size is
        // replaced.
        if (current != null && !current.isStopped() && current.large == large)
            return;
        if (current != null) {
            // Marking the old loop finished and stopping it through the manager ends it now
            // instead of on its next tick.
            current.finish();
            mc.getSoundManager().stop(current);
        }
        Loop next = new Loop(wing, large);
        loops.put(wing, next);
        mc.getSoundManager().play(next);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var iterator = loops.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // Stops and forgets loops for wings that lost eligibility, so the map does not keep
            // dead wings.
            if (!eligible(entry.getKey())) {
                entry.getValue().finish();
                iterator.remove();
            }
        }
    }

    /** 1 while the wing's loop is playing, otherwise 0. */
    static int channels(OrnithopterBearingEntity wing) {
        Loop loop = loops.get(wing);
        return loop != null && Minecraft.getInstance().getSoundManager().isActive(loop) ? 1 : 0;
    }

    /**
     * Whether the wing's loop is playing with a volume above zero.
     */
    static boolean audible(OrnithopterBearingEntity wing) {
        Loop loop = loops.get(wing);
        return loop != null && channels(wing) == 1 && loop.getVolume() > 0.0F;
    }

    private static final class Loop extends AbstractTickableSoundInstance {

        private final OrnithopterBearingEntity wing;
        private final boolean large;
        private int age;

        Loop(OrnithopterBearingEntity wing, boolean large) {
            super((large ? AeroSoundEvents.PROPELLER_LARGE_LOOP : AeroSoundEvents.PROPELLER_SMALL_LOOP).event(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.wing = wing;
            this.large = large;
            // Volume starts at 0, and tick() ramps it up.
            this.looping = true;
            this.delay = 0;
            this.volume = 0.0F;
            position();
        }

        private void position() {
            Vec3 center = ModuleNetwork.center(wing);
            x = center.x;
            y = center.y;
            z = center.z;
        }

        @Override
        public boolean canStartSilent() {
            // Without this, the sound manager would drop a loop that starts at volume 0.
            return true;
        }

        @Override
        public void tick() {
            // Losing eligibility stops the loop.
            if (!eligible(wing)) {
                stop();
                return;
            }
            position();
            // Volume follows amplitude, a fade-in over the first ticks, speed and the stroke phase; pitch eases
            // toward a target set by the flap frequency and the stroke phase.
            double frequency = OrnithopterBearingEntity.frequency(wing.getSpeed());
            // Game time in seconds times the flap frequency, plus the phase in turns. Abs makes it
            // peak twice per flap.
            double strokeProfile = Math.abs(Math.cos(2.0 * Math.PI
                    * (wing.getLevel().getGameTime() / 20.0 * frequency + wing.phaseOffset / 360.0)));
            // Example: amplitude 35 and speed 96 give full scale once age reaches 8, about 0.26 to
            // 0.4. Amplitude is capped at 1.7, so volume never exceeds 0.68.
            volume = (float) (0.4 * Math.clamp(wing.effectiveAmplitude() / 35.0, 0.0, 1.7) * Math.min(1.0, ++age / 8.0)
                    * Math.min(1.0F, Math.abs(wing.getSpeed()) / 96.0F)
                    * (0.65 + 0.35 * strokeProfile));
            // Example: frequency 1.6 gives a base of 1.05, scaled by 0.85 to 1.1 over the stroke.
            float target = (float) Math.clamp((0.55 + 0.5 * Math.sqrt(frequency / 1.6)) * (0.85 + 0.25 * strokeProfile), 0.5, 2.0);
            // Pitch moves a quarter of the way to the target each tick.
            pitch += (target - pitch) * 0.25F;
        }

        void finish() {
            // stop() is protected in the base class, so this wrapper lets the outer class end the
            // loop.
            stop();
        }
    }
}
