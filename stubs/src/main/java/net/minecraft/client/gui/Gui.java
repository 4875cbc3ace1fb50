// Stand-in for Minecraft's Gui: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

/** Minecraft.gui: the open screen, the HUD and the toasts. */
public class Gui {
    public final Hud hud;
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    /** The open screen, or null while playing. */
    public Screen screen() {
        return screen;
    }

    /**
     * Opens a screen (null closes the current one; with no world loaded that shows the title screen,
     * with the player dead the death screen). The old screen gets removed(), the new one is
     * initialised at the window's GUI size. A screen frees the mouse pointer; back in the world it
     * is captured again. The mod patches the head of this method to swap the argument.
     */
    public void setScreen(Screen screen) {
        if (this.screen != null && this.screen != screen) {
            this.screen.removed();
        }
        if (screen == null && minecraft != null && minecraft.level == null) {
            screen = new TitleScreen();
        } else if (screen == null && minecraft != null && minecraft.player.isDeadOrDying()) {
            screen = new DeathScreen(null, false);
        }
        this.screen = screen;
        if (minecraft != null && screen == null) {
            minecraft.mouseHandler.grabMouse();
        } else if (minecraft != null) {
            minecraft.mouseHandler.releaseMouse();
        }
        if (screen != null) {
            // With no Minecraft instance this stub still initialises the new screen, at a fixed
            // 320x240 GUI size that exists only here.
            int width = minecraft != null ? minecraft.getWindow().getGuiScaledWidth() : 320;
            int height = minecraft != null ? minecraft.getWindow().getGuiScaledHeight() : 240;
            screen.init(minecraft, width, height);
        }
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    /** One client tick: the HUD, the open screen and the toasts advance. */
    public void tick() {
        hud.tick();
        if (screen != null) screen.tick();
        toastManager.tick();
    }
}
