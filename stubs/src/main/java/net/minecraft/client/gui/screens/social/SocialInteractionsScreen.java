// Stand-in for Minecraft's SocialInteractionsScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.social;

import net.minecraft.client.gui.screens.DoneBackScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The player list with hide/report actions. Done/Escape goes back to the last screen. */
public class SocialInteractionsScreen extends DoneBackScreen {
    public SocialInteractionsScreen(Screen lastScreen) {
        super(Component.translatable("gui.socialInteractions.title"), lastScreen);
    }
}
