// Stand-in for Simulated's sound events: the portable engine sounds that the mod plays by id.
package dev.simulated_team.simulated.index;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class SimSoundEvents {
    private SimSoundEvents() {}

    /** Registers the sounds, as Simulated does when the registries are filled. */
    public static void register() {
        for (String name : new String[] {"activate", "puff", "ambient"}) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("simulated", "block.portable_engine." + name);
            if (!BuiltInRegistries.SOUND_EVENT.containsKey(id))
                Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }
    }
}
