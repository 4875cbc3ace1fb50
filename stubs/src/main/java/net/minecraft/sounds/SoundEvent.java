// Stand-in for Minecraft's SoundEvent: only what PrideRix uses; plain bodies.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A named sound. */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
