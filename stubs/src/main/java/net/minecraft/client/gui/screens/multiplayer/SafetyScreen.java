// Stand-in for Minecraft's SafetyScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.DoneBackScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The online play warning shown before the first multiplayer visit. Done/Escape goes back to the last screen. */
public class SafetyScreen extends DoneBackScreen {
    public SafetyScreen(Screen lastScreen) {
        super(Component.translatable("multiplayerWarning.header"), lastScreen);
    }
}
