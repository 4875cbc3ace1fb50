package dev.priderix.api;

/**
 * Ein Klick auf ein HUD-Modul.
 */
public interface HudClick {
    /** Position des Klicks in HUD-Pixeln. */
    float x();

    float y();

    /** Maustaste: {@link #LEFT}, {@link #RIGHT} oder {@link #MIDDLE}. */
    int button();

    /**
     * Button codes compared against button(): 0 left, 1 right, 2 middle.
     */
    int LEFT = 0;
    int RIGHT = 1;
    int MIDDLE = 2;

    /** Ob Umschalt gedrückt war. */
    boolean shift();

    boolean control();

    boolean alt();

    /** Id des getroffenen Hotspots. */
    String hotspot();

    /** {@code true}, wenn der Chat geöffnet ist. */
    boolean chatOpen();

    /**
     * The boolean reports whether the text went into the chat.
     */
    boolean insertIntoChat(String text);

    void copyToClipboard(String text);
}
