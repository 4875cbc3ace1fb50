// Stand-in for Minecraft's AdvancementsScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.screens.DoneBackScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

/** The advancement tree. Done/Escape goes back to the last screen. */
public class AdvancementsScreen extends DoneBackScreen {
    /**
     * Kept but unused here; the real screen draws these as tabs of advancement trees.
     */
    private final ClientAdvancements advancements;

    public AdvancementsScreen(ClientAdvancements advancements, Screen lastScreen) {
        super(Component.translatable("gui.advancements"), lastScreen);
        this.advancements = advancements;
    }
}
