package dev.priderix.module;

import dev.priderix.config.HeldixConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleFunction;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Base class for every feature of the client.
 *
 * <p>A module is both a mini-config (see {@link #state}) and a piece of
 * behaviour: the manager calls {@link #tick(Minecraft)} every client tick.
 *
 * <p>Built-in modules are registered in {@link ModuleManager#init()}. Typed
 * helpers expose persisted options as {@link Setting} objects for the GUI;
 * subclasses override {@link #settings()} to list them.
 */
public abstract class Module {

    private final String id;
    private final String name;
    private final String description;

    /** Persisted state entry - enabled flag plus the typed option values. */
    protected final HeldixConfig.ModuleState state;

    /** Dedicated keybind for enable/disable, {@code null} for modules without one. */
    private KeyMapping toggleKey;

    /**
     * The state entry is fetched by id from the config, with the given defaults.
     */
    protected Module(String id, String name, String description, boolean defaultEnabled,
                     int defaultX, int defaultY) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.state = HeldixConfig.module(id, defaultEnabled, defaultX, defaultY);
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String description() {
        return description;
    }

    /**
     * Id of the addon that provides this module, or {@code null} for the
     * built-in ones.
     */
    public String source() {
        return null;
    }

    /** Icon key for the editor's module list. */
    public String icon() {
        // Unknown ids fall back to "addons" for addon modules and to "cube" otherwise.
        return switch (id) {
            case "fps" -> "fps";
            case "cps" -> "mouse";
            case "ping" -> "signal";
            case "coordinates" -> "compass";
            case "keystrokes" -> "keyboard";
            case "zoom" -> "zoom";
            case "armor" -> "shield";
            case "effects" -> "potion";
            case "togglesprint" -> "sprint";
            case "freelook" -> "eye";
            case "crosshair" -> "crosshair";
            case "chat" -> "chat";
            case "waypoints" -> "pin";
            default -> source() != null ? "addons" : "cube";
        };
    }

    public boolean isEnabled() {
        return state.enabled;
    }

    public void setEnabled(boolean enabled) {
        // An unchanged value is a no-op: no callback runs and nothing is saved.
        if (state.enabled == enabled) {
            return;
        }
        state.enabled = enabled;
        // The flag is set before the callback, so onEnable already sees isEnabled() true. The save
        // happens after the callback.
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
        HeldixConfig.save();
    }

    public void toggle() {
        setEnabled(!isEnabled());
    }

    protected void onEnable() {
    }

    protected void onDisable() {
    }

    /** Called every client tick, whether the module is enabled or not. */
    public void tick(Minecraft minecraft) {
    }

    // --- per-module keybinds --------------------------------------------------

    public KeyMapping toggleKey() {
        return toggleKey;
    }

    /** Keybind creation is handled by {@link ModuleManager#createToggleKeys()}. */
    void setToggleKey(KeyMapping toggleKey) {
        this.toggleKey = toggleKey;
    }

    // --- settings -------------------------------------------------------------

    /** Keybinds section - the dedicated toggle key, empty for modules without one. */
    public List<Setting> keys() {
        List<Setting> keys = new ArrayList<>();
        if (toggleKey != null) {
            keys.add(new Setting.Key("Ein/Aus",
                    "Schaltet „" + name + "“ im Spiel an und aus", toggleKey));
        }
        return keys;
    }

    /** Interactive settings this module exposes; empty by default. */
    public List<Setting> settings() {
        return new ArrayList<>();
    }

    // --- typed convenience settings -------------------------------------------

    protected boolean option(String key, boolean fallback) {
        String value = state.options.get(key);
        // Any stored text other than "true" (case-insensitive) reads as false, not as the
        // fallback.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    protected double option(String key, double fallback) {
        try {
            String value = state.options.get(key);
            return value == null ? fallback : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            // A malformed number reads as the fallback.
            return fallback;
        }
    }

    protected void setOption(String key, Object value) {
        // Every write saves the whole config.
        state.options.put(key, String.valueOf(value));
        HeldixConfig.save();
    }

    protected Setting.Toggle toggle(String key, String label, String description, boolean fallback) {
        return new Setting.Toggle(label, description, () -> option(key, fallback),
                value -> setOption(key, value));
    }

    protected Setting.Slider slider(String key, String label, String description,
                                    double min, double max, double step, double fallback,
                                    DoubleFunction<String> format) {
        return new Setting.Slider(label, description, min, max, step, () -> option(key, fallback),
                value -> setOption(key, value), format);
    }

    protected Setting.Choice choice(String key, String label, String description,
                                    List<String> options, int fallback) {
        return new Setting.Choice(label, description, options,
                () -> (int) option(key, fallback), value -> setOption(key, value));
    }

    protected Setting.Color color(String key, String label, String description, int fallback) {
        return new Setting.Color(label, description, fallback,
                () -> {
                    String value = state.options.get(key);
                    // Only "#" plus 8 hex digits is accepted, for example "#FF8095B5". Long
                    // parsing is used because values above 7FFFFFFF overflow int, and the cast
                    // keeps the low 32 bits.
                    return value != null && value.matches("#[0-9A-Fa-f]{8}")
                            ? (int) Long.parseLong(value.substring(1), 16) : fallback;
                },
                value -> setOption(key, String.format("#%08X", value)));
    }

    protected Setting.Text text(String key, String label, String description, String fallback,
                                int maxLength) {
        return new Setting.Text(label, description, maxLength,
                () -> {
                    String value = state.options.get(key);
                    return value == null ? fallback : value;
                },
                value -> setOption(key, value.length() > maxLength
                        ? value.substring(0, maxLength) : value));
    }
}
