// Stand-in for Minecraft's TickRateManager: only what PrideRix uses; plain bodies.
package net.minecraft.world;

public class TickRateManager {
    /**
     * Fixed at 20 here; the game's rate can be changed with the tick command.
     */
    private float tickrate = 20.0F;

    public float tickrate() { return tickrate; }
}
