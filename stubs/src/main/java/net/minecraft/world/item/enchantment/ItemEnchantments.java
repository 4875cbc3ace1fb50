// Stand-in for Minecraft's ItemEnchantments: only what PrideRix uses; plain bodies.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import java.util.Set;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

    public ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments) { this.enchantments = enchantments; }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Object2IntMaps.unmodifiable(enchantments).object2IntEntrySet();
    }
}
