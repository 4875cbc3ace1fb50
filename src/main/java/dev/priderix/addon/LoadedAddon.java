package dev.priderix.addon;

import dev.priderix.api.HeldixAddon;
import dev.priderix.api.HeldixApi;
import dev.priderix.loader.api.LoaderAddon;
import dev.priderix.ui.Ui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Ein Addon, wie es geladen wurde, samt Zustand und Ladefehler.
 */
public final class LoadedAddon {

    /** Ladezustand eines Addons. */
    public enum State {
        /** Geladen und in Betrieb. */
        ACTIVE,
        /** Laden fehlgeschlagen, der Fehler steht in {@link #error()}. */
        FAILED,
        /** Ausgeschaltet. */
        DISABLED
    }

    final Path file;
    /** Kann {@code null} sein. */
    AddonMetadata metadata;
    /** Startlage: fehlgeschlagen, bis das Laden gelingt. */
    State state = State.FAILED;
    String error;
    HeldixAddon instance;
    ClassLoader classLoader;
    /** Der Kleber zur Modulschicht; kann {@code null} sein. */
    LoaderAddon loaderAddon;
    AddonContext context;
    AddonScheduler scheduler;
    final List<dev.priderix.module.Module> modules = new ArrayList<>();
    int errorCount;

    LoadedAddon(Path file) {
        this.file = file;
    }

    public boolean isActive() {
        return state == State.ACTIVE;
    }

    public State state() {
        return state;
    }

    /** Der Ladefehler, falls es einen gab. */
    public String error() {
        return error;
    }

    public String fileName() {
        return file.getFileName().toString();
    }

    public Path file() {
        return file;
    }

    /** Anzeigename aus den Metadaten, sonst der Dateiname. */
    public String name() {
        return metadata != null ? metadata.displayName() : fileName();
    }

    public String version() {
        return metadata != null ? metadata.version : "?";
    }

    public String description() {
        return metadata != null ? metadata.description : "";
    }

    public List<String> authors() {
        // Also covers metadata that has no author list.
        return metadata != null && metadata.authors != null ? metadata.authors : List.of();
    }

    /** Ob die Datei zum Entfernen vorgemerkt ist. */
    public boolean pendingRemoval() {
        return AddonStore.pendingRemoval(fileName());
    }

    /** Die Addon-ID, {@code null} ohne Metadaten. */
    public String id() {
        return metadata != null ? metadata.id : null;
    }

    public int moduleCount() {
        return modules.size();
    }

    /** Wie oft das Addon mit einem Fehler aufgefallen ist. */
    public int errorCount() {
        return errorCount;
    }

    public HeldixApi api() {
        // The context serves as the API and is null while none is set.
        return context;
    }

    /** Ob das Addon laut Metadaten an Minecraft ran darf. */
    public boolean minecraftAccess() {
        return metadata != null && metadata.minecraftAccess();
    }

    /** Der Kleber zur Modulschicht; kann {@code null} sein. */
    public LoaderAddon loaderAddon() {
        return loaderAddon;
    }

    public ClassLoader classLoader() {
        return classLoader;
    }

    public HeldixAddon instance() {
        return instance;
    }

    /** Ob die Modulschicht das Addon geladen hat. */
    public boolean runsInMinecraft() {
        // True only if the loader glue exists and reports itself loaded.
        return loaderAddon != null && loaderAddon.loaded();
    }

    /** Wovor die Modulschicht warnt, leer ohne aktiven Kleber. */
    public List<String> loaderProblems() {
        // Problems are reported only while the glue is active.
        return loaderAddon != null && loaderAddon.active() ? loaderAddon.problems() : List.of();
    }

    /** Ob der Schalter für dieses Addon an steht. */
    public boolean switchedOn() {
        return AddonFiles.switchedOn(this);
    }

    /** Ob Schalter und aktueller Zustand auseinanderliegen. */
    public boolean restartNeeded() {
        // A failed addon counts as running here. With the switch on, FAILED needs no restart. With
        // the switch off, both ACTIVE and FAILED need one.
        return switchedOn() != (state != State.DISABLED);
    }

    /**
     * Mit welchem Symbol sich das Addon zeigt: das aus dem Store-Eintrag, sonst
     * das des ersten Moduls mit eigenem Symbol, sonst "addons".
     */
    public String icon() {
        // "addons" counts as having no icon of its own. A store icon must also be known to Ui,
        // while module icons are taken as they are.
        String id = id();
        if (id != null) {
            // Store entries are matched by addon id, so an addon without metadata goes straight to
            // its modules.
            for (AddonStore.Entry entry : AddonStore.entries()) {
                if (entry.id().equals(id) && Ui.hasIcon(entry.icon())
                        && !"addons".equals(entry.icon())) {
                    return entry.icon();
                }
            }
        }
        for (dev.priderix.module.Module module : modules) {
            String icon = module.icon();
            if (icon != null && !"addons".equals(icon)) {
                return icon;
            }
        }
        return "addons";
    }
}
