/*
 * Turns an addon-supplied HudRenderer into a HUD block whose id joins the addon id and the spec id
 * with a colon. Drawing, hover and click go to the renderer, and any Throwable it raises is
 * reported through AddonManager instead of propagating. The block counts as disabled while the
 * addon is inactive. The ModuleHandle registration methods build settings and key entries that
 * settings(), styleOptions() and keys() later merge with the inherited lists, and enable/disable
 * only fans out to listeners gathered by onToggle.
 */
package dev.priderix.addon;

import dev.priderix.api.HudRenderer;
import dev.priderix.api.KeyHandle;
import dev.priderix.api.ModuleHandle;
import dev.priderix.api.ModuleSpec;
import dev.priderix.hud.HudInteraction;
import dev.priderix.hud.HudPointer;
import dev.priderix.module.HudModule;
import dev.priderix.module.Setting;
import dev.priderix.ui.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Ein HUD-Modul, das ein Addon anlegt.
 *
 * <p>Zum Zeichnen bekommt das Addon eine {@link AddonCanvas}; Fehler des Addons werden gemeldet,
 * statt das HUD abzubrechen. Ist das Addon nicht aktiv, gilt der Block als ausgeschaltet.
 *
 * <p>Die Einstellungen des Addons werden mit {@code addon:…}-Keys angelegt und stehen vor den
 * eingebauten Einstellungen des HUD-Moduls; Gestaltungs-Einstellungen erscheinen zusätzlich unter
 * den Stil-Optionen.
 */
final class AddonHudModule extends HudModule implements ModuleHandle {

    /**
     * Owning addon: its isActive() gates isEnabled, hover and click, and it is passed along with
     * every error report, key and action so failures are attributed to it.
     */
    private final LoadedAddon addon;
    private final HudRenderer renderer;
    /**
     * Filled by onToggle and handed to AddonSettings.notifyToggle on each enable and disable.
     */
    private final List<ToggleListener> listeners = new ArrayList<>();
    /** Alle Einstellungen, die das Addon angelegt hat. */
    private final List<Setting> custom = new ArrayList<>();
    /** Die Gestaltungs-Einstellungen des Addons, eine Teilmenge von {@link #custom}. */
    private final List<Setting> style = new ArrayList<>();
    /**
     * Icon name from the spec; may be null, in which case icon() uses the inherited icon.
     */
    private final String icon;

    /**
     * The id combines both parts, e.g. addon id "clock" and spec id "time" give "clock:time". That
     * id is also the prefix for the interaction names built in onClick.
     */
    AddonHudModule(LoadedAddon addon, ModuleSpec spec, HudRenderer renderer) {
        super(addon.metadata.id + ":" + spec.id(), spec.name(), spec.description(),
            spec.enabledByDefault(), spec.defaultX(), spec.defaultY());
        this.addon = addon;
        this.renderer = renderer;
        this.icon = spec.icon();
    }

    @Override
    public String source() {
        return addon.name();
    }

    @Override
    public String icon() {
        // Falls back to the inherited icon when the spec gave none or Ui does not know the name.
        return icon != null && Ui.hasIcon(icon) ? icon : super.icon();
    }

    @Override
    public boolean isEnabled() {
        // Ein deaktiviertes Addon zeichnet nicht, auch wenn der Block selbst an ist.
        return addon.isActive() && super.isEnabled();
    }

    @Override
    protected long draw(GuiGraphicsExtractor g, Minecraft mc, int bx, int by) {
        // A fresh canvas per frame, anchored at the block origin and told whether this is a
        // preview; it gets this module so it can call canvasInteractive and canvasHovered.
        AddonCanvas canvas = new AddonCanvas(g, mc.font, bx, by, isPreviewing(), this);
        try {
            renderer.render(canvas);
        } catch (Throwable t) {
            // Ein kaputter Block darf das HUD nicht abreißen.
            AddonManager.reportError(addon, "HUD-Modul " + name(), t);
        } finally {
            // Runs in finally so the canvas is finished and measurable even when the renderer
            // threw partway through.
            canvas.finish();
        }
        // The reported size is at least 4 on each side, so an empty or failed render still leaves
        // a grabbable block, e.g. a canvas of 0×10 yields size(4, 10).
        return size(Math.max(canvas.width(), 4), Math.max(canvas.height(), 4));
    }

    /** Ob der Block gerade Eingaben annimmt – für das Canvas. */
    boolean canvasInteractive() {
        // Package-private bridge that lets AddonCanvas reach the inherited interactive() check.
        return interactive();
    }

    /** Ob der Mauszeiger über dem angegebenen Bereich liegt – für das Canvas. */
    boolean canvasHovered(float x, float y, float w, float h) {
        // Same bridge for the inherited hover test, with the area given in the canvas's own
        // coordinates as passed through.
        return hovered(x, y, w, h);
    }

    @Override
    public void onHover(Minecraft mc, HudPointer pointer) {
        // An inactive addon gets no hover callbacks, matching isEnabled.
        if (!addon.isActive()) {
            return;
        }
        try {
            renderer.onHover(pointer);
        } catch (Throwable t) {
            AddonManager.reportError(addon, "Tooltip von " + name(), t);
        }
    }

    @Override
    public boolean onClick(Minecraft mc, HudPointer pointer) {
        if (!addon.isActive()) {
            return false;
        }
        // A one-element array because the lambda cannot assign a local; it stays false unless the
        // renderer's onClick actually completes and returns true.
        boolean[] handled = {false};
        AddonManager.userAction(addon, "Klick auf " + name(), () -> handled[0] = renderer.onClick(pointer));
        if (handled[0]) {
            // Die Aktion wird je Hotspot gezählt, ohne Hotspot als "click".
            String hotspot = pointer.hotspot();
            // Only handled clicks are counted, e.g. block "clock:time" with hotspot "reset"
            // records "clock:time:reset", and with an empty hotspot records "clock:time:click".
            HudInteraction.action(id() + ":" + (hotspot.isEmpty() ? "click" : hotspot));
        }
        return handled[0];
    }

    // Die Stil-Optionen des HUD-Moduls, ergänzt um die Gestaltungs-Einstellungen des Addons.
    @Override
    public List<Setting> styleOptions() {
        // Built-in style options come first and the addon's style settings are appended after them
        // in registration order.
        List<Setting> list = super.styleOptions();
        list.addAll(style);
        return list;
    }

    // Gestaltung: landet sowohl bei den Einstellungen als auch bei den Stil-Optionen.
    @Override
    public BooleanSupplier addStyleToggle(String key, String label, boolean defaultValue) {
        // Style settings carry an empty description and are added to both lists, so they appear in
        // settings() and in styleOptions().
        Setting.Toggle setting = toggle(AddonSettings.key(key), label, "", defaultValue);
        custom.add(setting);
        style.add(setting);
        return setting.get();
    }

    @Override
    public IntSupplier addStyleChoice(String key, String label, List<String> options, int defaultIndex) {
        // Options are validated before their size is used for the default clamp and the copy.
        AddonSettings.checkOptions(options);
        // The default index is clamped into range, e.g. 5 with three options becomes 2, and the
        // options are copied so later changes to the caller's list have no effect.
        Setting.Choice setting = choice(AddonSettings.key(key), label, "", List.copyOf(options),
            Math.clamp(defaultIndex, 0, options.size() - 1));
        custom.add(setting);
        style.add(setting);
        // The returned supplier goes through AddonSettings.clamped with the option count.
        return AddonSettings.clamped(setting, options.size());
    }

    @Override
    public IntSupplier addStyleColor(String key, String label, int defaultColor) {
        Setting.Color setting = color(AddonSettings.key(key), label, "", defaultColor);
        custom.add(setting);
        style.add(setting);
        return setting.get();
    }

    // Tasten des Addons, die beim Block angezeigt werden.
    private final List<Setting> keys = new ArrayList<>();

    @Override
    public KeyHandle addKey(String key, String label, String description, int defaultKey, Runnable onPress) {
        // AddonContext creates the actual key binding; only its mapping is kept here, as a display
        // entry under the block.
        AddonContext.AddonKey handle = AddonContext.createKey(addon, addon.name(), key, label, defaultKey, onPress);
        // The displayed label falls back to the key id when the label is null or blank.
        keys.add(new Setting.Key(label != null && !label.isBlank() ? label : key,
            AddonSettings.text(description), handle.mapping()));
        return handle;
    }

    @Override
    public void showKey(KeyHandle key, String label, String description) {
        // Only handles produced by AddonContext carry a mapping; any other KeyHandle is rejected
        // with IllegalArgumentException.
        if (key instanceof AddonContext.AddonKey handle) {
            // Without a usable label the mapping's own name is shown.
            keys.add(new Setting.Key(label != null && !label.isBlank() ? label : handle.mapping().getName(),
                AddonSettings.text(description), handle.mapping()));
            return;
        }
        throw new IllegalArgumentException("showKey braucht eine Taste aus api.registerKey");
    }

    @Override
    public List<Setting> keys() {
        // A new list, so callers never touch the internal one; addon keys come before the
        // inherited keys.
        List<Setting> list = new ArrayList<>(keys);
        list.addAll(super.keys());
        return list;
    }

    // Ein- und Ausschalten: hier werden nur die Listener des Addons benachrichtigt.
    @Override
    public void onToggle(ToggleListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onEnable() {
        // Enabling only notifies the addon's listeners.
        AddonSettings.notifyToggle(addon, name(), listeners, true);
    }

    @Override
    protected void onDisable() {
        AddonSettings.notifyToggle(addon, name(), listeners, false);
    }

    @Override
    public BooleanSupplier addToggle(String key, String label, String description, boolean defaultValue) {
        Setting.Toggle setting = toggle(AddonSettings.key(key), label, AddonSettings.text(description), defaultValue);
        custom.add(setting);
        return setting.get();
    }

    @Override
    public IntSupplier addChoice(String key, String label, String description, List<String> options, int defaultIndex) {
        AddonSettings.checkOptions(options);
        Setting.Choice setting = choice(AddonSettings.key(key), label, AddonSettings.text(description),
            List.copyOf(options), defaultIndex);
        custom.add(setting);
        return AddonSettings.clamped(setting, options.size());
    }

    @Override
    public void addAction(String id, String label, String description, Runnable action) {
        // Actions go into custom only, not style.
        custom.add(AddonSettings.action(addon, name(), label, description, label, action));
    }

    @Override
    public DoubleSupplier addSlider(String key, String label, String description, double defaultValue, double min,
                                    double max, double step) {
        // Same as the full overload with no custom value formatter.
        return addSlider(key, label, description, defaultValue, min, max, step, null);
    }

    @Override
    public DoubleSupplier addSlider(String key, String label, String description, double defaultValue, double min,
                                    double max, double step, DoubleFunction<String> format) {
        // The range is checked before the default is clamped into it, e.g. a default of 150 with
        // min 0 and max 100 becomes 100.
        AddonSettings.checkRange(min, max, step);
        Setting.Slider setting = slider(AddonSettings.key(key), label, AddonSettings.text(description), min, max,
            step, Math.clamp(defaultValue, min, max),
            AddonSettings.format(addon, name(), label, step, format));
        custom.add(setting);
        // Callers receive the value through AddonSettings.snapped rather than the raw setting.
        return AddonSettings.snapped(setting);
    }

    @Override
    public IntSupplier addColor(String key, String label, String description, int defaultColor) {
        Setting.Color setting = color(AddonSettings.key(key), label, AddonSettings.text(description), defaultColor);
        custom.add(setting);
        return setting.get();
    }

    @Override
    public Supplier<String> addText(String key, String label, String description, String defaultValue, int maxLength) {
        // Description and default text pass through AddonSettings.text, and the length limit
        // through AddonSettings.maxLength, before the setting is built.
        Setting.Text setting = text(AddonSettings.key(key), label, AddonSettings.text(description),
            AddonSettings.text(defaultValue), AddonSettings.maxLength(maxLength));
        custom.add(setting);
        return setting.get();
    }

    /** Die Einstellungen des Addons, gefolgt von denen des HUD-Moduls. */
    @Override
    public List<Setting> settings() {
        // Addon settings are inserted at index 0, so they precede the built-in ones while keeping
        // their own registration order.
        List<Setting> list = super.settings();
        list.addAll(0, custom);
        return list;
    }
}
