// Stand-in for Minecraft's KeyboardHandler: only what PrideRix uses; plain bodies.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * Keyboard input and the clipboard (held in memory). Key events go to the open screen; with no
 * screen open Escape opens the pause menu, F3 shows or hides the debug screen, and keys move the
 * key mappings.
 */
public class KeyboardHandler {
    public static final int RELEASE = 0;
    public static final int PRESS = 1;
    public static final int REPEAT = 2;
    private static final int F3 = 60;

    private final Minecraft minecraft;
    private String clipboard = "";
    private boolean controlDown;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        // The clipboard is only this field in the stub; Minecraft's reads and writes the system
        // clipboard through GLFW.
        return clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text == null ? "" : text;
    }

    public boolean isControlDown() {
        return controlDown;
    }

    /** A key went down (PRESS), repeated (REPEAT) or up (RELEASE). */
    public void keyPress(long window, int action, KeyEvent event) {
        // Unlike Minecraft's, this stub handles no screenshot or fullscreen keys and no F3 key
        // combinations.
        boolean down = action != RELEASE;
        if (event.key() == 224 || event.key() == 228) {
            controlDown = down;
        }
        if (down && (event.key() == 43 || event.isLeft() || event.isRight() || event.isUp() || event.isDown())) {
            minecraft.setLastInputType(event.key() == 43 ? InputType.KEYBOARD_TAB : InputType.KEYBOARD_ARROW);
        }
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            if (down) {
                screen.keyPressed(event);
            } else {
                screen.keyReleased(event);
            }
            return;
        }
        if (action == PRESS && event.isEscape()) {
            minecraft.pauseGame(false);
            return;
        }
        InputConstants.Key key = InputConstants.getKey(event);
        if (action == PRESS) {
            if (event.key() == F3) {
                minecraft.gui.hud.getDebugOverlay().toggleOverlay();
            }
            KeyMapping.click(key);
        }
        KeyMapping.set(key, down);
    }

    /** A typed character, for the open screen. */
    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.charTyped(event);
        }
    }
}
