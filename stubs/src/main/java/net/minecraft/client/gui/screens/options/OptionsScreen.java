// Stand-in for Minecraft's OptionsScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** The options menu. Done/Escape goes back to the last screen. */
public class OptionsScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;

    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.title"));
        this.lastScreen = lastScreen;
        this.options = options;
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
