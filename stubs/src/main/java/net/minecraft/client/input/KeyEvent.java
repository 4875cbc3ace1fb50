// Stand-in for Minecraft's KeyEvent: only what PrideRix uses; plain bodies.
package net.minecraft.client.input;

/**
 * A key press on the keyboard. Key codes use this game's HID-style numbering (see
 * com.mojang.blaze3d.platform.InputConstants): 4 = A, 41 = Escape, 43 = Tab, 79..82 = arrows.
 */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    /**
     * The real class compares GLFW key codes instead, such as 263 for left and 256 for Escape.
     */
    public boolean isLeft() {
        return key == 80;
    }

    public boolean isRight() {
        return key == 79;
    }

    public boolean isUp() {
        return key == 82;
    }

    public boolean isDown() {
        return key == 81;
    }

    public boolean isEscape() {
        return key == 41;
    }

    /** Enter or keypad Enter. */
    public boolean isConfirmation() {
        return key == 40 || key == 88;
    }

    /** Enter, keypad Enter or Space. */
    public boolean isSelection() {
        return isConfirmation() || key == 44;
    }

    public boolean isPaste() {
        return key == 25 && hasControlDownWithQuirk() && !hasShiftDown() && !hasAltDown();
    }
}
