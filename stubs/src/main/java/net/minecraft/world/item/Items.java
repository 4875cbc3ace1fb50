// Stand-in for Minecraft's Items: only what PrideRix uses; plain bodies.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = register("air", 0, 64);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1561, 1);
    public static final Item DIAMOND_HELMET = register("diamond_helmet", 363, 1);
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", 528, 1);
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", 495, 1);
    public static final Item DIAMOND_BOOTS = register("diamond_boots", 429, 1);
    public static final Item ELYTRA = register("elytra", 432, 1);

    private Items() {}

    /** Forces the registrations above; called by BuiltInRegistries. */
    public static void bootstrap() {}

    private static Item register(String name, int maxDamage, int maxStackSize) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name),
                new Item("item.minecraft." + name, maxDamage, maxStackSize));
    }
}
