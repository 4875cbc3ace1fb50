// Stand-in for Minecraft's StringSplitter: only what PrideRix uses; plain bodies.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Measures and word-wraps text with the widths a font gives for each character. */
public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    /** Width of plain text; "§x" formatting codes take no room. */
    public float stringWidth(String text, Style style) {
        float width = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (cp == '\u00a7' && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            width += widthProvider.getWidth(cp, style);
            i += Character.charCount(cp);
        }
        return width;
    }

    /**
     * Splits text into lines no wider than maxWidth: at line breaks, then between words; a word
     * longer than a line is cut.
     */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        // Styles are dropped: each line comes back as plain FormattedText, whereas Minecraft's
        // splitLines keeps the style of each part.
        for (String paragraph : text.getString().split("\n", -1)) {
            wrap(paragraph, maxWidth, style, lines);
        }
        return lines;
    }

    private void wrap(String paragraph, int maxWidth, Style style, List<FormattedText> out) {
        String rest = paragraph;
        while (stringWidth(rest, style) > maxWidth) {
            int cut = fittingLength(rest, maxWidth, style);
            int space = rest.lastIndexOf(' ', cut);
            int end = space > 0 ? space : Math.max(1, cut);
            out.add(FormattedText.of(rest.substring(0, end)));
            rest = rest.substring(end);
            if (rest.startsWith(" ")) {
                rest = rest.substring(1);
            }
        }
        out.add(FormattedText.of(rest));
    }

    /** How many chars of text fit into maxWidth. */
    private int fittingLength(String text, int maxWidth, Style style) {
        float width = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            if (cp == '\u00a7' && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            float w = widthProvider.getWidth(cp, style);
            if (width + w > maxWidth) {
                break;
            }
            width += w;
            i += Character.charCount(cp);
        }
        return i;
    }

    /** The width of one character in a style. */
    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }
}
