// Stand-in for Minecraft's FormattedText: only what PrideRix uses; plain bodies.
package net.minecraft.network.chat;

/** A piece of text that can be read as a plain string. */
public interface FormattedText {
    FormattedText EMPTY = () -> "";

    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
