package dev.priderix.api;

/** Einstiegspunkt eines Addons. */
public interface HeldixAddon {
    /** Wird beim Aktivieren des Addons aufgerufen – hier Module, Befehle und Listener anmelden. */
    void onEnable(HeldixApi api);

    /** Optional: Wird beim Deaktivieren des Addons aufgerufen. */
    default void onDisable() {}
}
