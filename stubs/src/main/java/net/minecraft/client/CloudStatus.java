// Stand-in for Minecraft's CloudStatus: only what PrideRix uses; plain bodies.
package net.minecraft.client;

public enum CloudStatus {
    OFF,
    FAST,
    FANCY
}
