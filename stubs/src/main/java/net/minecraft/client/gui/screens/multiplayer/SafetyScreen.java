// Stand-in for Minecraft's SafetyScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** The online play warning shown before the first multiplayer visit. Done/Escape goes back to the last screen. */
public class SafetyScreen extends Screen {
    protected final Screen lastScreen;

    public SafetyScreen(Screen lastScreen) {
        super(Component.translatable("multiplayerWarning.header"));
        this.lastScreen = lastScreen;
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
