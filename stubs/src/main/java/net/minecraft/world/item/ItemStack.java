// Stand-in for Minecraft's ItemStack: only what PrideRix uses; plain bodies.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private int count;
    private int damage;
    private ItemEnchantments enchantments = ItemEnchantments.EMPTY;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public int getMaxDamage() { return isEmpty() ? 0 : item.getDefaultMaxDamage(); }
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    public int getDamageValue() { return damage; }
    public void setDamageValue(int damage) { this.damage = Math.max(0, Math.min(damage, getMaxDamage())); }
    public ItemEnchantments getEnchantments() { return enchantments; }
    /**
     * Always the item's translated name here; the game shows a stack's custom name when one is
     * set.
     */
    public Component getHoverName() { return Component.translatable(getItem().getDescriptionId()); }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.enchantments = enchantments;
        return copy;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
