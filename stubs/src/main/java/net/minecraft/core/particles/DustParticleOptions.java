// Stand-in for Minecraft's DustParticleOptions: only what PrideRix uses; plain bodies.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>("dust") {};
    private final int color;
    private final float scale;

    public DustParticleOptions(int color, float scale) {
        this.color = color;
        // Scale is kept as given here, while Minecraft clamps it to 0.01–4.
        this.scale = scale;
    }

    @Override public ParticleType<DustParticleOptions> getType() { return DUST; }
}
