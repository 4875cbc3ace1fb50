// Stand-in for Minecraft's SimpleSoundInstance: only what PrideRix uses; plain bodies.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** A plain sound: event, volume and pitch. */
public class SimpleSoundInstance implements SoundInstance {
    private final SoundEvent event;
    private final float volume;
    private final float pitch;
    private final boolean relative;

    public SimpleSoundInstance(SoundEvent event, float volume, float pitch, boolean relative) {
        this.event = event;
        this.volume = volume;
        this.pitch = pitch;
        this.relative = relative;
    }

    /** A UI sound at full volume with the given pitch. */
    public static SimpleSoundInstance forUI(SoundEvent event, float pitch) {
        return forUI(event, pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event, volume, pitch, true);
    }

    @Override
    public Identifier getLocation() {
        return event.location();
    }

    @Override
    public String toString() {
        return getLocation() + " (volume " + volume + ", pitch " + pitch + ")";
    }
}
