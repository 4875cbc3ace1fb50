/*
 * Shared ARGB color constants for addon drawing; the class holds nothing but these fields.
 */
package dev.priderix.api;

/**
 * Heldix-Farbpalette als ARGB-Werte.
 */
public final class HeldixColors {
    /**
     * The private constructor blocks instantiation, so the colors are reached only through the
     * static fields.
     */
    private HeldixColors() {
    }

    public static final int ACCENT = 0xFF3B82F6;
    public static final int ACCENT_LIGHT = 0xFF93C5FD;
    public static final int CYAN = 0xFF22D3EE;
    public static final int TEXT = 0xFFEEF2F8;
    public static final int MUTED = 0xFF9BA6B8;
    public static final int FAINT = 0xFF667186;
    public static final int SUCCESS = 0xFF34D399;
    public static final int WARNING = 0xFFFBBF24;
    public static final int DANGER = 0xFFF87171;
    /**
     * Alpha bytes below 0xFF, as in BACKGROUND, PANEL and LINE, make these fills partly
     * transparent, unlike the opaque entries above.
     */
    public static final int BACKGROUND = 0x99091526;
    public static final int PANEL = 0xE60F1420;
    public static final int LINE = 0x22FFFFFF;
}
