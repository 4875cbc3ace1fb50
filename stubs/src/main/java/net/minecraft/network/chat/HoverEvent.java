// Stand-in for Minecraft's HoverEvent: only what PrideRix uses; plain bodies.
package net.minecraft.network.chat;

/** What text shows when the mouse rests on it. */
public interface HoverEvent {
    /** Shows a text tooltip. */
    record ShowText(Component value) implements HoverEvent {
    }
}
