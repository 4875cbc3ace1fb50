/*
 * Keeps the client's settings as one mutable Data object, read from a JSON file in the loader's
 * config directory and written back as a whole. get() loads lazily, load() parses the file,
 * patches nulls through repair() and then swaps the whole object in, and save() writes whatever
 * get() returns through a temporary file. Callers change fields in place and then call save().
 * module() hands out state objects that live in Data.modules, so they stay shared until the next
 * load() replaces everything. A read failure falls back to defaults and keeps a backup copy; a
 * write failure is only logged.
 */
package dev.priderix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.priderix.PrideRix;
import dev.priderix.loader.HeldixLoader;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Die Einstellungen des Clients, als eine JSON-Datei im Config-Ordner des Loaders.
 *
 * <p>{@link #get()} liefert immer dieselben, veränderbaren {@link Data}; wer ein Feld ändert,
 * ruft danach {@link #save()}. Module holen ihren Zustand über {@link #module}.
 */
public final class HeldixConfig {

    /**
     * One shared instance, since Gson objects can be used from several threads; pretty printing
     * keeps the file readable for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Alle Einstellungen. Felder ohne Eintrag in der Datei behalten ihren Standardwert. */
    public static final class Data {
        // ---- Heldix-Dienst ----
        /**
         * Adresse des Heldix-Dienstes, etwa {@code https://dienst.example}. Leer heißt: in dieser
         * Installation nicht eingerichtet, alles, was den Dienst braucht, bleibt aus.
         */
        public String serviceUrl = "";

        // ---- Design ----
        public boolean customMenus = true;
        public boolean heldixBackground = true;
        public boolean customLoadingScreen = true;
        public boolean customDebugScreen = true;
        /** Set once the debug entry was switched into the F3 overlay; afterwards the player decides. */
        public boolean debugEntrySeeded;

        // ---- HUD ----
        /** Index into {@code HudStyles.NAMES}. */
        public int hudStyle;
        public float hudOpacity = 0.6f;
        public float hudScale = 1.0f;
        /** 0 means the style's own accent colour. */
        public int hudAccent;
        public boolean hudBackground = true;
        public boolean hudCrisp = true;
        public boolean hudHideDebug = true;
        public boolean hudHideChat;
        public boolean hudClickable = true;
        public boolean hudGrid;
        public boolean hudGuides = true;
        public boolean hudSnap = true;

        // ---- Module ----
        /** Null means the user never chose, so the default quick toggles apply. */
        public List<String> quickModules;
        public float zoomFactor = 4.0f;
        public boolean zoomSmooth = true;
        public boolean zoomCinematicCamera;
        /** Zustand je Modul-Id; nur über {@link HeldixConfig#module} erreichbar. */
        public Map<String, ModuleState> modules = new LinkedHashMap<>();

        // ---- Capes und Cosmetics ----
        /** Null or empty means no cape, {@code "datei:<name>"} a local file, else a cape id. */
        public String cape;
        public boolean capeAnimation = true;
        public boolean capeGlow = true;
        public boolean capeElytra = true;
        public boolean capeCloth = true;
        /** Slot → cosmetic id, the cached own selection; may be null. */
        public Map<String, String> cosmetics;
        public boolean cosmeticsOthers = true;
        public boolean cosmeticParticlesOthers = true;
        public boolean cosmeticHatOverHelmet = true;

        // ---- Grafik und Leistung ----
        /** Key of a shader preset; null means off. */
        public String shader;
        public float bloom;
        public float depthOfField;
        public float fog;
        public float ambientOcclusion;
        /** Backup of the options the FPS boost overwrote; null means the boost is off. */
        public Map<String, String> fpsBoost;
        public boolean backgroundFps = true;
        public int backgroundFpsLimit = 30;

        // ---- Zuletzt gespielt ----
        public String lastServerIp;
        public String lastServerName;
        /** Milliseconds since the epoch; 0 means never. */
        public long lastServerAt;

        // ---- Freunde und Dienst ----
        public boolean socialEnabled = true;
        public boolean socialVisible = true;
        public boolean socialPresence = true;
        public boolean socialShowServer = true;
        public boolean socialMessages = true;
        public boolean socialNotifications = true;
        public boolean socialCapes = true;
        public boolean badgeTabList = true;
        public boolean badgeNameTags = true;
        public boolean partyAutoFollow = true;
        public boolean nearbySuggestions = true;

        /**
         * Gson creates Data through this no-argument constructor, so the field initialisers run
         * and keys missing from the file keep their defaults instead of becoming zero, false or
         * null.
         */
        public Data() {
        }
    }

    /**
     * Der gespeicherte Zustand eines Moduls: an/aus, Position im HUD und die Optionen als Text.
     * Gleichheit nach Wert, denn der HUD-Editor vergleicht Schnappschüsse für sein Rückgängig.
     */
    public static final class ModuleState {
        public boolean enabled;
        /** Id of the HUD anchor, or null while the position is only known as raw coordinates. */
        public String anchor;
        /** Signed offset from the anchor to the element's reference point. */
        public int anchorX;
        public int anchorY;
        /** Raw top-left position, kept for migration. */
        public int x;
        public int y;
        /** Never null; values are strings ("true", numbers, "#AARRGGBB"). */
        public Map<String, String> options = new LinkedHashMap<>();

        /**
         * Gson uses this constructor as well, so options starts as an empty map unless the file
         * names it, or sets it to null, which repair() then replaces.
         */
        public ModuleState() {
        }

        /** A deep copy: the options map is copied too. */
        public ModuleState copy() {
            // Goes through restore so one method decides which fields are copied; a new field has
            // to be added to restore, equals and hashCode together.
            ModuleState copy = new ModuleState();
            copy.restore(this);
            return copy;
        }

        /** Takes over every field of {@code other}, including {@code enabled}. */
        public void restore(ModuleState other) {
            enabled = other.enabled;
            anchor = other.anchor;
            anchorX = other.anchorX;
            anchorY = other.anchorY;
            x = other.x;
            y = other.y;
            // The map instance stays, only its content is replaced. A copy first, so restoring
            // from itself keeps the content.
            Map<String, String> values = other.options == null
                    ? Map.of() : new LinkedHashMap<>(other.options);
            // Guards a null options field, such as one Gson wrote from an explicit null, so that
            // clear and putAll have a map to work on.
            if (options == null) options = new LinkedHashMap<>();
            options.clear();
            options.putAll(values);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ModuleState s)) return false;
            // Options are compared by their text, so a state with option "1" and one with "1.0"
            // count as different; Objects.equals treats two null anchors as equal.
            return enabled == s.enabled && anchorX == s.anchorX && anchorY == s.anchorY
                    && x == s.x && y == s.y && Objects.equals(anchor, s.anchor)
                    && Objects.equals(options, s.options);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields equals compares, so equal snapshots hash alike; the value
            // changes whenever any of these fields changes.
            return Objects.hash(enabled, anchor, anchorX, anchorY, x, y, options);
        }
    }

    /** Read without a lock on every frame; replaced as a whole by {@link #load()}. */
    private static volatile Data data;

    private HeldixConfig() {
    }

    private static Path file() {
        // Resolved on every call, so each load and save uses the config directory as HeldixLoader
        // reports it at that moment.
        return HeldixLoader.configDir().resolve("priderix.json");
    }

    /** Die Einstellungen; liest die Datei beim ersten Zugriff, auch wenn das vor {@link #load()} ist. */
    public static Data get() {
        // Fast path without a lock: the volatile read sees either null or a Data that load()
        // assigned only after repair() had finished.
        Data d = data;
        if (d != null) return d;
        // Same class lock as load(), save() and module(), so two first callers read the file only
        // once; the second finds data set and skips load().
        synchronized (HeldixConfig.class) {
            if (data == null) load();
            return data;
        }
    }

    /**
     * Liest die Datei neu. Fehlt sie, gelten die Standardwerte; ist sie kaputt, bleibt eine Kopie
     * als {@code priderix.json.bak} liegen, bevor das nächste Speichern sie ersetzt.
     */
    public static synchronized void load() {
        // Stays null for a missing file, for a failed read, and for an empty file, where Gson
        // returns null, so all three cases end with fresh defaults.
        Data loaded = null;
        Path file = file();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                loaded = GSON.fromJson(reader, Data.class);
            } catch (Exception e) {
                PrideRix.LOGGER.warn("Einstellungen konnten nicht gelesen werden, es gelten die Standardwerte", e);
                try {
                    // Copied rather than moved, so the broken file stays in place until the next
                    // save() overwrites it; REPLACE_EXISTING keeps only the latest broken version
                    // as backup.
                    Files.copy(file, file.resolveSibling("priderix.json.bak"), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception copy) {
                    PrideRix.LOGGER.warn("Kaputte Einstellungen nicht gesichert ({})", copy.toString());
                }
            }
        }
        // Assigned only after repair(), so no reader sees a half-patched object; references taken
        // earlier from get() or module() keep pointing at the old Data.
        data = repair(loaded == null ? new Data() : loaded);
    }

    /** Replaces nulls a hand-edited file can contain where the code expects a value. */
    private static Data repair(Data d) {
        // An explicit null in the file overrides the "" initialiser; restoring "" keeps the rule
        // that an empty address means no service is set up.
        if (d.serviceUrl == null) d.serviceUrl = "";
        if (d.modules == null) d.modules = new LinkedHashMap<>();
        // Null values are removed so the loop below, and any other code walking the modules, can
        // use every state without a null check.
        d.modules.values().removeIf(Objects::isNull);
        for (ModuleState state : d.modules.values()) {
            if (state.options == null) state.options = new LinkedHashMap<>();
            // Null option values are dropped because every stored option is expected as a string.
            state.options.values().removeIf(Objects::isNull);
        }
        return d;
    }

    /** Schreibt alle Einstellungen; Fehler werden nur gemeldet. */
    public static synchronized void save() {
        Path file = file();
        // The temporary name is fixed, so two writes at once would clash; the class lock on save()
        // keeps them apart within this process.
        Path temp = file.resolveSibling("priderix.json.tmp");
        try {
            // Does nothing when the directory already exists and makes the first save work on a
            // fresh install.
            Files.createDirectories(file.getParent());
            // Written next to the file first and then moved over it, so a crash mid-write never
            // leaves half a config behind.
            try (Writer writer = Files.newBufferedWriter(temp)) {
                // get() rather than the field, so a save before any load first reads the file and
                // writes its content back with defaults filled in, instead of writing plain
                // defaults.
                GSON.toJson(get(), writer);
            }
            try {
                // ATOMIC_MOVE replaces the file in one step where the file system allows it;
                // otherwise the plain move below still replaces it, just without that guarantee.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // Only logged; a leftover temporary file is truncated and rewritten by the next
            // save().
            PrideRix.LOGGER.warn("Einstellungen konnten nicht gespeichert werden", e);
        }
    }

    /**
     * Der gespeicherte Zustand des Moduls {@code id}. Ein neues Modul bekommt einen Eintrag mit den
     * Standardwerten und ohne Anker; das Objekt bleibt dasselbe, bis die Datei neu gelesen wird.
     */
    public static synchronized ModuleState module(String id, boolean defaultEnabled, int defaultX, int defaultY) {
        // The defaults only count when the id is new: module("fps", true, 2, 2) followed by
        // module("fps", false, 0, 0) returns the first state, still enabled at 2, 2. A new entry
        // stays in memory until save() writes it.
        return get().modules.computeIfAbsent(id, key -> {
            ModuleState state = new ModuleState();
            state.enabled = defaultEnabled;
            state.x = defaultX;
            state.y = defaultY;
            return state;
        });
    }
}
