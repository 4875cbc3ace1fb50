// Stand-in for Minecraft's AccessibilityOptionsScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.DoneBackScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Accessibility options. Done/Escape goes back to the last screen. */
public class AccessibilityOptionsScreen extends DoneBackScreen {
    protected final Options options;

    public AccessibilityOptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.accessibility.title"), lastScreen);
        this.options = options;
    }
}
