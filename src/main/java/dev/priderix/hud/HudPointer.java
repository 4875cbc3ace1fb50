/*
 * Carries one hover or click to an element. The inputs are fixed: local pointer position, hotspot
 * id, button and modifier keys. It also holds two mutable outputs, the tooltip and cursor the
 * element requests. HudInteraction creates a fresh instance per frame or click, calls the element,
 * then reads requestedTooltip and requestedCursor. Chat insertion and clipboard copying act on the
 * client immediately.
 */
package dev.priderix.hud;

import dev.priderix.api.HudClick;
import dev.priderix.api.HudHover;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;

/**
 * Der Mauszeiger über einem HUD-Element, für {@code onHover} und {@code onClick} der Module und
 * Addons. Koordinaten in den Pixeln des Elements (ohne Skalierung, bezogen auf seine linke obere
 * Ecke), wie seine Hotspots. Tooltip und Zeigerform, die das Element wünscht, wertet
 * {@link HudInteraction} nach dem Aufruf aus.
 */
public final class HudPointer implements HudHover, HudClick {

    private final float x;
    private final float y;
    private final String hotspot;
    /** API numbering ({@link HudClick#LEFT} …); -1 while only hovering. */
    private final int button;
    private final boolean shift;
    private final boolean control;
    private final boolean alt;
    private final boolean chatOpen;
    /**
     * Stays empty until the element calls tooltip.
     */
    private List<String> tooltip = List.of();
    /**
     * DEFAULT unless the element asks otherwise; HudInteraction also derives the outline colour
     * from it.
     */
    private Cursor cursor = Cursor.DEFAULT;

    HudPointer(float x, float y, String hotspot, int button, boolean shift, boolean control, boolean alt,
            boolean chatOpen) {
        this.x = x;
        this.y = y;
        // A null hotspot is stored as "", so hotspot() never returns null.
        this.hotspot = hotspot == null ? "" : hotspot;
        this.button = button;
        this.shift = shift;
        this.control = control;
        this.alt = alt;
        this.chatOpen = chatOpen;
    }

    @Override
    public float x() {
        return x;
    }

    @Override
    public float y() {
        return y;
    }

    /** Id of the hotspot under the pointer; never null, "" when there is none. */
    @Override
    public String hotspot() {
        return hotspot;
    }

    @Override
    public boolean chatOpen() {
        return chatOpen;
    }

    @Override
    public int button() {
        return button;
    }

    @Override
    public boolean shift() {
        return shift;
    }

    @Override
    public boolean control() {
        return control;
    }

    @Override
    public boolean alt() {
        return alt;
    }

    @Override
    public void tooltip(List<String> lines) {
        // Null lines are dropped and a null list gives an empty tooltip. Copying into an
        // unmodifiable list detaches it from the caller's list.
        List<String> kept = new ArrayList<>();
        if (lines != null) {
            for (String line : lines) if (line != null) kept.add(line);
        }
        // The last call wins, like a tooltip request per frame.
        tooltip = List.copyOf(kept);
    }

    @Override
    public void tooltip(String... lines) {
        // A null array is passed on as null, so it clears the tooltip just as an empty call does.
        tooltip(lines == null ? null : java.util.Arrays.asList(lines));
    }

    @Override
    public void cursor(Cursor cursor) {
        // Null resets the cursor to DEFAULT instead of storing null.
        this.cursor = cursor == null ? Cursor.DEFAULT : cursor;
    }

    /** Fügt den Text ins Chat-Eingabefeld ein; false, wenn der Chat nicht offen ist. */
    @Override
    public boolean insertIntoChat(String text) {
        // Checks the screen open at call time, not the chatOpen flag captured at construction.
        if (text == null || !(Minecraft.getInstance().gui.screen() instanceof ChatScreen chat)) return false;
        chat.insertText(text, false);
        return true;
    }

    @Override
    public void copyToClipboard(String text) {
        // Null text leaves the clipboard unchanged.
        if (text != null) Minecraft.getInstance().keyboardHandler.setClipboard(text);
    }

    /** Tooltip lines the element asked for, empty when none. */
    List<String> requestedTooltip() {
        return tooltip;
    }

    Cursor requestedCursor() {
        return cursor;
    }
}
