// Stand-in for Minecraft's DeathScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** "You Died!", with a button to respawn. */
public class DeathScreen extends Screen {
    private final Component causeOfDeath;
    private final boolean hardcore;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
    }

    @Override
    protected void init() {
        // Hardcore leaves no buttons at all here; Minecraft's death screen offers spectating there
        // instead of respawning, plus a button back to the title screen.
        if (hardcore) {
            return;
        }
        addRenderableWidget(Button.builder(Component.translatable("deathScreen.respawn"), b -> {
            minecraft.player.respawn();
            onClose();
        }).bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
