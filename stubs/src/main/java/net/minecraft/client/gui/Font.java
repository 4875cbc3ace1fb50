// Stand-in for Minecraft's Font: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Fixed-width font metrics: every character is {@link #CHAR_WIDTH} px wide (whatever its font or
 * style), lines are {@link #lineHeight} px high. Legacy section-sign formatting codes take no room.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;
    /**
     * Every character measures CHAR_WIDTH here, whatever its glyph or bold style; Minecraft's Font
     * takes each glyph's advance from the font, so narrow letters and bold text measure
     * differently.
     */
    private final StringSplitter splitter = new StringSplitter((codePoint, style) -> CHAR_WIDTH);

    /** How world-space text is drawn (see SubmitNodeCollector.submitText). */
    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    public Font() {
    }

    public int width(String text) {
        if (text == null) return 0;
        String plain = stripFormatting(text);
        return plain.codePointCount(0, plain.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return text instanceof Component c ? width(c.getVisualOrderText()) : width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    /** The longest start of text that fits into maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            int cp = text.codePointAt(i);
            if (width + CHAR_WIDTH > maxWidth) break;
            width += CHAR_WIDTH;
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    /** Word-wraps text to lines no wider than maxWidth (a single over-long word is broken). */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<int[]> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        FormattedCharSequence seq = text instanceof Component c ? c.getVisualOrderText()
                : FormattedCharSequence.forward(stripFormatting(text.getString()), Style.EMPTY);
        seq.accept((index, style, codePoint) -> {
            cps.add(new int[] {codePoint});
            styles.add(style);
            return true;
        });
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        int n = cps.size();
        while (start < n) {
            int end = start;
            int lastSpace = -1;
            while (end < n && cps.get(end)[0] != '\n' && end - start < perLine) {
                if (cps.get(end)[0] == ' ') lastSpace = end;
                end++;
            }
            int next;
            if (end < n && cps.get(end)[0] == '\n') {
                next = end + 1;
            } else if (end < n && cps.get(end)[0] != ' ' && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                next = end;
                while (next < n && cps.get(next)[0] == ' ') next++;
            }
            lines.add(sequence(cps, styles, start, end));
            start = next;
        }
        if (lines.isEmpty()) lines.add(FormattedCharSequence.EMPTY);
        return lines;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** Code points [from, to) as one sequence made of same-style runs. */
    private static FormattedCharSequence sequence(List<int[]> cps, List<Style> styles, int from, int to) {
        List<FormattedCharSequence> runs = new ArrayList<>();
        int i = from;
        while (i < to) {
            Style style = styles.get(i);
            StringBuilder run = new StringBuilder();
            while (i < to && styles.get(i).equals(style)) run.appendCodePoint(cps.get(i++)[0]);
            runs.add(FormattedCharSequence.forward(run.toString(), style));
        }
        return runs.size() == 1 ? runs.getFirst() : FormattedCharSequence.composite(runs);
    }

    /** The plain text of a sequence. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    /** text without legacy section-sign formatting codes. */
    static String stripFormatting(String text) {
        if (text.indexOf('\u00a7') < 0) return text;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) i++;
            else out.append(c);
        }
        return out.toString();
    }
}
