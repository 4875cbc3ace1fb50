// Stand-in for Minecraft's Item: only what PrideRix uses; plain bodies.
package net.minecraft.world.item;

public class Item {
    private final String descriptionId;
    private final int maxDamage;
    private final int maxStackSize;

    public Item(String descriptionId, int maxDamage, int maxStackSize) {
        this.descriptionId = descriptionId;
        this.maxDamage = maxDamage;
        this.maxStackSize = maxStackSize;
    }

    public String getDescriptionId() { return descriptionId; }
    public int getDefaultMaxDamage() { return maxDamage; }
    @Override public String toString() { return descriptionId; }
}
