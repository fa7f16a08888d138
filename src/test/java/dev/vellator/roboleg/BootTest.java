/*
 * Checks that a booted game holds exactly what the mod declares. It counts ids in the mod's
 * namespace in each built-in registry, the network payloads, the block capability types and the
 * renderers, and checks that two config types exist and that ClientSetup is subscribed. A second
 * test asks that every mixin found at boot hit at least one target and that the mixin loader
 * reported no failure. Every count is pinned, so adding or removing a registration means updating
 * the matching number here.
 */
package dev.vellator.roboleg;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.fml.launch.mixin.MixinLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The start: the launcher boots the mod as the game would, and everything it registers is there. */
class BootTest {
    private static long count(Registry<?> registry) {
        // Keeps only ids whose namespace equals RoboLeg.ID, so vanilla and other mods' entries are
        // never counted.
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(RoboLeg.ID)).count();
    }

    @Test
    void bootRegistersEverythingTheModDeclares() {
        // The Launcher returned by the boot exposes the renderers, config containers and event
        // subscribers checked below.
        Launcher game = Game.boot();
        assertEquals(29, count(BuiltInRegistries.BLOCK));
        assertEquals(28, count(BuiltInRegistries.ITEM));
        assertEquals(24, count(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(4, count(BuiltInRegistries.SOUND_EVENT));
        assertEquals(1, count(BuiltInRegistries.PARTICLE_TYPE));
        assertEquals(1, count(BuiltInRegistries.CREATIVE_MODE_TAB));
        assertEquals(18, NetworkRegistry.payloads().size());
        assertEquals(2, Capabilities.ItemHandler.BLOCK.registeredTypes().size());
        assertEquals(3, Capabilities.FluidHandler.BLOCK.registeredTypes().size());
        assertEquals(21, game.renderers.size());
        // Sorting gives CLIENT then SERVER, and reversing gives SERVER then CLIENT. The test
        // therefore passes only for exactly these two config types, whatever order they were
        // registered in.
        assertEquals(List.of("SERVER", "CLIENT"), game.containers.get(0).getConfigs().stream()
                .map(c -> c.getType().name()).sorted().toList().reversed());
        assertTrue(game.subscribers.contains(ClientSetup.class));
    }

    @Test
    void everyMixinIsApplied() {
        Map<String, List<String>> mixins = Game.boot().mixins;
        assertEquals(10, mixins.size());
        // Maps each mixin to the targets it was applied to. An empty list fails with the mixin's
        // name in the message.
        mixins.forEach((mixin, targets) -> assertFalse(targets.isEmpty(), mixin + " was not applied"));
        // An empty failure list means no mixin errored during loading, separate from the per-mixin
        // target check above.
        assertEquals(List.of(), MixinLoader.failures());
    }
}
