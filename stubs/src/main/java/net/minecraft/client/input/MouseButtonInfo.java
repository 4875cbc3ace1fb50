// Stand-in for Minecraft's MouseButtonInfo: only what PrideRix uses; plain bodies.
package net.minecraft.client.input;

/** A mouse button and the modifier keys held with it. Buttons: 1 left, 2 middle, 3 right. */
public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
    /**
     * The game itself numbers buttons as GLFW does: left 0, right 1, middle 2.
     */
    public static final int LEFT = 1;
    public static final int MIDDLE = 2;
    public static final int RIGHT = 3;
}
