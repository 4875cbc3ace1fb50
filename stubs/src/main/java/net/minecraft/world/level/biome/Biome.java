// Stand-in for Minecraft's Biome: only what PrideRix uses; plain bodies.
package net.minecraft.world.level.biome;

public class Biome {
}
