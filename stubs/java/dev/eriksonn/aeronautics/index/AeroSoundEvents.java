// Stand-in for Aeronautics' sound events that the mod plays.
package dev.eriksonn.aeronautics.index;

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
}
