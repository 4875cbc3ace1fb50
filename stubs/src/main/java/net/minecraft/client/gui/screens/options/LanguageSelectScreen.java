// Stand-in for Minecraft's LanguageSelectScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.gui.screens.DoneBackScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Language choice. Done/Escape goes back to the last screen. */
public class LanguageSelectScreen extends DoneBackScreen {
    protected final Options options;
    private final LanguageManager languageManager;

    public LanguageSelectScreen(Screen lastScreen, Options options, LanguageManager languageManager) {
        super(Component.translatable("options.language.title"), lastScreen);
        this.options = options;
        this.languageManager = languageManager;
    }
}
