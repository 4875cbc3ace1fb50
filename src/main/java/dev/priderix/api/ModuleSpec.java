package dev.priderix.api;

/**
 * Beschreibung eines neuen Moduls.
 *
 * @param id               eindeutige ID, nur {@code a-z0-9_-}.
 * @param name             Anzeigename.
 * @param description      kurze Beschreibung.
 * @param enabledByDefault ob das Modul standardmäßig aktiviert ist.
 * @param defaultX         Standard-Position X.
 * @param defaultY         Standard-Position Y.
 * @param icon             Icon des Moduls, oder null.
 */
public record ModuleSpec(String id, String name, String description, boolean enabledByDefault,
                         int defaultX, int defaultY, String icon) {

    /**
     * Runs for every creation path, including at/disabledByDefault/withIcon copies; null, empty or
     * uppercase ids throw, e.g. "MyMod".
     */
    public ModuleSpec {
        if (id == null || !id.matches("[a-z0-9_-]+")) {
            throw new IllegalArgumentException("Modul-ID darf nur a-z, 0-9, _ und - enthalten: " + id);
        }
    }

    /** Konstruktor ohne Icon ({@link #icon} bleibt null). */
    public ModuleSpec(String id, String name, String description, boolean enabledByDefault,
                      int defaultX, int defaultY) {
        this(id, name, description, enabledByDefault, defaultX, defaultY, null);
    }

    /** Aktiviertes Modul an Position (4, 120) ohne Icon. */
    public static ModuleSpec of(String id, String name, String description) {
        // Defaults: enabled, at x=4, y=120, no icon.
        return new ModuleSpec(id, name, description, true, 4, 120);
    }

    /**
     * Records are immutable; these return modified copies and leave this spec unchanged.
     */
    public ModuleSpec at(int defaultX, int defaultY) {
        return new ModuleSpec(id, name, description, enabledByDefault, defaultX, defaultY, icon);
    }

    public ModuleSpec disabledByDefault() {
        return new ModuleSpec(id, name, description, false, defaultX, defaultY, icon);
    }

    public ModuleSpec withIcon(String icon) {
        return new ModuleSpec(id, name, description, enabledByDefault, defaultX, defaultY, icon);
    }
}
