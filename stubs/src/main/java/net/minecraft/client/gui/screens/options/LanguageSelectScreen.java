// Stand-in for Minecraft's LanguageSelectScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Language choice. Done/Escape goes back to the last screen. */
public class LanguageSelectScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;
    private final LanguageManager languageManager;

    public LanguageSelectScreen(Screen lastScreen, Options options, LanguageManager languageManager) {
        super(Component.translatable("options.language.title"));
        this.lastScreen = lastScreen;
        this.options = options;
        this.languageManager = languageManager;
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
