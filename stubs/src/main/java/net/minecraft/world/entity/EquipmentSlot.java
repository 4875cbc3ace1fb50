// Stand-in for Minecraft's EquipmentSlot: only what PrideRix uses; plain bodies.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
