// Stand-in for Minecraft's PauseScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/** The in-game menu (Escape). With showPauseMenu false only the "Game Menu" title is shown (F3+Esc). */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(showPauseMenu ? Component.translatable("menu.game") : Component.translatable("menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() {
        return showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) {
            return;
        }
        // Only three buttons here; Minecraft's pause menu also has advancements, statistics and
        // other buttons.
        int x = width / 2 - 102;
        int y = height / 4 + 8;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> onClose())
                .bounds(x, y, 204, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"),
                b -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options))).bounds(x, y + 48, 204, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("menu.disconnect"),
                b -> minecraft.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE)).bounds(x, y + 96, 204, 20)
                .build());
    }
}
