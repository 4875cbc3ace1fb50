/*
 * Small drawing helpers in whole GUI points, all built from plain rectangle fills on the given
 * GuiGraphicsExtractor. The colour helpers work on packed ARGB ints. glass and accentLine reuse
 * rounded and withAlpha, so alpha scaling and the corner cut stay the same in every shape.
 */
package dev.priderix.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Einfache Zeichenhilfen in ganzen Guipunkten: Farben mischen, weiche Übergänge und Flächen mit
 * abgeschnittenen Ecken. Für fein gerundete Flächen gibt es {@link Ui#rect}.
 */
public final class Draw {

    private Draw() {
    }

    /** Scales the existing alpha by {@code factor} (0–1); 0xE6 at 0.5 becomes 115. */
    public static int withAlpha(int argb, float factor) {
        int a = Math.round((argb >>> 24 & 255) * Math.clamp(factor, 0f, 1f));
        return a << 24 | (argb & 0xFFFFFF);
    }

    /** Mixes two ARGB colours channel by channel, alpha included; t is clamped to 0–1. */
    public static int lerp(int from, int to, float t) {
        float f = Math.clamp(t, 0f, 1f);
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = from >>> shift & 255;
            int b = to >>> shift & 255;
            // Each channel is rounded on its own; mixing 0xFF000000 with 0xFFFFFFFF at 0.5 gives
            // 127.5, so the result is 0xFF808080.
            result |= Math.round(a + (b - a) * f) << shift;
        }
        return result;
    }

    /**
     * Cubic ease-out: fast at first, soft at the end. Progress past 1 stays at 1 and negative
     * progress at 0, so callers may pass elapsed time over duration unchecked.
     */
    public static float easeOut(float t) {
        // Progress 0.5 gives f = 0.5 and 1 − 0.125 = 0.875, so most of the motion happens early.
        float f = 1f - Math.clamp(t, 0f, 1f);
        return 1f - f * f * f;
    }

    /**
     * Gefüllte Fläche mit um einen Punkt abgeschnittenen Ecken. Drei Streifen ohne Überlappung,
     * damit halbtransparente Farben überall gleich deckend sind.
     */
    public static void rounded(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0 || argb >>> 24 == 0) return;
        // Too small to cut corners without losing the shape.
        if (w < 3 || h < 3) {
            g.fill(x, y, x + w, y + h, argb);
            return;
        }
        // The middle strip spans the full height, and the side columns are one point shorter at
        // top and bottom, which leaves the four corner points empty.
        g.fill(x + 1, y, x + w - 1, y + h, argb);
        g.fill(x, y + 1, x + 1, y + h - 1, argb);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    /** Akzentlinie, die zu beiden Enden hin ausläuft. */
    public static void accentLine(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        // Up to 32 segments; each takes the alpha of its middle, full at the centre and fading to
        // nothing at the ends.
        int segments = Math.min(w, 32);
        for (int i = 0; i < segments; i++) {
            // Integer division spreads the remainder over the segments; w = 10 gives ten segments
            // of one point, and w = 100 gives segments of 3 or 4 points.
            int x0 = x + w * i / segments;
            int x1 = x + w * (i + 1) / segments;
            // d is the segment centre's distance from the middle, scaled to 0–1; with 32 segments
            // the outermost has d ≈ 0.97 and alpha factor ≈ 0.06.
            float d = Math.abs((i + 0.5f) / segments - 0.5f) * 2f;
            if (x1 > x0) g.fill(x0, y, x1, y + h, withAlpha(Ui.ACCENT, 1f - d * d));
        }
    }

    /** Milchglas-Fläche: die Farbe mit heller Oberkante und dunklerer Unterkante. */
    public static void glass(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        rounded(g, x, y, w, h, argb);
        if (w < 3 || h < 3) return;
        // The edge lines skip the outer columns so they match the cut corners drawn by rounded.
        g.fill(x + 1, y, x + w - 1, y + 1, 0x26FFFFFF);
        g.fill(x + 1, y + h - 1, x + w - 1, y + h, 0x33000000);
    }
}
