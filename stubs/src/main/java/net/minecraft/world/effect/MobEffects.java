// Stand-in for Minecraft's MobEffects: only what PrideRix uses; plain bodies.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {
    private static final Identifier REGISTRY = Identifier.withDefaultNamespace("mob_effect");
    public static final Holder<MobEffect> SPEED = register("speed", MobEffectCategory.BENEFICIAL, 0x33EBFF);
    public static final Holder<MobEffect> STRENGTH = register("strength", MobEffectCategory.BENEFICIAL, 0xFFC700);

    private MobEffects() {}

    private static Holder<MobEffect> register(String name, MobEffectCategory category, int color) {
        return Holder.of(ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name)),
                new MobEffect(category, color, "effect.minecraft." + name));
    }
}
