// Stand-in for Minecraft's ParticleStatus: only what PrideRix uses; plain bodies.
package net.minecraft.server.level;

/** How many particles the client shows. */
public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
