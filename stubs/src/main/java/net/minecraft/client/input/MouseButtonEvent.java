// Stand-in for Minecraft's MouseButtonEvent: only what PrideRix uses; plain bodies.
package net.minecraft.client.input;

/** A mouse button at a position in GUI coordinates. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public int button() {
        return buttonInfo.button();
    }

    @Override
    public int modifiers() {
        return buttonInfo.modifiers();
    }
}
