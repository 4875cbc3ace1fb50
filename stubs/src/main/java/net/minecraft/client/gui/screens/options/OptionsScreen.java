// Stand-in for Minecraft's OptionsScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.DoneBackScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The options menu. Done/Escape goes back to the last screen. */
public class OptionsScreen extends DoneBackScreen {
    protected final Options options;

    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.title"), lastScreen);
        this.options = options;
    }
}
