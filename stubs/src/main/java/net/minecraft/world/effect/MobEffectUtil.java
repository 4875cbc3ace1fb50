// Stand-in for Minecraft's MobEffectUtil: only what PrideRix uses; plain bodies.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public final class MobEffectUtil {
    private MobEffectUtil() {}

    /** Remaining time as m:ss (h:mm:ss from an hour on), or "∞" for an infinite effect. */
    public static Component formatDuration(MobEffectInstance effect, float multiplier, float ticksPerSecond) {
        // The game returns a translatable text here rather than a literal symbol.
        if (effect.isInfiniteDuration()) return Component.literal("\u221E");
        int seconds = (int) Math.floor(effect.getDuration() * multiplier / Math.max(ticksPerSecond, 1.0E-4F));
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return Component.literal(h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s));
    }
}
