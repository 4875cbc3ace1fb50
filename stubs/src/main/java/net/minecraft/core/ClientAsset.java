// Stand-in for Minecraft's ClientAsset: only what PrideRix uses; plain bodies.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {}
}
