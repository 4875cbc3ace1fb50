// Stand-in for Minecraft's Inventory: only what PrideRix uses; plain bodies.
package net.minecraft.world.entity.player;

public class Inventory {
    private int selected;

    /**
     * Always 0 here, as nothing sets it; the game returns the hotbar slot the player has chosen.
     */
    public int getSelectedSlot() { return selected; }
}
