// Stand-in for Minecraft's Enchantment: only what PrideRix uses; plain bodies.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

public class Enchantment {
    private final Component description;
    private final int maxLevel;

    public Enchantment(Component description, int maxLevel) {
        this.description = description;
        this.maxLevel = maxLevel;
    }

    /** The name followed by the level as a numeral (“Sharpness 3”); level 1 of a one-level enchantment has none. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        Enchantment e = enchantment.value();
        String name = e.description.getString();
        // Plain digits and no styling here; the game appends a translated level, shown as Roman
        // numerals in English.
        return Component.literal(level != 1 || e.maxLevel != 1 ? name + " " + level : name);
    }
}
