// Stand-in for Minecraft's WorldOptionsScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Options of the world being played (difficulty and the like). */
public class WorldOptionsScreen extends Screen {
    private final Screen lastScreen;
    private final ClientLevel level;

    public WorldOptionsScreen(Screen lastScreen, ClientLevel level) {
        super(Component.translatable("options.worldOptions.title"));
        this.lastScreen = lastScreen;
        this.level = level;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 100, height - 27, 200, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
