/*
 * Shows the current frame rate as a HUD line, optionally tinted by how it compares with the user's
 * frame limit, and opens the performance page of the menu on left click. draw reads the "format"
 * and "colored" options, which settings and styleOptions both build under the same keys. color
 * turns the rate and the value from limit into one of three tones that PingModule reuses for
 * latency.
 */
package dev.priderix.module.impl;

import dev.priderix.api.HudClick;
import dev.priderix.api.HudHover;
import dev.priderix.hud.HudInteraction;
import dev.priderix.hud.HudPointer;
import dev.priderix.module.HudModule;
import dev.priderix.module.Setting;
import dev.priderix.screen.HeldixMenuScreen;
import dev.priderix.ui.Shell;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class FpsModule extends HudModule {

    /**
     * Package-visible so PingModule can color latency with the same three tones.
     */
    static final int GOOD = 0xFF86EFAC;
    static final int OK = 0xFFFDE68A;
    static final int BAD = 0xFFFCA5A5;
    /**
     * Index 0 puts the label before the number and index 1 after it; draw only tests the stored
     * "format" value against 1.
     */
    private static final List<String> FORMATS = List.of("FPS 144", "144 FPS");

    public FpsModule() {
        super("fps", "FPS", "Bilder pro Sekunde", true, 4, 4);
    }

    /** Farbe nach Wert: grün ab 120 FPS (bei niedrigerer Grenze ab 90 % davon), gelb ab 60, sonst rot. */
    static int color(int fps, int limit) {
        // Below 120 the green threshold follows the limit: a limit of 100 gives 90, and a limit of
        // 60 gives 54. A limit of 0 (unlimited), or 120 and above, keeps 120.
        int good = limit > 0 && limit < 120 ? (int) (limit * 0.9) : 120;
        // Capping at good keeps yellow from starting above green: with limit 60 both are 54, so
        // the result can only be green or red.
        int ok = Math.min(60, good);
        return fps >= good ? GOOD : fps >= ok ? OK : BAD;
    }

    /**
     * Returns 0 for no limit, which color and onHover both read as unlimited.
     */
    private static int limit(Minecraft mc) {
        int l = mc.getFramerateLimitTracker().getFramerateLimit();
        return l >= 260 ? 0 : l; // 260 und mehr meint "unbegrenzt"
    }

    @Override
    protected long draw(GuiGraphicsExtractor g, Minecraft mc, int x, int y) {
        int fps = mc.getFps();
        String f = Integer.toString(fps);
        boolean colored = option("colored", true);
        // Format 1 draws the whole text as the value with an empty label, so "144 FPS" is tinted
        // as one piece.
        if ((int) option("format", 0.0) == 1) {
            return colored
                    ? drawLabelValue(g, mc.font, x, y, "", f + " FPS", color(fps, limit(mc)))
                    : drawLabelValue(g, mc.font, x, y, "", f + " FPS");
        }
        return colored
                ? drawLabelValue(g, mc.font, x, y, "FPS", f, color(fps, limit(mc)))
                : drawLabelValue(g, mc.font, x, y, "FPS", f);
    }

    @Override
    public void onHover(Minecraft mc, HudPointer pointer) {
        int l = limit(mc);
        pointer.tooltip(mc.getFps() + " Bilder pro Sekunde",
                "Grenze: " + (l > 0 ? l + " FPS" : "unbegrenzt")
                        + (mc.options.enableVsync().get() ? " · VSync an" : ""),
                "Klick: Leistung und FPS-Boost");
        pointer.cursor(HudHover.Cursor.HAND);
    }

    @Override
    public boolean onClick(Minecraft mc, HudPointer pointer) {
        if (pointer.button() != HudClick.LEFT) return false;
        HudInteraction.action("fps:performance");
        mc.gui.setScreen(new HeldixMenuScreen(
                mc.gui.screen(), Shell.Page.PERFORMANCE));
        return true;
    }

    @Override
    public List<Setting> styleOptions() {
        List<Setting> l = super.styleOptions();
        l.add(choice("format", "Darstellung", "", FORMATS, 0));
        l.add(toggle("colored", "Farbe nach Wert", "Grün ab 120, gelb ab 60, sonst rot", true));
        return l;
    }

    @Override
    public List<Setting> settings() {
        List<Setting> l = super.settings();
        l.addFirst(choice("format", "Darstellung", "Beschriftung vor oder hinter der Zahl", FORMATS, 0));
        // Both calls use addFirst, so "colored" ends up above "format" at the head of the
        // inherited list, while styleOptions appends them in the opposite order.
        l.addFirst(toggle("colored", "Farbe nach Wert", "Grün ab 120, gelb ab 60, sonst rot", true));
        return l;
    }
}
