package dev.priderix.api;

/** Momentaufnahmen zum lokalen Spiel und der Verbindung. */
public interface GameInfo {
    /**
     * Each call returns a snapshot; values can differ between calls.
     */
    int fps();

    /** Ping in ms. */
    int ping();

    boolean inWorld();
    boolean singleplayer();
    boolean multiplayer();

    /** Aktuelle Serveradresse. */
    String serverAddress();

    /** Tageszeit in Ticks. */
    long timeOfDay();

    /** Aktuelles Wetter als Text. */
    String weather();

    /** {@code true} wenn das Spiel pausiert ist. */
    boolean paused();

    /** {@code true} wenn das HUD ausgeblendet ist. */
    boolean hudHidden();

    /** Name des aktuellen Bildschirms. */
    String screen();
}
