// Stand-in for Minecraft's DeathScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** "You Died!" */
public class DeathScreen extends Screen {
    private final Component causeOfDeath;
    private final boolean hardcore;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
