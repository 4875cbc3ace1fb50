// Stand-in for Minecraft's LevelChunk: only what PrideRix uses; plain bodies.
package net.minecraft.world.level.chunk;

/** A chunk of a level; the F3 entries get them (null here). */
public class LevelChunk {
}
