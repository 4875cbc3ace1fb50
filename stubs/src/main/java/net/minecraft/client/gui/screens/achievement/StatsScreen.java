// Stand-in for Minecraft's StatsScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.achievement;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.StatsCounter;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** The statistics of the player. Done/Escape goes back to the last screen. */
public class StatsScreen extends Screen {
    protected final Screen lastScreen;
    private final StatsCounter stats;

    public StatsScreen(Screen lastScreen, StatsCounter stats) {
        super(Component.translatable("gui.stats"));
        this.lastScreen = lastScreen;
        this.stats = stats;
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
