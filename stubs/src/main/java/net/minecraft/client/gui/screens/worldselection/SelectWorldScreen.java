// Stand-in for Minecraft's SelectWorldScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.DoneBackScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The vanilla world list. Done/Escape goes back to the last screen. */
public class SelectWorldScreen extends DoneBackScreen {
    public SelectWorldScreen(Screen lastScreen) {
        super(Component.translatable("selectWorld.title"), lastScreen);
    }
}
