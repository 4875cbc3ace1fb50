// Stand-in for Minecraft's ItemEntity: only what PrideRix uses; plain bodies.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;
    public final float bobOffs = (float) (Math.random() * Math.PI * 2.0);

    /**
     * Sets only the position; Minecraft also gives the item a small random starting motion.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityTypes.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() { return item; }
}
