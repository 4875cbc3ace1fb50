package dev.priderix.api;

import java.time.Duration;
import java.util.UUID;

/** Textmarkierungen an Spielern. */
public interface PlayerMarkers {
    /**
     * Zeigt einen Text an einem Spieler.
     *
     * @param player   der markierte Spieler.
     * @param text     der angezeigte Text.
     * @param color    Farbe (ARGB).
     * @param duration Anzeigedauer.
     */
    void show(UUID player, String text, int color, Duration duration);

    /** Entfernt die Markierung eines Spielers. */
    void hide(UUID player);

    /** Wie {@link #show(UUID, String, int, Duration)}, aber über dem Spieler. */
    void showAbove(UUID player, String text, int color, Duration duration);
}
