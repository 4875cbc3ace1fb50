// Stand-in for Minecraft's SoundManager: only what PrideRix uses; plain bodies.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays sounds. There is no audio here: played sounds are kept in order for a run to read. */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public synchronized void play(SoundInstance sound) {
        played.add(sound);
    }

}
