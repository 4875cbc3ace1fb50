// Stand-in for Minecraft's Objective: only what PrideRix uses; plain bodies.
package net.minecraft.world.scores;

/** Only named in the PlayerTabOverlay.extractRenderState descriptor that a patch looks up. */
public class Objective {
    private final String name;

    /**
     * Takes only a name, unlike Minecraft's Objective, whose constructor also needs scoreboard,
     * criteria and display settings.
     */
    public Objective(String name) { this.name = name; }
}
