// Stand-in for Minecraft's MobEffect: only what PrideRix uses; plain bodies.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final String descriptionId;

    public MobEffect(MobEffectCategory category, int color, String descriptionId) {
        this.category = category;
        this.color = color;
        this.descriptionId = descriptionId;
    }

    public MobEffectCategory getCategory() { return category; }
    public Component getDisplayName() { return Component.translatable(descriptionId); }
}
