// Stand-in for Minecraft's FogType: only what PrideRix uses; plain bodies.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
