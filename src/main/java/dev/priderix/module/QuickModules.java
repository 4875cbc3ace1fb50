/*
 * Keeps the ordered list of module ids offered for quick access in HeldixConfig.quickModules,
 * falling back to the ids in DEFAULTS while that field is null. list resolves those ids to
 * registered modules in stored order, and set rebuilds, edits and saves the stored list from that
 * resolved view. DEFAULTS also serves shortName as a table of short labels.
 */
package dev.priderix.module;

import dev.priderix.config.HeldixConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Die vom Nutzer für den Schnellzugriff gewählten Module. Standard: ein kleiner Satz Nützliches.
 */
public final class QuickModules {
    /** Sinnvolle Vorgabe, solange der Nutzer noch nichts ausgewählt hat. */
    private static final String[][] DEFAULTS = {
            {"togglesprint", "Dauersprint"},
            {"freelook", "Freelook"},
            {"crosshair", "Fadenkreuz"},
            {"waypoints", "Wegpunkte"},
            {"zoom", "Zoom"},
            {"fps", "FPS"},
            {"coordinates", "Koordinaten"},
            {"effects", "Effekte"}
    };

    public static final int MAX = 12;

    private QuickModules() {
    }

    private static List<String> ids() {
        List<String> chosen = HeldixConfig.get().quickModules;
        // Only null means nothing was chosen yet; an empty stored list is returned as is, so
        // removing every module leaves the quick bar empty rather than restoring the defaults.
        if (chosen != null) return chosen;
        List<String> ids = new ArrayList<>();
        for (String[] entry : DEFAULTS) ids.add(entry[0]);
        return ids;
    }

    /** Die ausgewählten Module, bei Platzmangel nur die vorderen. */
    public static List<Module> list(int max) {
        List<Module> list = new ArrayList<>();
        for (String id : ids()) {
            // Checked before the lookup, so at most max modules are returned and max 0 yields an
            // empty list; ids without a registered module are skipped and use no slot.
            if (list.size() >= max) break;
            for (Module module : ModuleManager.all()) {
                if (module.id().equals(id)) {
                    list.add(module);
                    break;
                }
            }
        }
        return list;
    }

    public static boolean contains(Module module) {
        return ids().contains(module.id());
    }

    public static void set(Module module, boolean on) {
        List<String> ids = new ArrayList<>();
        // Starting from list(MAX) instead of the raw ids drops unknown ids and any beyond MAX from
        // the saved config, and turns the defaults into an explicit selection.
        for (Module existing : list(MAX)) ids.add(existing.id());
        // Removing first means re-enabling a chosen module moves it to the end instead of adding
        // it twice.
        ids.remove(module.id());
        if (on) {
            // When full, the oldest entry makes room: with 12 chosen, adding another drops index
            // 0.
            if (ids.size() >= MAX) ids.removeFirst();
            ids.add(module.id());
        }
        HeldixConfig.get().quickModules = ids;
        HeldixConfig.save();
    }

    /** Kurzer Anzeigename; ohne hinterlegte Kurzform der volle Modulname. */
    public static String shortName(Module module) {
        for (String[] entry : DEFAULTS) {
            if (entry[0].equals(module.id())) return entry[1];
        }
        return module.name();
    }
}
