// Stand-in for Minecraft's EntityTypes: only what PrideRix uses; plain bodies.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    public static final EntityType<Player> PLAYER = new EntityType<>("player");
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item");

    private EntityTypes() {}
}
