/*
 * Counts clicks per mouse button over the last second. The static onClick appends timestamps to
 * two static deques shared by every instance. left() and right() trim entries older than one
 * second and return the remaining size, raising the stored best value as they go.
 */
package dev.priderix.module.impl;

import dev.priderix.hud.HudPointer;
import dev.priderix.module.HudModule;
import dev.priderix.module.Setting;

import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Zählt Klicks pro Sekunde für beide Maustasten.
 */
public class CpsModule extends HudModule {
    private static final ArrayDeque<Long> LEFT = new ArrayDeque<>();
    private static final ArrayDeque<Long> RIGHT = new ArrayDeque<>();
    /**
     * Records rise only when left() or right() is called, so a peak between two reads is not
     * captured.
     */
    private static int bestLeft;
    private static int bestRight;

    public CpsModule() {
        super("cps", "CPS", "Klicks pro Sekunde", true, 4, 22);
    }

    /** Merkt einen Klick vor: Taste 1 zählt links, Taste 3 rechts. */
    public static void onClick(int button) {
        long now = System.currentTimeMillis();
        if (button == 1) LEFT.addLast(now);
        else if (button == 3) RIGHT.addLast(now);
    }

    public static int left() {
        int count = count(LEFT);
        bestLeft = Math.max(bestLeft, count);
        return count;
    }

    public static int right() {
        int count = count(RIGHT);
        bestRight = Math.max(bestRight, count);
        return count;
    }

    private static int count(ArrayDeque<Long> clicks) {
        // Entries strictly older than the cutoff are dropped from the front, which works because
        // timestamps are appended in order. At now = 5000, clicks at 3999, 4000 and 4500 leave a
        // count of 2.
        long cutoff = System.currentTimeMillis() - 1000;
        while (!clicks.isEmpty() && clicks.peekFirst() < cutoff) clicks.pollFirst();
        return clicks.size();
    }

    @Override
    protected long draw(GuiGraphicsExtractor g, Minecraft mc, int x, int y) {
        boolean right = option("right", true);
        // With the right toggle off, right() is not called here, so drawing does not update
        // bestRight.
        String value = right ? left() + " · " + right() : Integer.toString(left());
        return drawLabelValue(g, mc.font, x, y, "CPS", value);
    }

    @Override
    public void onHover(Minecraft mc, HudPointer pointer) {
        pointer.tooltip("Klicks pro Sekunde",
                "Links " + left() + " · Rechts " + right(),
                "Rekord: " + bestLeft + " links · " + bestRight + " rechts");
    }

    @Override
    public java.util.List<Setting> styleOptions() {
        java.util.List<Setting> options = super.styleOptions();
        options.add(toggle("right", "Rechte Maustaste", "", true));
        return options;
    }

    @Override
    public java.util.List<Setting> settings() {
        java.util.List<Setting> settings = super.settings();
        settings.addFirst(toggle("right", "Rechte Maustaste",
                "Auch die Klicks der rechten Maustaste zeigen", true));
        return settings;
    }
}
