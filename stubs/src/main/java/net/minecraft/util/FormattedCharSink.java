// Stand-in for Minecraft's FormattedCharSink: only what PrideRix uses; plain bodies.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codePoint);
}
