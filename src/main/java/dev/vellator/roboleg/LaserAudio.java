/*
 * Plays client sounds for laser drills. Each update call registers a warming drill in the current
 * level and plays the activation one-shot the first time. While the drill is active, it keeps
 * exactly one looping sound per drill. The client tick handler walks the charging set. For each
 * drill that stopped warming, was removed or belongs to another level, it stops the loop, plays
 * the deactivation one-shot if the drill is still present, and drops the drill.
 */
package dev.vellator.roboleg;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
final class LaserAudio {
    /**
     * Both collections are keyed by object identity, so each entity instance is tracked separately
     * regardless of equals.
     */
    private static final Set<LaserDrillEntity> charging =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<LaserDrillEntity, Loop> loops =
            new IdentityHashMap<>();

    static void update(final LaserDrillEntity drill) {
        if (drill.getLevel() != Minecraft.getInstance().level
                || !drill.warming()) return;
        // add returns true only when the drill was not already charging, so the activation sound
        // plays once per warm-up.
        if (charging.add(drill)) oneShot(drill, true);
        if (!drill.active) return;
        final var old = loops.get(drill);
        // A loop that stopped itself is discarded here, so a fresh loop can start when the drill
        // turns active again.
        if (old != null && old.isStopped()) loops.remove(drill);
        if (loops.containsKey(drill)) return;

        final var loop = new Loop(drill);
        loops.put(drill, loop);
        Minecraft.getInstance().getSoundManager().play(loop);
    }

    private static void oneShot(final LaserDrillEntity drill, final boolean begin) {
        final var center = drill.worldCenter();
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
                begin ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS,
                0.6F,
                1F,
                SoundInstance.createUnseededRandom(),
                center.x,
                center.y,
                center.z));
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        final var mc = Minecraft.getInstance();
        final var iterator = charging.iterator();
        while (iterator.hasNext()) {
            final var drill = iterator.next();
            if (mc.level == drill.getLevel()
                    && !drill.isRemoved()
                    && drill.warming()) continue;

            final var loop = loops.remove(drill);
            if (loop != null) loop.finish();
            // The deactivation sound plays only for a drill still in this level and not removed.
            // Removal or a level change ends the sound silently.
            if (mc.level == drill.getLevel() && !drill.isRemoved()) oneShot(drill, false);
            iterator.remove();
        }
    }

    static int playingLoops() {
        return loops.size();
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        private final LaserDrillEntity drill;
        private int age;

        Loop(final LaserDrillEntity drill) {
            super(RoboLeg.LASER_LOOP.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.drill = drill;
            // The loop starts at zero volume with no delay. Because canStartSilent returns true,
            // the sound manager still starts it and the fade-in can take over.
            looping = true;
            delay = 0;
            volume = 0F;
            position();
        }

        private void position() {
            final var p = drill.worldCenter();
            x = p.x;
            y = p.y;
            z = p.z;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            if (drill.isRemoved()
                    || Minecraft.getInstance().level != drill.getLevel()
                    || !drill.active) {
                stop();
                return;
            }
            position();
            // Fades in by 0.038 per tick and reaches the 0.38 cap on the tenth tick (10 × 0.038).
            volume = Math.min(0.38F, ++age * 0.038F);
        }

        void finish() {
            stop();
        }
    }
}
