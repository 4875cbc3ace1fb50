// Stand-in for Minecraft's TextColor: only what PrideRix uses; plain bodies.
package net.minecraft.network.chat;

/** An RGB text colour. */
public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb);
    }

    public String serialize() {
        // There are no named colours here, so serialize always gives #RRGGBB.
        return String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor c && c.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
