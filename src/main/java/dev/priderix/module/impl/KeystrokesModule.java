/*
 * Lays the keys out on a 22-pixel grid with 2-pixel gaps: W centred on top, A S D below, then an
 * optional row of two mouse buttons and an optional space bar. Each row moves bottom down, so the
 * returned size fits whatever was drawn. key and mouse draw their labels over box, which picks the
 * look from the current HUD style, and the mouse row also shows click rates read from CpsModule.
 */
package dev.priderix.module.impl;

import dev.priderix.api.HudStyle;
import dev.priderix.hud.HudPointer;
import dev.priderix.hud.HudStyles;
import dev.priderix.module.HudModule;
import dev.priderix.module.Setting;
import dev.priderix.ui.Draw;
import dev.priderix.ui.Ui;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Zeigt WASD, die Maustasten und die Leertaste live; gedrückte Tasten leuchten auf.
 */
public class KeystrokesModule extends HudModule {

    private static final int KEY = 22;
    private static final int GAP = 2;

    public KeystrokesModule() {
        super("keystrokes", "Keystrokes", "Tasten live anzeigen", false, 4, 100);
    }

    @Override
    protected long draw(GuiGraphicsExtractor g, Minecraft mc, int x, int y) {
        final Options o = mc.options;
        Font font = mc.font;
        // Three keys and two gaps give 70 pixels and half is 34. The right mouse button gets w -
        // half - GAP, also 34, so the row always spans w exactly, even when w - GAP is odd.
        int w = KEY * 3 + GAP * 2;
        int half = (w - GAP) / 2;

        key(g, font, o.keyUp, x + KEY + GAP, y, KEY, KEY);
        int row2 = y + KEY + GAP;
        key(g, font, o.keyLeft, x, row2, KEY, KEY);
        key(g, font, o.keyDown, x + KEY + GAP, row2, KEY, KEY);
        key(g, font, o.keyRight, x + (KEY + GAP) * 2, row2, KEY, KEY);
        int bottom = row2 + KEY;
        boolean showCps = option("cps", true);

        if (option("mouse", true)) {
            int row3 = bottom + GAP;
            mouse(g, font, "LMB", CpsModule.left(), o.keyAttack.isDown(), x, row3, half, KEY, showCps);
            mouse(g, font, "RMB", CpsModule.right(), o.keyUse.isDown(), x + half + GAP, row3, w - half - GAP, KEY, showCps);
            bottom = row3 + KEY;
        }
        if (option("space", true)) {
            int row4 = bottom + GAP;
            boolean down = o.keyJump.isDown();
            box(g, x, row4, w, 10, down);
            // The bar is a third of the row width, 23 pixels at 70, drawn 2 pixels high in the
            // middle of the 10-pixel row.
            int bar = w / 3;
            g.fill(x + (w - bar) / 2, row4 + 4, x + (w + bar) / 2, row4 + 6,
                    down ? 0xFFFFFFFF : HudStyles.current().labelColor());
            bottom = row4 + 10;
        }
        // With every row shown this is 70 by 82; without the mouse and space rows it is 70 by 46.
        return size(w, bottom - y);
    }

    private static void key(GuiGraphicsExtractor g, Font font,
                            KeyMapping mapping, int x, int y, int w, int h) {
        String label = mapping.getTranslatedKeyMessage().getString();
        if (label.length() > 3) label = label.substring(0, 3); // "SHIFT", "CTRL" werden abgekürzt
        boolean down = mapping.isDown();
        box(g, x, y, w, h, down);
        // The vertical offset assumes 8-pixel text, which puts it 7 pixels down in a 22-pixel key.
        HudStyles.text(g, label, x + (w - HudStyles.width(label, true)) / 2,
                y + (h - 8) / 2, down ? 0xFFFFFFFF : HudStyles.current().textColor(), true);
    }

    @Override
    public void onHover(Minecraft mc, HudPointer pointer) {
        pointer.tooltip("Keystrokes",
                "Links " + CpsModule.left() + " CPS · Rechts " + CpsModule.right() + " CPS");
    }

    @Override
    public List<Setting> settings() {
        List<Setting> l = super.settings();
        // Fixed indices put the three toggles ahead of the inherited settings, in this order.
        l.add(0, toggle("mouse", "Maustasten", "Linke und rechte Maustaste zeigen", true));
        l.add(1, toggle("cps", "CPS bei den Maustasten", "Klicks pro Sekunde klein unter LMB/RMB", true));
        l.add(2, toggle("space", "Leertaste", "Sprung-Taste als Balken zeigen", true));
        return l;
    }

    private static void mouse(GuiGraphicsExtractor g, Font font,
                              String label, int cps, boolean down, int x, int y, int w, int h, boolean showCps) {
        box(g, x, y, w, h, down);
        int color = down ? 0xFFFFFFFF : HudStyles.current().textColor();
        // Without the rate, the label is centred like a normal key.
        if (!showCps) {
            HudStyles.text(g, label, x + (w - HudStyles.width(label, true)) / 2,
                    y + (h - 8) / 2, color, true);
            return;
        }
        String value = cps + " CPS";
        HudStyles.text(g, label, x + (w - HudStyles.width(label, true)) / 2,
                y + 3, color, true);
        // The matrix is pushed so the half scale only affects the rate text. Translating to the
        // centre first lets -width/2 centre the text in scaled units.
        g.pose().pushMatrix();
        g.pose().translate(x + w / 2f, y + 14);
        g.pose().scale(0.5f, 0.5f);
        g.text(font, value, -font.width(value) / 2, 0, down ? 0xFFFFFFFF : 0xFFB9CBE6, false);
        g.pose().popMatrix();
    }

    /** Zeichnet eine Taste gemäß Stil: komplett farbig bei gedrückt, sonst Füllung + Rand. */
    private static void box(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean down) {
        HudStyles.Resolved s = HudStyles.current();
        // Klassisch: abgerundete Tasten ohne Rand.
        if (s.kind() == HudStyle.Kind.CLASSIC) {
            if (down) {
                Draw.rounded(g, x, y, w, h, s.accent());
                g.fill(x + 1, y, x + w - 1, y + 1, 0x50FFFFFF); // Lichtkante oben
            } else if (s.background() != 0) {
                Draw.rounded(g, x, y, w, h, s.background());
            }
            return;
        }
        // The style radius is capped at 4 for keys; the pressed and idle branches both use the
        // capped value.
        float r = Math.min(s.radius(), 4f);
        if (down) {
            // Gedrückte Taste bekommt die Akzentfarbe.
            Ui.rect(g, x, y, w, h, r, s.accent());
        } else {
            if (s.background() != 0) Ui.rect(g, x, y, w, h, r, s.background());
            if (s.border()) Ui.outline(g, x, y, w, h, r, s.borderColor());
        }
    }
}
