/*
 * Holds one addon's settings as a sorted string map backed by a JSON file. The constructor
 * resolves the file and loads it once. Getters read only memory and fall back to defaults. set
 * marks the map dirty only on a real change, and save writes every key through a temporary file
 * only when dirty. All public methods lock the instance, so getInt and getBoolean can call get
 * while already holding the lock.
 */
package dev.priderix.addon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.priderix.PrideRix;
import dev.priderix.api.AddonConfig;
import dev.priderix.loader.HeldixLoader;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

/**
 * Die Einstellungen eines Addons: Text-Werte unter Text-Schlüsseln, gespeichert als
 * {@code <configDir>/heldix-addons/<id>.json} neben dem Datenordner des Addons.
 *
 * <p>Gelesen wird beim Anlegen; {@link #set} ändert nur den Speicher, erst {@link #save} schreibt
 * die Datei. Eine kaputte Datei wird als {@code <id>.json.bak} zur Seite gelegt.</p>
 */
final class AddonConfigImpl implements AddonConfig {

    /**
     * Pretty printing and no HTML escaping keep the saved file easy to read and edit by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path file;
    /**
     * The TreeMap keeps keys sorted, so a saved file always lists them in the same order.
     */
    private final Map<String, String> values = new TreeMap<>();
    /**
     * Set by a real change in set and cleared only after a successful write. After a failed save
     * it stays true, so the next save tries again.
     */
    private boolean dirty;

    AddonConfigImpl(String addonId) {
        this.file = HeldixLoader.configDir().resolve(AddonManager.ADDON_DIR).resolve(addonId + ".json");
        load();
    }

    private void load() {
        // With no file the map stays empty and every getter returns its default.
        if (!Files.exists(file)) {
            return;
        }
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // For example, a top-level array lands in the catch below, so the map stays empty and
            // the file is backed up.
            if (!root.isJsonObject()) {
                throw new IllegalStateException("kein JSON-Objekt");
            }
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                // Numbers and booleans written by hand count as their text.
                if (value != null && value.isJsonPrimitive()) {
                    values.put(entry.getKey(), value.getAsString());
                }
            }
        } catch (Exception e) {
            PrideRix.LOGGER.warn("Addon-Einstellungen {} nicht lesbar, es gelten die Standardwerte", file, e);
            try {
                // An older backup is overwritten. The broken original stays in place until a save
                // replaces it.
                Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception copy) {
                PrideRix.LOGGER.warn("Kaputte Addon-Einstellungen nicht gesichert ({})", copy.toString());
            }
        }
    }

    @Override
    public synchronized String get(String key, String defaultValue) {
        String value = key != null ? values.get(key) : null;
        return value != null ? value : defaultValue;
    }

    @Override
    public synchronized int getInt(String key, int defaultValue) {
        String value = get(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            // " 42 " gives 42, while "4.2" or a value beyond the int range falls back to the
            // default.
            return Integer.parseInt(value.strip());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key, null);
        if (value == null) {
            return defaultValue;
        }
        // Anything but "true" or "false" (any case) keeps the default.
        return switch (value.strip().toLowerCase(java.util.Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            default -> defaultValue;
        };
    }

    /** {@code null} als Wert löscht den Schlüssel. */
    @Override
    public synchronized void set(String key, String value) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Schlüssel darf nicht leer sein");
        }
        // set("a","x") twice returns "x" the second time, which is equal, so dirty stays as it
        // was. Removing a key that doesn't exist returns null, also equal, so no change either.
        String old = value == null ? values.remove(key) : values.put(key, value);
        dirty |= !java.util.Objects.equals(old, value);
    }

    /** Schreibt die Datei, wenn sich seit dem letzten Speichern etwas geändert hat. */
    @Override
    public synchronized void save() {
        // Without a change save never touches the disk, even if the file has been deleted
        // meanwhile.
        if (!dirty) {
            return;
        }
        JsonObject root = new JsonObject();
        // Every value is written as a JSON string, so a hand-written number comes back quoted
        // after the first save.
        values.forEach(root::addProperty);
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            // Erst daneben schreiben, dann darüberschieben: ein Absturz hinterlässt keine halbe Datei.
            Files.writeString(temp, GSON.toJson(root), StandardCharsets.UTF_8);
            try {
                // Where the file system can't move atomically, a plain replacing move is used
                // instead.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            dirty = false;
        } catch (Exception e) {
            PrideRix.LOGGER.warn("Addon-Einstellungen {} nicht gespeichert", file, e);
        }
    }
}
