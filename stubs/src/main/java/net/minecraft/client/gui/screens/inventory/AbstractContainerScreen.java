// Stand-in for Minecraft's AbstractContainerScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A screen showing a container's slots. */
public abstract class AbstractContainerScreen extends Screen {
    /**
     * Takes only a title here; the real constructor also takes the menu and inventory.
     */
    protected AbstractContainerScreen(Component title) {
        super(title);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
