// Stand-in for Minecraft's SimpleParticleType: only what PrideRix uses; plain bodies.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(String name) { super(name); }

    @Override public SimpleParticleType getType() { return this; }
}
