// Stand-in for Minecraft's MobEffectCategory: only what PrideRix uses; plain bodies.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
