/*
 * Adapts a module declared by an addon to the mod's module system. Its id is namespaced with the
 * addon id, it only reports enabled while the addon is active, and on/off changes go to the
 * registered listeners through AddonSettings. Addon code creates settings and keys with the add
 * methods, each of which returns a supplier or handle for reading them back. settings() appends
 * the addon's own settings after the inherited ones, while keys() puts addon keys before the
 * inherited ones.
 */
package dev.priderix.addon;

import dev.priderix.api.KeyHandle;
import dev.priderix.api.ModuleHandle;
import dev.priderix.api.ModuleSpec;
import dev.priderix.module.Setting;
import dev.priderix.ui.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Das anschaltbare Modul eines Addons: geht mit An und Aus, und wer eigene
 * Einstellungen braucht, legt sie mit {@code add*} selbst an.
 */
final class AddonToggleModule extends dev.priderix.module.Module implements ModuleHandle {

    private final LoadedAddon addon;
    /**
     * Callbacks from onToggle in registration order, handed to AddonSettings on every enable and
     * disable.
     */
    private final List<ToggleListener> listeners = new ArrayList<>();
    /**
     * Settings created through the add methods, in call order.
     */
    private final List<Setting> custom = new ArrayList<>();
    /**
     * The icon from the spec; it may be null.
     */
    private final String icon;

    AddonToggleModule(LoadedAddon addon, ModuleSpec spec) {
        // The id has the form addon id, colon, spec id. The addon must have metadata here, because
        // metadata.id is read directly.
        super(addon.metadata.id + ":" + spec.id(), spec.name(), spec.description(),
                spec.enabledByDefault(), 0, 0);
        this.addon = addon;
        this.icon = spec.icon();
    }

    /** Als Herkunft steht der Name des Addons. */
    @Override
    public String source() {
        return addon.name();
    }

    /** Das Symbol aus der Modulbeschreibung, falls es das gibt, sonst das geerbte. */
    @Override
    public String icon() {
        // A spec icon unknown to Ui falls back to the inherited icon.
        return icon != null && Ui.hasIcon(icon) ? icon : super.icon();
    }

    /** Aus, solange das Addon selbst nicht aktiv ist. */
    @Override
    public boolean isEnabled() {
        // A switched-on module still reports off while its addon is failed or disabled; this
        // method leaves the inherited state untouched.
        return addon.isActive() && super.isEnabled();
    }

    @Override
    public void onToggle(ToggleListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onEnable() {
        AddonSettings.notifyToggle(addon, name(), listeners, true);
    }

    @Override
    protected void onDisable() {
        AddonSettings.notifyToggle(addon, name(), listeners, false);
    }

    @Override
    public BooleanSupplier addToggle(String key, String label, String description, boolean defaultValue) {
        Setting.Toggle toggle = toggle(AddonSettings.key(key), label, AddonSettings.text(description), defaultValue);
        custom.add(toggle);
        return toggle.get();
    }

    @Override
    public IntSupplier addChoice(String key, String label, String description, List<String> options, int defaultIndex) {
        // Options are validated first and copied, so later changes to the caller's list do not
        // reach the setting. The returned supplier is clamped to the option count.
        AddonSettings.checkOptions(options);
        Setting.Choice choice = choice(AddonSettings.key(key), label, AddonSettings.text(description),
                List.copyOf(options), defaultIndex);
        custom.add(choice);
        return AddonSettings.clamped(choice, options.size());
    }

    @Override
    public void addAction(String id, String label, String description, Runnable action) {
        custom.add(AddonSettings.action(addon, name(), label, description, label, action));
    }

    @Override
    public DoubleSupplier addSlider(String key, String label, String description, double defaultValue, double min, double max, double step) {
        // A null format leaves the choice of display format to AddonSettings.format.
        return addSlider(key, label, description, defaultValue, min, max, step, null);
    }

    @Override
    public DoubleSupplier addSlider(String key, String label, String description, double defaultValue, double min,
                                    double max, double step, DoubleFunction<String> format) {
        // The range is checked before creation. The default is clamped into it, so a default of 15
        // with range 0 to 10 becomes 10.
        AddonSettings.checkRange(min, max, step);
        Setting.Slider slider = slider(AddonSettings.key(key), label, AddonSettings.text(description), min, max, step,
                Math.clamp(defaultValue, min, max), AddonSettings.format(addon, name(), label, step, format));
        custom.add(slider);
        return AddonSettings.snapped(slider);
    }

    @Override
    public IntSupplier addColor(String key, String label, String description, int defaultColor) {
        Setting.Color color = color(AddonSettings.key(key), label, AddonSettings.text(description), defaultColor);
        custom.add(color);
        return color.get();
    }

    @Override
    public Supplier<String> addText(String key, String label, String description, String defaultValue, int maxLength) {
        Setting.Text text = text(AddonSettings.key(key), label, AddonSettings.text(description),
                AddonSettings.text(defaultValue), AddonSettings.maxLength(maxLength));
        custom.add(text);
        return text.get();
    }

    @Override
    public BooleanSupplier addStyleToggle(String key, String label, boolean defaultValue) {
        // The style variants call the plain methods with an empty description.
        return addToggle(key, label, "", defaultValue);
    }

    @Override
    public IntSupplier addStyleChoice(String key, String label, List<String> options, int defaultIndex) {
        return addChoice(key, label, "", options, defaultIndex);
    }

    @Override
    public IntSupplier addStyleColor(String key, String label, int defaultColor) {
        return addColor(key, label, "", defaultColor);
    }

    /** Tasten des Addons, die vor den geerbten in {@link #keys()} stehen. */
    private final List<Setting> keys = new ArrayList<>();

    @Override
    public KeyHandle addKey(String key, String label, String description, int defaultKey, Runnable onPress) {
        // The key is created through AddonContext. A null or blank label falls back to the key id
        // in the displayed entry.
        AddonContext.AddonKey handle = AddonContext.createKey(addon, addon.name(), key, label, defaultKey, onPress);
        keys.add(new Setting.Key(label == null || label.isBlank() ? key : label, AddonSettings.text(description),
                handle.mapping()));
        return handle;
    }

    @Override
    public void showKey(KeyHandle key, String label, String description) {
        // Only keys created by AddonContext are accepted; any other handle throws
        // IllegalArgumentException.
        if (key instanceof AddonContext.AddonKey own) {
            keys.add(new Setting.Key(label == null || label.isBlank() ? own.mapping().getName() : label,
                    AddonSettings.text(description), own.mapping()));
            return;
        }
        throw new IllegalArgumentException("showKey braucht eine Taste aus api.registerKey");
    }

    @Override
    public List<Setting> keys() {
        // A new list is built on each call, with the addon keys first.
        List<Setting> all = new ArrayList<>(keys);
        all.addAll(super.keys());
        return all;
    }

    @Override
    public List<Setting> settings() {
        // The addon's own settings follow the inherited ones.
        List<Setting> settings = super.settings();
        settings.addAll(custom);
        return settings;
    }
}
