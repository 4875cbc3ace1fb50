/*
 * Handles pointer input on the HUD while the interact screen is open, or while chat is open if
 * hudClickable is set. Each frame, render finds the topmost enabled element under the pointer and
 * builds a hover-only HudPointer in the element's local pixels. It lets the element ask for a
 * tooltip and cursor, then outlines the element or its hovered hotspots; if no element is hit, it
 * checks waypoint pins instead. Clicks follow the same hit order through clickAt, so an element
 * always takes precedence over a pin beneath it.
 */
package dev.priderix.hud;

import dev.priderix.PrideRix;
import dev.priderix.api.HudClick;
import dev.priderix.api.HudHover;
import dev.priderix.config.HeldixConfig;
import dev.priderix.module.HudModule;
import dev.priderix.module.ModuleManager;
import dev.priderix.module.impl.WaypointsModule;
import dev.priderix.screen.HeldixMenuScreen;
import dev.priderix.screen.HudInteractScreen;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;
import dev.priderix.waypoint.Waypoints;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/**
 * Das HUD mit der Maus bedienen: im Bedienmodus ({@link HudInteractScreen}) und, wenn „Im Chat
 * anklickbar“ an ist, bei offenem Chat. Unter dem Zeiger wird das Element oder sein Hotspot
 * hervorgehoben und sein Tooltip gezeigt; ein Klick geht an das Element. Wegpunkt-Nadeln im
 * Bild lassen sich ebenso anklicken.
 */
public final class HudInteraction {

    /** How often each action happened in this session, for the debug log. */
    private static final Map<String, Integer> ACTIONS = new ConcurrentHashMap<>();

    private HudInteraction() {
    }

    /** Ob das HUD gerade Zeigereingaben annimmt. */
    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        // Input is taken only while HUD elements are drawn. HudRenderer.modulesShown is false with
        // F1, in the editor, or when its hide options apply, so hidden elements can't be hovered
        // or clicked.
        if (mc == null || mc.player == null || !HudRenderer.modulesShown(mc)) return false;
        Screen screen = mc.gui.screen();
        if (screen instanceof HudInteractScreen) return true;
        // In chat, input is taken only when the config allows it.
        return screen instanceof ChatScreen && HeldixConfig.get().hudClickable;
    }

    /**
     * Pointer position in the module's own pixels (unscaled, relative to its top-left), as its
     * hotspots use them; null while the HUD takes no pointer input.
     */
    public static float[] local(HudModule module) {
        if (module == null || !active()) return null;
        double[] p = pointer(Minecraft.getInstance());
        float scale = scaleOf(module);
        // Example: pointer at GUI x 110, module x 100 and draw scale 2 give local x (110 - 100) /
        // 2 = 5, the unit hotspots use.
        return new float[] {(float) ((p[0] - module.x()) / scale), (float) ((p[1] - module.y()) / scale)};
    }

    /** Merkt eine Bedienung, etwa {@code "coordinates:chat"}; nur fürs Protokoll. */
    public static void action(String id) {
        // String.valueOf turns a null id into "null", since ConcurrentHashMap rejects null keys.
        // merge adds 1 atomically and returns the new count.
        int count = ACTIONS.merge(String.valueOf(id), 1, Integer::sum);
        PrideRix.LOGGER.debug("HUD-Aktion {} ({}×)", id, count);
    }

    /** Öffnet die Einstellungen des Moduls im Heldix-Menü; zurück geht es zum offenen Screen. */
    public static void openSettings(Minecraft mc, HudModule module) {
        // The current screen is passed as parent, so leaving the menu returns to the interact
        // screen or chat.
        mc.gui.setScreen(new HeldixMenuScreen(mc.gui.screen(), Shell.Page.MODULES, module));
    }

    // ---- Zeichnen ----------------------------------------------------------

    /** Hervorhebung und Tooltip unter dem Zeiger; nach dem Screen zeichnen, damit es obenauf liegt. */
    public static void render(GuiGraphicsExtractor g) {
        if (!active()) return;
        Minecraft mc = Minecraft.getInstance();
        double[] p = pointer(mc);
        List<String> tooltip = List.of();
        HudModule module = moduleAt(p[0], p[1]);
        if (module != null) {
            float scale = scaleOf(module);
            float lx = (float) ((p[0] - module.x()) / scale);
            float ly = (float) ((p[1] - module.y()) / scale);
            HudModule.Hotspot spot = module.hotspotAt(lx, ly);
            // A hover-only pointer: button -1 and no modifier keys. The hotspot id is "" when the
            // pointer is on the element but on none of its hotspots.
            HudPointer pointer = new HudPointer(lx, ly, spot == null ? "" : spot.id(), -1,
                    false, false, false, chatOpen(mc));
            // A failing onHover is only logged at debug level. The highlight and tooltip are still
            // drawn from whatever the pointer holds.
            try {
                module.onHover(mc, pointer);
            } catch (RuntimeException e) {
                PrideRix.LOGGER.debug("Tooltip von {} fehlgeschlagen", module.id(), e);
            }
            // The outline colour follows the cursor the element asked for, which is DEFAULT unless
            // onHover changed it.
            int color = highlight(pointer.requestedCursor());
            // Only a hit outside all hotspots outlines the whole element. A hovered hotspot whose
            // highlight() is false gets no outline at all.
            if (spot == null) {
                outline(g, module.x(), module.y(), module.width(), module.height(), color);
            } else if (spot.highlight()) {
                // Parts sharing the hovered id light up together, e.g. every equal key.
                for (HudModule.Hotspot h : module.hotspots()) {
                    // Hotspot coordinates are local, so each is multiplied by scale and offset by
                    // the module position. An empty id matches only the hovered hotspot itself.
                    if (h == spot || !spot.id().isEmpty() && spot.id().equals(h.id())) {
                        outline(g, module.x() + h.x() * scale, module.y() + h.y() * scale,
                                h.w() * scale, h.h() * scale, color);
                    }
                }
            }
            // The element's own tooltip wins; otherwise the hotspot's is used, otherwise none.
            tooltip = !pointer.requestedTooltip().isEmpty() ? pointer.requestedTooltip()
                    : spot != null ? spot.tooltip() : List.of();
        } else {
            // Pins are checked only where no element is hit.
            WaypointsModule.Marker marker = markerAt(p[0], p[1]);
            if (marker != null) {
                outline(g, marker.x0(), marker.y0(), marker.x1() - marker.x0(), marker.y1() - marker.y0(),
                        Ui.ACCENT);
                Waypoints.Waypoint w = marker.waypoint();
                // Three lines: the name, the coordinates with formatted distance, and a hint that
                // matches what clickAt does with or without open chat.
                tooltip = List.of(w.name,
                        w.coordinates() + " · " + WaypointsModule.formatDistance(marker.distance()),
                        chatOpen(mc) ? "Klick: in den Chat einfügen · Shift+Klick: kopieren"
                                : "Klick: Koordinaten kopieren");
            }
        }
        Ui.drawTooltipLines(g, tooltip, (int) p[0], (int) p[1], g.guiWidth(), g.guiHeight());
    }

    private static int highlight(HudHover.Cursor cursor) {
        // Cursors not named here fall back to ACCENT_TEXT.
        return switch (cursor) {
            case HAND -> Ui.ACCENT;
            case NOT_ALLOWED -> Ui.DANGER;
            case DEFAULT -> 0x80FFFFFF;
            default -> Ui.ACCENT_TEXT;
        };
    }

    private static void outline(GuiGraphicsExtractor g, float x, float y, float w, float h, int color) {
        // Grows the rectangle by one pixel on each side, so the outline sits around the area
        // rather than on its edge.
        Ui.outline(g, x - 1, y - 1, w + 2, h + 2, 3f, color);
    }

    // ---- Klicks -------------------------------------------------------------

    /** Ein Klick im Bedienmodus; true, wenn ein Element ihn genommen hat. */
    public static boolean click(MouseButtonEvent event) {
        if (!active()) return false;
        return clickAt(Minecraft.getInstance(), event);
    }

    /**
     * Ein Klick im Chat. Nur über einem Element oder einer Nadel wird er genommen; die
     * Befehlsvorschläge liegen darüber und bekommen ihn dort zuerst, wie sonst auch.
     */
    public static boolean chatClick(CommandSuggestions suggestions, MouseButtonEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Chat must also be the open screen, since active also accepts the interact screen.
        if (!active() || !(mc.gui.screen() instanceof ChatScreen)) return false;
        // Clicks elsewhere in chat return false and are left to the chat screen.
        if (moduleAt(event.x(), event.y()) == null && markerAt(event.x(), event.y()) == null) return false;
        // Suggestions drawn above the HUD get the click first; the element sees it only if they
        // don't consume it.
        if (suggestions != null && suggestions.mouseClicked(event)) return true;
        return clickAt(mc, event);
    }

    private static boolean clickAt(Minecraft mc, MouseButtonEvent event) {
        double px = event.x();
        double py = event.y();
        int button = apiButton(event.button());
        boolean used = false;
        HudModule module = moduleAt(px, py);
        if (module != null) {
            float scale = scaleOf(module);
            float lx = (float) ((px - module.x()) / scale);
            float ly = (float) ((py - module.y()) / scale);
            HudModule.Hotspot spot = module.hotspotAt(lx, ly);
            // The same local conversion as in render, now with the real button and modifier keys.
            HudPointer pointer = new HudPointer(lx, ly, spot == null ? "" : spot.id(), button,
                    event.hasShiftDown(), event.hasControlDown(), event.hasAltDown(), chatOpen(mc));
            try {
                // The element decides whether the click counts. An exception is logged and leaves
                // used false, so no sound plays.
                used = module.onClick(mc, pointer);
            } catch (RuntimeException e) {
                PrideRix.LOGGER.warn("Klick auf HUD-Element {} fehlgeschlagen", module.id(), e);
            }
        } else {
            WaypointsModule.Marker marker = markerAt(px, py);
            // Pins react only to the left button; other buttons fall through unused.
            if (marker != null && button == HudClick.LEFT) {
                used = true;
                Waypoints.Waypoint w = marker.waypoint();
                String text = w.x + " " + w.y + " " + w.z;
                // This pointer only serves to reach insertIntoChat and copyToClipboard. Shift
                // skips insertion. insertIntoChat is false without an open chat, so in the
                // interact screen a pin click always copies.
                HudPointer pointer = new HudPointer(0, 0, "", button, event.hasShiftDown(),
                        event.hasControlDown(), event.hasAltDown(), chatOpen(mc));
                // Like the coordinates element: into the chat when it is open, Shift copies.
                if (!event.hasShiftDown() && pointer.insertIntoChat(text)) {
                    action("waypoint:chat");
                } else {
                    pointer.copyToClipboard(text);
                    action("waypoint:copy");
                    // Only the copy path shows a notification; an insertion shows up in the chat
                    // field itself.
                    Notifications.show("waypoint", "Koordinaten kopiert", w.name + " · " + text, null);
                }
            }
        }
        // One UI click sound for any used click, whether on an element or a pin.
        if (used) mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        return used;
    }

    /** Raw buttons count 1 left, 2 middle, 3 right; the API counts 0 left, 1 right, 2 middle. */
    private static int apiButton(int raw) {
        return switch (raw) {
            case 1 -> HudClick.LEFT;
            case 2 -> HudClick.MIDDLE;
            case 3 -> HudClick.RIGHT;
            // Numbers outside 1 to 3 are only shifted down by one, so raw 4 becomes 3.
            default -> raw - 1;
        };
    }

    // ---- Treffer --------------------------------------------------------------

    /** Pointer position in GUI pixels. */
    private static double[] pointer(Minecraft mc) {
        // The GUI scale is at least 1, so there is no division by zero. A raw x of 640 at scale 2
        // gives GUI x 320.
        int scale = Math.max(1, mc.getWindow().getGuiScale());
        return new double[] {mc.mouseHandler.xpos() / scale, mc.mouseHandler.ypos() / scale};
    }

    private static float scaleOf(HudModule module) {
        float scale = module.drawScale();
        // A zero or negative draw scale reads as 1, so local coordinates never divide by zero or
        // flip sign.
        return scale > 0 ? scale : 1f;
    }

    private static boolean chatOpen(Minecraft mc) {
        return mc.gui.screen() instanceof ChatScreen;
    }

    /** The topmost enabled element under the point, by layer as drawn. */
    private static HudModule moduleAt(double x, double y) {
        List<HudModule> modules = ModuleManager.hudByLayer();
        // Walks backwards because later entries are drawn later and so lie on top.
        for (int i = modules.size() - 1; i >= 0; i--) {
            HudModule m = modules.get(i);
            // Bounds are half-open: a point at exactly x + width is outside, so two touching
            // elements never both match.
            if (m.isEnabled() && x >= m.x() && x < m.x() + m.width() && y >= m.y() && y < m.y() + m.height()) {
                return m;
            }
        }
        return null;
    }

    private static WaypointsModule.Marker markerAt(double x, double y) {
        WaypointsModule waypoints = ModuleManager.waypoints;
        // No pin can be hit while the waypoint module is missing or disabled.
        return waypoints == null || !waypoints.isEnabled() ? null : waypoints.markerAt(x, y);
    }
}
