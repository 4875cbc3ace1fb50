// Stand-in for Minecraft's InventoryScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The survival inventory. */
public class InventoryScreen extends AbstractContainerScreen {
    private final Player player;

    public InventoryScreen(Player player) {
        super(Component.translatable("container.crafting"));
        this.player = player;
    }
}
