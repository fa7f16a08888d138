// Stand-in for Minecraft's SoundManager: keeps the sounds it is given and ticks the tickable ones; plays nothing aloud.
package net.minecraft.client.resources.sounds;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    /** Every sound ever played, in order; a test can read it. */
    public final List<SoundInstance> played = new ArrayList<>();
    /** Sounds still playing: loops until stopped, one-shots until the next tick. */
    private final List<SoundInstance> active = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        if (sound instanceof AbstractSoundInstance a && a.getVolume() <= 0 && !a.canStartSilent()) return;
        active.add(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    /** Ticks each tickable sound; drops stopped ones and finished one-shots. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(active))
            if (sound instanceof AbstractTickableSoundInstance tickable && !tickable.isStopped()) tickable.tick();
        active.removeIf(sound -> sound instanceof AbstractTickableSoundInstance tickable ? tickable.isStopped() : !sound.isLooping());
    }
}
