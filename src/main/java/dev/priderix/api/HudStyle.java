package dev.priderix.api;

/**
 * Der Stil eines HUD-Moduls.
 */
public interface HudStyle {

    /**
     * Style families; kind() tells which one applies.
     */
    enum Kind {HELDIX, MINIMAL, CLASSIC}

    enum Align {LEFT, CENTER, RIGHT}

    Kind kind();

    /** Akzentfarbe (ARGB). */
    int accent();

    int labelColor();

    int textColor();

    /** Hintergrund der Platte. */
    int background();

    float opacity();

    boolean border();

    int borderColor();

    boolean shadow();

    /** Eckenradius. */
    float radius();

    /** Innenabstand in HUD-Pixeln. */
    int padding();

    Align align();

    float scale();

    /**
     * Text size used for this module's text.
     */
    HudCanvas.TextStyle textStyle();
}
