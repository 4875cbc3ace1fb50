// Stand-in for Minecraft's Pose: only what PrideRix uses; plain bodies.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, CROUCHING
}
