// Stand-in for Minecraft's CreditsAndAttributionScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Links to credits and attribution; Done goes back. */
public class CreditsAndAttributionScreen extends DoneBackScreen {
    public CreditsAndAttributionScreen(Screen lastScreen) {
        // Only a Done button; Minecraft's screen also has buttons for credits, attribution and
        // licenses.
        super(Component.translatable("credits_and_attribution.screen.title"), lastScreen);
    }
}
