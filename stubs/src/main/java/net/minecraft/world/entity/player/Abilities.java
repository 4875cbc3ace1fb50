// Stand-in for Minecraft's Abilities: only what PrideRix uses; plain bodies.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
