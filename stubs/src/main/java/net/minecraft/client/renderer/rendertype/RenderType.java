// Stand-in for Minecraft's RenderType: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.rendertype;

import java.util.Objects;
import net.minecraft.resources.Identifier;

/** How geometry is drawn: a named setup bound to a texture. */
public final class RenderType {
    private final String name;
    private final Identifier texture;

    public RenderType(String name, Identifier texture) {
        this.name = name;
        this.texture = texture;
    }

    public String name() { return name; }
    public Identifier texture() { return texture; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof RenderType t && name.equals(t.name) && Objects.equals(texture, t.texture);
    }
    @Override public int hashCode() { return Objects.hash(name, texture); }
    @Override public String toString() { return name + "[" + texture + "]"; }
}
