// Stand-in for Minecraft's WorldOptionsScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/** Options of the world being played (difficulty and the like). */
public class WorldOptionsScreen extends DoneBackScreen {
    private final ClientLevel level;

    public WorldOptionsScreen(Screen lastScreen, ClientLevel level) {
        super(Component.translatable("options.worldOptions.title"), lastScreen);
        this.level = level;
    }
}
