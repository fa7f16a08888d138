/*
 * Plays engine controller sounds on the client from the portable engine sound set. The first time
 * an engine is eligible, update creates its state and plays the activation sound. After that it
 * runs once per game tick, easing a smoothed speed and turning a virtual crank, with a puff at
 * each quarter-turn crossing. The identity map holds that per-engine state; the client tick drops
 * any engine no longer eligible, so activation plays again when it next qualifies.
 */
package dev.vellator.roboleg;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Client-side engine sounds, borrowed from simulated's portable engine: an activation
 *  sound, a puff each quarter turn of the crank and an occasional ambient clip. */
@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
final class EngineAudio {
    private static final Map<EngineControllerEntity, State> active = new IdentityHashMap<>();

    /** Whether the engine is running, audible and near the local player. */
    private static boolean eligible(EngineControllerEntity engine) {
        Minecraft mc = Minecraft.getInstance();
        // Comparing against 48 * 48 tests a 48-block radius on squared distance, without a square
        // root.
        return mc.level == engine.getLevel() && mc.player != null
                && engine.audible() && Math.abs(engine.getSpeed()) > 0
                && position(engine).distanceToSqr(mc.player.position()) <= 48 * 48;
    }

    private static Vec3 position(EngineControllerEntity engine) {
        Vec3 local = engine.getBlockPos().getCenter();
        SubLevel sub = Sable.HELPER.getContaining(engine);
        // Positions inside a sub-level are carried into the world through its logical pose.
        return sub == null ? local : sub.logicalPose().transformPosition(local);
    }

    private static final class State { long tick = -1; double angle; double speed; }

    /** Advances the engine's audio state by at most one step per game tick. */
    static void update(EngineControllerEntity engine) {
        if (!eligible(engine)) return;
        // Repeated calls within the same game tick do nothing.
        long gameTime = engine.getLevel().getGameTime();
        State state = active.get(engine);
        if (state == null) {
            state = new State();
            active.put(engine, state);
            play(engine, "activate", 0.35f);
        }
        if (state.tick == gameTime) return;
        state.tick = gameTime;
        // The speed eases a quarter of the way toward the engine's absolute speed each tick: from
        // 0 at speed 64 it goes 16, then 28.
        state.speed += (Math.abs(engine.getSpeed()) - state.speed) * 0.25;
        double next = state.angle + state.speed * 3 / 10;
        // A puff fires when the crank angle crosses 45, 135, 225 or 315 degrees; going from 40 to
        // 50 moves the floor from 0 to 1.
        if (Math.floor((state.angle + 45) / 90) != Math.floor((next + 45) / 90)) {
            // The puff fades with distance from the camera and is silent beyond 8 blocks.
            Minecraft mc = Minecraft.getInstance();
            double distance = position(engine).distanceTo(mc.gameRenderer.getMainCamera().getPosition());
            // Volume falls linearly with distance: 2 blocks away gives 0.75.
            float puff = (float) (1 - distance / 8);
            if (puff > 0) play(engine, "puff", puff);
            // The ambient clip plays on about one puff in twenty.
            if (engine.getLevel().getRandom().nextFloat() < 0.05f)
                play(engine, "ambient", 0.8f);
        }
        state.angle = next % 360;
    }

    private static void play(EngineControllerEntity engine, String sound, float volume) {
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath(
                "simulated", "block.portable_engine." + sound);
        // Nothing plays if the sound event is not registered.
        if (!BuiltInRegistries.SOUND_EVENT.containsKey(key)) return;
        Vec3 position = position(engine);
        float pitch = 1f;
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(BuiltInRegistries.SOUND_EVENT.get(key),
                        SoundSource.BLOCKS, volume, pitch, SoundInstance
                                .createUnseededRandom(), position.x, position.y, position.z));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        active.keySet().removeIf(engine -> !eligible(engine));
    }
}
