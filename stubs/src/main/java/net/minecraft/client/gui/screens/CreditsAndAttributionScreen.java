// Stand-in for Minecraft's CreditsAndAttributionScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Links to credits and attribution; Done goes back. */
public class CreditsAndAttributionScreen extends Screen {
    private final Screen lastScreen;

    public CreditsAndAttributionScreen(Screen lastScreen) {
        super(Component.translatable("credits_and_attribution.screen.title"));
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
