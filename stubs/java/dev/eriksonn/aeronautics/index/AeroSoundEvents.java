// Stand-in for Aeronautics' sound events that the mod plays.
package dev.eriksonn.aeronautics.index;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class AeroSoundEvents {
    private AeroSoundEvents() {}

    /** A registered sound. */
    public record SoundEntry(SoundEvent event) {
        static SoundEntry of(String path) {
            return new SoundEntry(SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("aeronautics", path)));
        }
    }

    public static final SoundEntry PROPELLER_SMALL_LOOP = SoundEntry.of("propeller_small_loop");
    public static final SoundEntry PROPELLER_LARGE_LOOP = SoundEntry.of("propeller_large_loop");
    /** Played by id only, as the mod's engine vents. */
    private static final SoundEntry STEAM_VENT_OPEN = SoundEntry.of("block.steam_vent.open");

    /** Registers the sounds, as Aeronautics does when the registries are filled. */
    public static void register() {
        for (SoundEntry entry : new SoundEntry[] {PROPELLER_SMALL_LOOP, PROPELLER_LARGE_LOOP, STEAM_VENT_OPEN})
            if (!BuiltInRegistries.SOUND_EVENT.containsKey(entry.event().getLocation()))
                Registry.register(BuiltInRegistries.SOUND_EVENT, entry.event().getLocation(), entry.event());
    }
}
