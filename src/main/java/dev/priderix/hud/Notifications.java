/*
 * Keeps a short list of toasts that any thread may post and the render path draws. show() replaces
 * any entry with the same source and title and keeps only the newest MAX, all under the list's own
 * monitor. extract() prunes expired entries, copies the rest and draws them outside the lock.
 * Position and opacity come only from each entry's age.
 */
package dev.priderix.hud;

import dev.priderix.ui.Draw;
import dev.priderix.ui.Ui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Kurze Mitteilungen im Spiel, oben rechts übereinander. Sie gleiten herein, stehen ein paar
 * Sekunden und blenden aus. Eine neue Mitteilung mit derselben Quelle und demselben Titel ersetzt
 * die alte, statt sich zu stapeln. Gezeichnet von {@link HudRenderer}, also nur mit geladener Welt.
 */
public final class Notifications {

    private static final int MAX = 4;
    /**
     * An entry lives 4500 ms after shownAt. It slides in over the first 220 ms and fades over the
     * last 300 ms, so at age 4350 its alpha is (4500 − 4350) / 300 = 0.5.
     */
    private static final long SHOW_MS = 4500;
    private static final long SLIDE_MS = 220;
    private static final long FADE_MS = 300;
    private static final int WIDTH = 190;
    private static final int HEIGHT = 30;
    private static final int MARGIN = 6;
    private static final int GAP = 4;

    private record Entry(String source, String title, String message, Path image, long shownAt) {}

    /** Newest last; guarded by itself, since addons may post from any thread. */
    private static final List<Entry> ENTRIES = new ArrayList<>();

    private Notifications() {
    }

    /**
     * Zeigt eine Mitteilung. {@code source} sagt, woher sie kommt (etwa {@code "waypoint"} oder
     * die Addon-Id); {@code image} ist ein optionales PNG statt des Symbols.
     */
    public static void show(String source, String title, String message, Path image) {
        // Nulls become empty strings, so the equals calls in removeIf and isEmpty() in draw never
        // see null; image may stay null.
        String src = source == null ? "" : source;
        String head = title == null ? "" : title;
        Entry entry = new Entry(src, head, message == null ? "" : message, image, System.currentTimeMillis());
        synchronized (ENTRIES) {
            // The replacing entry carries a fresh timestamp, so posting the same title again
            // restarts its slide and its full lifetime.
            ENTRIES.removeIf(e -> e.source().equals(src) && e.title().equals(head));
            ENTRIES.add(entry);
            // The oldest give way when too many are up at once.
            while (ENTRIES.size() > MAX) ENTRIES.removeFirst();
        }
    }

    /** Draws the live notifications and drops expired ones. */
    static void extract(GuiGraphicsExtractor g) {
        long now = System.currentTimeMillis();
        List<Entry> shown;
        synchronized (ENTRIES) {
            ENTRIES.removeIf(e -> now - e.shownAt() > SHOW_MS);
            if (ENTRIES.isEmpty()) return;
            // Drawing works on this copy, so show() from another thread never waits for a frame to
            // be drawn.
            shown = List.copyOf(ENTRIES);
        }
        // On a narrow screen the card shrinks: guiWidth 150 gives 138. Below 60 nothing is drawn,
        // although expired entries were still pruned.
        int w = Math.min(WIDTH, g.guiWidth() - MARGIN * 2);
        if (w < 60) return;
        int y = MARGIN;
        // Newest on top.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Entry e = shown.get(i);
            long age = now - e.shownAt();
            float in = Draw.easeOut(age / (float) SLIDE_MS);
            float alpha = Math.clamp((SHOW_MS - age) / (float) FADE_MS, 0f, 1f);
            // At in = 0 the card starts at guiWidth, just past the right edge; at in = 1 it rests
            // MARGIN from that edge, so guiWidth 400 gives x = 204.
            int x = g.guiWidth() - MARGIN - w + Math.round((1f - in) * (w + MARGIN));
            draw(g, e, x, y, w, alpha);
            y += HEIGHT + GAP;
        }
    }

    private static void draw(GuiGraphicsExtractor g, Entry e, int x, int y, int w, float alpha) {
        Ui.shadow(g, x, y, w, HEIGHT, 0.35f * alpha);
        Ui.rect(g, x, y, w, HEIGHT, 7f, Draw.withAlpha(0xF00F1420, alpha));
        Ui.outline(g, x, y, w, HEIGHT, 7f, Draw.withAlpha(Ui.LINE_STRONG, alpha));
        int iconX = x + 7;
        int iconY = y + (HEIGHT - 16) / 2;
        // The image is tried only when a path is set; if Ui.image returns false, the source's
        // symbol is drawn instead.
        boolean drawn = e.image() != null && Ui.image(g, e.image(), iconX, iconY, 16, 16, alpha);
        if (!drawn) Ui.icon(g, icon(e.source()), iconX, iconY, 16, Draw.withAlpha(Ui.ACCENT_TEXT, alpha));
        int textX = iconX + 23;
        // With w = 190 the text starts 30 px into the card and may use 152 px, which leaves 8 px
        // on the right.
        int textW = x + w - 8 - textX;
        if (e.message().isEmpty()) {
            // Without a message the title alone is centred vertically: (30 − 9) / 2 = 10 px below
            // the top.
            Ui.text(g, Ui.ellipsize(e.title(), textW, Ui.Font.LABEL), textX, y + (HEIGHT - 9) / 2,
                    Draw.withAlpha(Ui.TEXT, alpha), Ui.Font.LABEL);
            return;
        }
        Ui.text(g, Ui.ellipsize(e.title(), textW, Ui.Font.LABEL), textX, y + 5,
                Draw.withAlpha(Ui.TEXT, alpha), Ui.Font.LABEL);
        Ui.text(g, Ui.ellipsize(e.message(), textW, Ui.Font.BODY), textX, y + 16,
                Draw.withAlpha(Ui.MUTED, alpha), Ui.Font.BODY);
    }

    /** Symbol by source; addons and unknown sources get the general one. */
    private static String icon(String source) {
        // Prefixes are checked before the exact names, so any source that begins with "party" gets
        // the chat symbol.
        if (source.startsWith("nachricht-") || source.startsWith("party")) return "chat";
        return switch (source) {
            case "waypoint" -> "pin";
            case "coordinates" -> "compass";
            case "freelook" -> "eye";
            case "welt-teilen" -> "world";
            case "player-menu" -> "friends";
            case "module-key" -> "modules";
            case "sicherer-chat" -> "shield";
            case "chat-copy" -> "copy";
            default -> "info";
        };
    }
}
