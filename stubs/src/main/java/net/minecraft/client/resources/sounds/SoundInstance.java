// Stand-in for Minecraft's SoundInstance: only what PrideRix uses; plain bodies.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** One sound to be played. */
public interface SoundInstance {
    Identifier getLocation();

}
