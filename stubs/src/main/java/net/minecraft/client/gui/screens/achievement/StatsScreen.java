// Stand-in for Minecraft's StatsScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.achievement;

import net.minecraft.client.gui.screens.DoneBackScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.StatsCounter;
import net.minecraft.network.chat.Component;

/** The statistics of the player. Done/Escape goes back to the last screen. */
public class StatsScreen extends DoneBackScreen {
    /**
     * Stored but never read here; the real screen requests and lists these stats.
     */
    private final StatsCounter stats;

    public StatsScreen(Screen lastScreen, StatsCounter stats) {
        super(Component.translatable("gui.stats"), lastScreen);
        this.stats = stats;
    }
}
