// Stand-in for Minecraft's BuiltInRegistries: only what PrideRix uses; plain bodies.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    /**
     * Only ITEM exists here, while Minecraft defines every built-in registry.
     */
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>(Identifier.withDefaultNamespace("air"));

    static {
        Items.bootstrap();
    }

    private BuiltInRegistries() {}
}
