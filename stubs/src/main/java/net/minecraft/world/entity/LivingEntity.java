// Stand-in for Minecraft's LivingEntity: only what PrideRix uses; plain bodies.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final List<MobEffectInstance> activeEffects = new ArrayList<>();
    private float health = 20.0F;
    private float maxHealth = 20.0F;
    private float absorption;
    private int armorValue;
    private boolean fallFlying;
    public float yBodyRot;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, maxHealth)); }
    public float getMaxHealth() { return maxHealth; }
    public float getAbsorptionAmount() { return absorption; }
    public int getArmorValue() { return armorValue; }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    public boolean isFallFlying() { return fallFlying; }
    @Override public boolean isPickable() { return !isRemoved(); }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects; }
    /**
     * Always appends here, so the same effect can be listed twice; the game instead merges a new
     * effect into an active one of the same type.
     */
    public boolean addEffect(MobEffectInstance effect) { return activeEffects.add(effect); }
    public void removeAllEffects() { activeEffects.clear(); }

    /** Each tick the effects count down; those run out end. */
    protected void tickEffects() {
        activeEffects.removeIf(effect -> {
            effect.tick();
            return !effect.isInfiniteDuration() && effect.getDuration() <= 0;
        });
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
}
