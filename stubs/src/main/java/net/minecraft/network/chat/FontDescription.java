// Stand-in for Minecraft's FontDescription: only what PrideRix uses; plain bodies.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font a piece of text uses. */
public interface FontDescription {
    Resource DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    /** A font loaded from a font definition resource. */
    record Resource(Identifier id) implements FontDescription {
    }
}
