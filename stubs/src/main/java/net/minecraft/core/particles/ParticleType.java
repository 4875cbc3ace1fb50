// Stand-in for Minecraft's ParticleType: only what PrideRix uses; plain bodies.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final String name;

    protected ParticleType(String name) { this.name = name; }

    public String name() { return name; }

    @Override public String toString() { return "minecraft:" + name; }
}
