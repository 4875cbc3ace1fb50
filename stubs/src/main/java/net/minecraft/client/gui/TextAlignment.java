// Stand-in for Minecraft's TextAlignment: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui;

/** Horizontal alignment of a text line around an anchor x. */
public enum TextAlignment {
    LEFT,
    CENTER,
    RIGHT;

    /** Left edge of a line of the given width anchored at x. */
    public int calculateLeft(int x, int width) {
        return switch (this) {
            case LEFT -> x;
            case CENTER -> x - width / 2;
            case RIGHT -> x - width;
        };
    }
}
