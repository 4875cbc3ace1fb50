// Stand-in for Minecraft's ParticleOptions: only what PrideRix uses; plain bodies.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
