// Stand-in for Minecraft's InputType: only what PrideRix uses; plain bodies.
package net.minecraft.client;

/** How the player last moved around a screen. */
public enum InputType {
    NONE,
    MOUSE,
    KEYBOARD_ARROW,
    KEYBOARD_TAB;

    public boolean isKeyboard() {
        return this == KEYBOARD_ARROW || this == KEYBOARD_TAB;
    }
}
