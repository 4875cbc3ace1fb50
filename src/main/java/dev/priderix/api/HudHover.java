package dev.priderix.api;

import java.util.List;

/**
 * Der Mauszeiger über einem HUD-Modul.
 */
public interface HudHover {
    /**
     * Pointer shapes accepted by cursor().
     */
    enum Cursor {
        DEFAULT,
        HAND,
        TEXT,
        CROSSHAIR,
        MOVE,
        NOT_ALLOWED
    }

    /** Position des Mauszeigers in HUD-Pixeln. */
    float x();

    float y();

    /** Id des Hotspots unter dem Mauszeiger. */
    String hotspot();

    /** {@code true}, wenn der Chat geöffnet ist. */
    boolean chatOpen();

    /** Zeigt einen Hinweistext. */
    void tooltip(List<String> lines);

    /**
     * Varargs form of tooltip(List); each string is one line.
     */
    void tooltip(String... lines);

    void cursor(Cursor cursor);
}
