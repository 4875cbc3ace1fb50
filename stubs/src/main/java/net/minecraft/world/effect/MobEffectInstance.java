// Stand-in for Minecraft's MobEffectInstance: only what PrideRix uses; plain bodies.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean endsWithin(int ticks) { return !isInfiniteDuration() && duration <= ticks; }
    /**
     * Only counts a finite duration down; Minecraft's tick also takes the entity and applies the
     * effect.
     */
    public void tick() { if (duration > 0) duration--; }
}
