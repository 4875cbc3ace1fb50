package dev.priderix.api;

/** Ein eigener Eintrag im Menü zu einem Spieler in der Nähe. */
public interface PlayerMenuEntry {
    /** Text des Eintrags für den Spieler. */
    String label(NearbyPlayer player);

    /** Icon des Eintrags. */
    default String icon(NearbyPlayer player) {
        // Default icon name; override to choose one per player.
        return "addons";
    }

    /** Wird beim Auswählen des Eintrags aufgerufen. */
    void select(NearbyPlayer player);

    /** Ob das Menü nach der Auswahl offen bleibt. */
    default boolean keepOpen() {
        // By default the menu closes after select.
        return false;
    }
}
