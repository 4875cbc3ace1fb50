// Stand-in for Minecraft's NarratedElementType: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.narration;

/** The kind of a narrated piece of text. */
public enum NarratedElementType {
    TITLE,
    POSITION,
    HINT,
    USAGE
}
