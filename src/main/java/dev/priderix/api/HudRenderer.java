package dev.priderix.api;

/**
 * Zeichnet ein HUD-Modul.
 */
@FunctionalInterface
public interface HudRenderer {
    /** Zeichnet das Modul auf das {@link HudCanvas}. */
    void render(HudCanvas canvas);

    /** Wird bei einem Klick auf das Modul aufgerufen. */
    default boolean onClick(HudClick click) {
        // By default clicks are ignored and false is returned; override to react.
        return false;
    }

    /** Wird aufgerufen, wenn der Mauszeiger über dem Modul liegt. */
    default void onHover(HudHover hover) {
    }
}
