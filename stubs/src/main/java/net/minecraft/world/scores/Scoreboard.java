// Stand-in for Minecraft's Scoreboard: only what PrideRix uses; plain bodies.
package net.minecraft.world.scores;

/** Only named in the PlayerTabOverlay.extractRenderState descriptor that a patch looks up. */
public class Scoreboard {
}
