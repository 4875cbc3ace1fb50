/*
 * Draws a custom crosshair at the centre of the GUI. The instance draw reads the options, builds
 * ARGB colours from them and passes everything to the static draw. The static draw uses no module
 * state and switches on the shape index to combine cross, box and ring. Each helper paints the
 * outline first, one pixel larger, and then the colour over it; an outline colour of 0 means no
 * outline.
 */
package dev.priderix.module.impl;

import dev.priderix.module.Setting;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.phys.HitResult;

/**
 * Eigenes Fadenkreuz mit einstellbarer Form, Farbe, Größe, Dicke, Lücke
 * und Deckkraft, optional mit dunkler Umrandung.
 */
public class CrosshairModule extends dev.priderix.module.Module {
    /**
     * Indices match the switch in the static draw: 0 and 1 are crosses, 2 is the dot, 3 and 4 are
     * circles, and 5 or any other value is the angle. COLORS names the entries of RGB by index.
     */
    static final List<String> SHAPES = List.of("Kreuz", "Kreuz mit Punkt", "Punkt", "Kreis",
            "Kreis mit Punkt", "Winkel");
    static final List<String> COLORS = List.of("Weiß", "Rot", "Grün", "Blau", "Gelb", "Pink", "Cyan", "Schwarz");
    private static final int[] RGB = {0xFFFFFF, 0xFF4D4D, 0x4ADE80, 0x60A5FA,
            0xFDE047, 0xF472B6, 0x22D3EE, 0x111111};

    public CrosshairModule() {
        super("crosshair", "Fadenkreuz", "Form, Farbe und Größe einstellen", false, 0, 0);
    }

    public void draw(GuiGraphicsExtractor g, Minecraft mc) {
        int shape = (int) option("shape", 1.0);
        int size = (int) option("size", 5.0);
        int thickness = (int) option("thickness", 1.0);
        int gap = (int) option("gap", 2.0);
        boolean outline = option("outline", true);
        // Opacity becomes the alpha byte: 1.0 gives 255 (0xFF000000) and 0.5 gives 128
        // (0x80000000).
        int alpha = (int) Math.round(option("opacity", 1.0) * 255) << 24;
        // The colour index is clamped, so a stored value outside 0..7 still picks an entry.
        int color = alpha | RGB[Math.clamp((int) option("color", 0.0), 0, RGB.length - 1)];

        // Zielt das Fadenkreuz auf ein Lebewesen: rot, unabhängig von der gewählten Farbe.
        if (option("targetColor", true) && mc.hitResult != null
                && mc.hitResult.getType() == HitResult.Type.ENTITY) {
            color = alpha | 0xFF3B3B;
        }
        // The outline is black at half the alpha: 0xFF000000 >>> 1 is 0x7F800000, which the mask
        // turns into 0x7F000000. At opacity 0.2 it is 0x19000000, still non-zero.
        int shadow = ((alpha >>> 1) & 0xFF000000) | 0x000000;

        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() / 2;
        draw(g, cx, cy, shape, size, thickness, gap, outline ? shadow : 0, color);
    }

    /** Zeichnet ein Fadenkreuz mittig auf (cx, cy). */
    public static void draw(GuiGraphicsExtractor g, int cx, int cy,
                            int shape, int size, int thickness, int gap, int outlineColor, int color) {
        // x0, y0 is the top-left of the thickness-wide centre square: thickness 3 at cx 100 gives
        // x0 99, covering 99..101.
        int half = thickness / 2;
        int x0 = cx - half;
        int y0 = cy - half;
        switch (shape) {
            case 2 -> { // Punkt – Quadrat, kantenscharf
                // The dot's side is the largest of the thickness, 2 and half the size: size 5
                // gives 2, size 12 gives 6.
                int d = Math.max(thickness, Math.max(2, size / 2));
                box(g, cx - d / 2, cy - d / 2, d, d, outlineColor, color);
            }
            case 3, 4 -> { // Kreis / Kreis mit Punkt, Strich wächst nach innen
                ring(g, cx, cy, Math.max(2, size), thickness, outlineColor, color);
                if (shape == 4) box(g, x0, y0, thickness, thickness, outlineColor, color);
            }
            case 0, 1 -> { // Kreuz
                cross(g, x0, y0, size, thickness, gap, outlineColor, color, false);
                if (shape == 1) box(g, x0, y0, thickness, thickness, outlineColor, color);
            }
            default -> { // Winkel: Querbalken, kein oberer Strich
                cross(g, x0, y0, size, thickness, gap, outlineColor, color, true);
                box(g, x0, y0, thickness, thickness, outlineColor, color);
            }
        }
    }

    private static void cross(GuiGraphicsExtractor g, int x0, int y0, int size, int t,
                              int gap, int outline, int color, boolean noTop) {
        // Each arm leaves gap pixels beside the centre square. With x0 99, t 1, gap 2 and size 5,
        // the left arm covers 92..96 and the right arm 102..106.
        box(g, x0 - gap - size, y0, size, t, outline, color);
        box(g, x0 + t + gap, y0, size, t, outline, color);
        if (!noTop) box(g, x0, y0 - gap - size, t, size, outline, color);
        box(g, x0, y0 + t + gap, t, size, outline, color);
    }

    private static void box(GuiGraphicsExtractor g, int x, int y, int w, int h,
                            int outline, int color) {
        // A box with zero or negative width or height draws nothing, not even its outline.
        if (w <= 0 || h <= 0) return;
        if (outline != 0) g.fill(x - 1, y - 1, x + w + 1, y + h + 1, outline);
        g.fill(x, y, x + w, y + h, color);
    }

    private static void ring(GuiGraphicsExtractor g, int cx, int cy, int radius,
                             int t, int outline, int color) {
        // Die Umrandung malt zuerst, so dass sie um die Füllung herumliegt.
        for (int pass = 0; pass < (outline != 0 ? 2 : 1); pass++) {
            boolean drawOutline = outline != 0 && pass == 0;
            int c = drawOutline ? outline : color;
            // Rings run from the radius inward for t pixels and stop before r reaches 0. The angle
            // step is 90 / (2r) whole degrees, at least 1: r 5 samples every 9° and r 2 every 22°.
            // Outline passes draw 3×3 squares per point, colour passes single pixels.
            for (int r = radius; r > radius - t && r > 0; r--) {
                for (int i = 0; i < 360; i += Math.max(1, 90 / Math.max(1, r * 2))) {
                    double a = Math.toRadians(i);
                    int px = cx + (int) Math.round(Math.cos(a) * r);
                    int py = cy + (int) Math.round(Math.sin(a) * r);
                    if (drawOutline) g.fill(px - 1, py - 1, px + 2, py + 2, c);
                    else g.fill(px, py, px + 1, py + 1, c);
                }
            }
        }
    }

    @Override
    public List<Setting> settings() {
        List<Setting> settings = super.settings();
        // Defaults match the fallbacks used in draw: shape 1, colour 0, size 5, thickness 1, gap
        // 2, opacity 1.0.
        settings.add(choice("shape", "Form", "", SHAPES, 1));
        settings.add(choice("color", "Farbe", "", COLORS, 0));
        settings.add(slider("size", "Größe", "Länge der Striche bzw. Radius", 1, 12, 1, 5,
                v -> Math.round(v) + " px"));
        settings.add(slider("thickness", "Dicke", "", 1, 4, 1, 1, v -> Math.round(v) + " px"));
        settings.add(slider("gap", "Lücke", "Abstand der Striche zur Mitte", 0, 8, 1, 2,
                v -> Math.round(v) + " px"));
        settings.add(slider("opacity", "Deckkraft", "", 0.2, 1.0, 0.05, 1.0, Setting::percent));
        settings.add(toggle("outline", "Umrandung",
                "Dunkler Rand, damit es auf hellem Grund sichtbar bleibt", true));
        settings.add(toggle("targetColor", "Rot bei Zielen",
                "Färbt sich rot, wenn du auf ein Lebewesen zielst", true));
        return settings;
    }
}
