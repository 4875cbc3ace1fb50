package dev.priderix.module;

import com.mojang.blaze3d.platform.InputConstants;

import dev.priderix.PrideRix;
import dev.priderix.hud.Notifications;
import dev.priderix.loader.api.KeyMappings;
import dev.priderix.module.impl.ArmorStatusModule;
import dev.priderix.module.impl.ChatModule;
import dev.priderix.module.impl.CoordinatesModule;
import dev.priderix.module.impl.CpsModule;
import dev.priderix.module.impl.CrosshairModule;
import dev.priderix.module.impl.EffectsModule;
import dev.priderix.module.impl.FpsModule;
import dev.priderix.module.impl.FreelookModule;
import dev.priderix.module.impl.KeystrokesModule;
import dev.priderix.module.impl.PingModule;
import dev.priderix.module.impl.ToggleSprintModule;
import dev.priderix.module.impl.WaypointsModule;
import dev.priderix.module.impl.ZoomModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Central registry of all features. Built-in modules are registered in
 * {@link #init()}, further ones through {@link #addModule(Module)}. Typed
 * references exist for the built-ins other features reference directly.
 */
public final class ModuleManager {

    /**
     * Both lists are in registration order. HUD_MODULES holds the HudModule subset.
     */
    private static final List<Module> MODULES = new ArrayList<>();
    private static final List<HudModule> HUD_MODULES = new ArrayList<>();

    public static ZoomModule zoom;
    public static EffectsModule effects;
    public static ToggleSprintModule toggleSprint;
    public static FreelookModule freelook;
    public static CrosshairModule crosshair;
    public static ChatModule chat;
    public static WaypointsModule waypoints;

    private static boolean toggleKeys;
    private static KeyMapping.Category keyCategory;

    private ModuleManager() {
    }

    /** Registers all built-in features. */
    public static void init() {
        register(new FpsModule());
        register(new CpsModule());
        register(new PingModule());
        register(new CoordinatesModule());
        register(new KeystrokesModule());
        // The typed references stay null until init() runs.
        zoom = register(new ZoomModule());
        register(new ArmorStatusModule());
        effects = register(new EffectsModule());
        toggleSprint = register(new ToggleSprintModule());
        freelook = register(new FreelookModule());
        crosshair = register(new CrosshairModule());
        chat = register(new ChatModule());
        waypoints = register(new WaypointsModule());
    }

    /** Registers an additional module, e.g. one provided by an addon. */
    public static void addModule(Module module) {
        register(module);
    }

    /** Removes a module from the registry again. */
    public static void removeModule(Module module) {
        // The module is removed from both lists, but its toggle key stays assigned to it.
        MODULES.remove(module);
        if (module instanceof HudModule hud) {
            HUD_MODULES.remove(hud);
        }
    }

    private static <T extends Module> T register(T module) {
        MODULES.add(module);
        if (module instanceof HudModule hudModule) {
            HUD_MODULES.add(hudModule);
        }
        // Once keys are enabled, later registrations get a toggle key immediately.
        if (toggleKeys) {
            createToggleKey(module);
        }
        return module;
    }

    /** Registers the toggle keybinds for all modules, and for modules registered later. */
    public static void createToggleKeys() {
        toggleKeys = true;
        for (Module module : MODULES) {
            createToggleKey(module);
        }
    }

    private static void createToggleKey(Module module) {
        // Idempotent: a module that already has a key is skipped.
        if (module.toggleKey() != null) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Keys are only created before the game options exist. Modules added after that have no
        // toggle key, and keys() lists none for them.
        if (minecraft != null && minecraft.options != null) return; // skip once the game options exist
        // The category is registered once, on first use.
        if (keyCategory == null) keyCategory = KeyMapping.Category.register(PrideRix.id("modules"));
        // Addon modules get a readable name instead of a translation key.
        String keyName = module.source() == null ? "key.priderix.module." + module.id()
                : (module.source() + " – " + module.name() + " an/aus").replace(':', ' ');
        module.setToggleKey(KeyMappings.register(new KeyMapping(keyName,
                InputConstants.Type.KEYBOARD, InputConstants.UNKNOWN.getValue(), keyCategory)));
    }

    /** Flips modules whose dedicated keybind was pressed - one toast each. */
    public static void handleToggleKeys() {
        for (Module module : MODULES) {
            KeyMapping key = module.toggleKey();
            if (key == null) continue;
            // Every queued press toggles once, so two presses in one tick toggle twice and show
            // two toasts.
            while (key.consumeClick()) {
                module.toggle();
                Notifications.show("module-key", module.name(),
                        module.isEnabled() ? "Eingeschaltet" : "Ausgeschaltet", null);
            }
        }
    }

    public static List<Module> all() {
        // Read-only views of the live lists, so later add or remove calls show through.
        return Collections.unmodifiableList(MODULES);
    }

    public static List<HudModule> hud() {
        return Collections.unmodifiableList(HUD_MODULES);
    }

    /** HUD modules ordered by their layer, lowest first. */
    public static List<HudModule> hudByLayer() {
        List<HudModule> sorted = new ArrayList<>(HUD_MODULES);
        // List.sort is stable, so equal layers keep their registration order.
        sorted.sort(Comparator.comparingInt(HudModule::layer));
        return sorted;
    }

    /** Ticks every registered module. */
    public static void tick(Minecraft minecraft) {
        // Disabled modules are ticked too; each module checks its own state.
        for (Module module : MODULES) {
            module.tick(minecraft);
        }
    }
}
