/*
 * Draws the client HUD each frame as the loader's HUD render listener: waypoint pins first, then
 * enabled elements by layer, then notifications on top. modulesShown is shared with
 * HudInteraction, so elements are hit-tested only while they are drawn. A failure in one element
 * or in the pins is caught and logged once per id, and the rest of the frame still draws.
 */
package dev.priderix.hud;

import dev.priderix.PrideRix;
import dev.priderix.config.HeldixConfig;
import dev.priderix.module.HudModule;
import dev.priderix.module.ModuleManager;
import dev.priderix.module.impl.WaypointsModule;
import dev.priderix.screen.HudEditorScreen;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

/**
 * Zeichnet das HUD des Clients in jedem Bild: zuerst die Wegpunkt-Nadeln in der Welt, darüber
 * die eingeschalteten HUD-Elemente nach Ebene, zuletzt die Mitteilungen. Mit F1 bleibt alles
 * aus; die Elemente verschwinden außerdem im HUD-Editor (der zeichnet seine eigene Vorschau)
 * und, je nach Einstellung, bei offenem F3-Menü oder Chat.
 */
public final class HudRenderer {

    /** Elements whose draw failed already, so the log gets one warning each and not one per frame. */
    private static final Set<String> FAILED = new HashSet<>();

    private HudRenderer() {
    }

    /** Listener for the loader's HUD render event. */
    public static void extract(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // With the HUD hidden, nothing is drawn and the pin markers are cleared, so markerAt can't
        // find pins left from an earlier frame.
        if (mc.gui.hud.isHidden()) {
            if (ModuleManager.waypoints != null) ModuleManager.waypoints.clearMarkers();
            return;
        }
        pins(g, mc);
        if (modulesShown(mc)) modules(g, mc);
        // Notifications still draw when elements are hidden by the editor, chat or debug options.
        Notifications.extract(g);
    }

    /** Whether the HUD elements are drawn at the moment; HudInteraction hit-tests only then. */
    static boolean modulesShown(Minecraft mc) {
        if (mc.gui.hud.isHidden()) return false;
        Screen screen = mc.gui.screen();
        if (screen instanceof HudEditorScreen) return false;
        HeldixConfig.Data c = HeldixConfig.get();
        if (c.hudHideChat && screen instanceof ChatScreen) return false;
        return !(c.hudHideDebug && mc.gui.hud.getDebugOverlay().showDebugScreen());
    }

    private static void pins(GuiGraphicsExtractor g, Minecraft mc) {
        WaypointsModule waypoints = ModuleManager.waypoints;
        if (waypoints == null) return;
        try {
            waypoints.render(g, mc);
        } catch (RuntimeException e) {
            // Markers are cleared after a failed render, so half-built hit areas can't be clicked.
            waypoints.clearMarkers();
            warnOnce(waypoints.id(), e);
        }
    }

    private static void modules(GuiGraphicsExtractor g, Minecraft mc) {
        // hudByLayer order is the draw order, the same list moduleAt walks backwards for hits.
        for (HudModule module : ModuleManager.hudByLayer()) {
            if (!module.isEnabled()) continue;
            try {
                module.extract(g, mc);
            } catch (RuntimeException e) {
                // One broken element must not take the rest of the HUD with it.
                warnOnce(module.id(), e);
            }
        }
        // Elements that converted stored coordinates to an anchor on this frame are saved once.
        if (HudModule.takeMigrated()) HeldixConfig.save();
    }

    private static void warnOnce(String id, RuntimeException e) {
        // Set.add is false for a known id, and nothing here removes ids, so each element warns at
        // most once while the class is loaded.
        if (FAILED.add(id)) PrideRix.LOGGER.warn("HUD-Element {} konnte nicht gezeichnet werden", id, e);
    }
}
