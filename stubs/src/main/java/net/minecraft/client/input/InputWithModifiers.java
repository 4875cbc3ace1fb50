// Stand-in for Minecraft's InputWithModifiers: only what PrideRix uses; plain bodies.
package net.minecraft.client.input;

/**
 * An input event with its modifier keys. Modifier bits: 1 Shift, 2 Control, 4 Alt, 8 Super.
 */
public interface InputWithModifiers {
    int MOD_SHIFT = 1;
    int MOD_CONTROL = 2;
    int MOD_ALT = 4;
    int MOD_SUPER = 8;

    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & MOD_SHIFT) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & MOD_CONTROL) != 0;
    }

    default boolean hasAltDown() {
        return (modifiers() & MOD_ALT) != 0;
    }

    /** Control, or the command (Super) key that plays its part on macOS. */
    default boolean hasControlDownWithQuirk() {
        // Either bit counts here on all platforms; the real check uses Super only on macOS.
        return (modifiers() & (MOD_CONTROL | MOD_SUPER)) != 0;
    }
}
