/*
 * Keeps one looping hover sound per eligible hover block entity on the client, creating and
 * retiring loops each client tick. The tick handler owns the map of loops. Each Loop stops itself
 * once its hover stops qualifying, and the next tick drops it from the map. Volume and pitch
 * follow the hover's speed and effort.
 */
package dev.vellator.roboleg;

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

/** Client-side looping sound for jetting hovers near the player. */
@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
final class HoverAudio {
    private static final double RANGE = 24, MAX_VOLUME = 0.14;
    /**
     * Keyed by identity, so a new HoverEntity object for the same block gets its own loop.
     */
    private static final Map<HoverEntity, Loop> loops = new IdentityHashMap<>();

    private static boolean eligible(HoverEntity hover) {
        Minecraft mc = Minecraft.getInstance();
        // Eligible means in the client's level with a player present, not removed, jetting and
        // within 24 blocks, compared as squared distance against 576.
        return hover.getLevel() == mc.level && mc.player != null && !hover.isRemoved()
                && hover.jetting() && ModuleNetwork.center(hover)
                        .distanceToSqr(mc.player.position()) <= RANGE * RANGE;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level or player, every loop is stopped and forgotten.
        if (mc.level == null || mc.player == null) {
            loops.values().forEach(Loop::finish);
            loops.clear();
            return;
        }
        for (var it = loops.entrySet().iterator(); it.hasNext();) {
            var e = it.next();
            // A loop that stopped while its hover still qualifies is removed here and replaced by
            // the scan below in the same tick.
            if (e.getValue().isStopped() || !eligible(e.getKey())) {
                e.getValue().finish();
                it.remove();
            }
        }
        for (var entry : ModuleNetwork.loaded(mc.level)) {
            if (!(entry.blockEntity instanceof HoverEntity hover) || loops.containsKey(hover)
                    || !eligible(hover)) continue;
            Loop loop = new Loop(hover);
            loops.put(hover, loop);
            mc.getSoundManager().play(loop);
        }
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        private final HoverEntity hover;
        private int age;

        Loop(HoverEntity hover) {
            // Starts silent at pitch 0.7; canStartSilent lets the sound manager start it at zero
            // volume so the fade-in can take over.
            super(RoboLeg.HOVER_LOOP.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.hover = hover;
            this.looping = true;
            this.delay = 0;
            this.volume = 0;
            this.pitch = 0.7F;
            position();
        }

        private void position() {
            Vec3 at = ModuleNetwork.center(hover);
            this.x = at.x; this.y = at.y; this.z = at.z;
        }

        @Override public boolean canStartSilent() {return true;}

        @Override public void tick() {
            if (!eligible(hover)) { stop(); return; }
            position();
            double rpm = Math.abs(hover.getSpeed());
            float effort = hover.effort(1);
            // Volume fades in over 20 ticks and scales with speed up to 32. For example, effort 1,
            // speed 16 and age 10 give 0.14 × 1 × 0.5 × 0.5 = 0.035.
            this.volume = (float) (MAX_VOLUME * (0.45 + 0.55 * effort)
                    * Math.min(1, ++age / 20.0) * Math.min(1, rpm / 32));
            // The target pitch spans 0.7 at no effort to 1.4 at full effort, and each tick closes
            // 12% of the gap.
            float target = 0.7F + 0.7F * effort;
            // Ease the pitch toward the target.
            this.pitch += (target - this.pitch) * 0.12F;
        }

        void finish() { stop(); }
    }

    private HoverAudio() {}
}
