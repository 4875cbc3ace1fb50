// Stand-in for Minecraft's CreativeModeInventoryScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The creative inventory. */
public class CreativeModeInventoryScreen extends AbstractContainerScreen {
    private final Player player;

    public CreativeModeInventoryScreen(Player player) {
        super(Component.empty());
        this.player = player;
    }
}
