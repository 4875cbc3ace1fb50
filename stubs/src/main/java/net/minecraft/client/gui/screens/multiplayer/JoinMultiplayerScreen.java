// Stand-in for Minecraft's JoinMultiplayerScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.DoneBackScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The vanilla server list. Done/Escape goes back to the last screen. */
public class JoinMultiplayerScreen extends DoneBackScreen {
    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.translatable("multiplayer.title"), lastScreen);
    }
}
