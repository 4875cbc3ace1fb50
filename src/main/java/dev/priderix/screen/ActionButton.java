/*
 * Draws and handles a clickable button in one of five looks, optionally with an icon, a hover
 * tooltip or an icon stacked above a small label. The constructor and the icon factory set both
 * the current and the base variant, the with- methods adjust them in chained calls, and setPrimary
 * switches between PRIMARY and that base. Each frame, extractContents eases a hover value, picks
 * fill, text and outline values from variant and hover, then lays out icon and text in one of
 * three arrangements. A press runs the stored action.
 */
package dev.priderix.screen;

import dev.priderix.ui.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * Taste mit Designsystem-Optik: mehrere Varianten, optional mit Icon, Tooltip oder gestapeltem
 * Label.
 */
public class ActionButton extends AbstractButton {

    /**
     * SECONDARY has no case of its own when drawing and is handled by the default branch.
     */
    public enum Variant { PRIMARY, SECONDARY, GHOST, DANGER, SOLID }

    private Variant variant;
    /**
     * Variant that setPrimary(false) restores; kept equal to variant by the constructor, icon and
     * withVariant, so a temporary PRIMARY highlight can be undone.
     */
    private Variant base;
    private final Runnable action;
    private String icon;
    private String tooltip;
    private boolean stacked;
    /**
     * Eased hover or focus amount between 0 and 1, advanced once per drawn frame and used to blend
     * colours; it starts at 0.
     */
    private float hover;

    public ActionButton(int x, int y, int w, int h, String label, boolean primary, Runnable action) {
        super(x, y, w, h, Component.literal(label));
        this.variant = primary ? Variant.PRIMARY : Variant.SECONDARY;
        this.base = this.variant;
        this.action = action;
    }

    /** Quadratischer Icon-Knopf mit Tooltip. */
    public static ActionButton icon(int x, int y, int size, String icon, String label, Runnable action) {
        // Built as SECONDARY, then switched to GHOST; the tooltip equals the label, which is what
        // extractContents checks to draw the icon alone and centred.
        ActionButton b = new ActionButton(x, y, size, size, label, false, action);
        b.icon = icon;
        b.tooltip = label;
        b.variant = Variant.GHOST;
        b.base = Variant.GHOST;
        return b;
    }

    /** Breite für einen Textknopf. */
    public static int widthFor(String label) {
        // Label width in the LABEL font plus 20 of padding; a label 40 wide gives 60.
        return Ui.width(label, Ui.Font.LABEL) + 20;
    }

    /** Breite für einen Textknopf mit Icon davor. */
    public static int widthFor(String label, String icon) {
        // Adds 14 for the icon; the plain layout reserves iconSize + 5, which is 15 at heights of
        // 18 or more and 14 below.
        return widthFor(label) + (icon != null ? 14 : 0);
    }

    public ActionButton withIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public ActionButton withVariant(Variant variant) {
        this.variant = variant;
        this.base = variant;
        return this;
    }

    /** Tooltip beim Überfahren mit der Maus. */
    public ActionButton withTooltip(String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    /** Kleines Icon über dem Label. */
    public ActionButton withStackedLabel() {
        this.stacked = true;
        return this;
    }

    public boolean stacked() {
        return stacked;
    }

    public void setPrimary(boolean primary) {
        // Turning primary off returns to the base variant rather than SECONDARY, so a GHOST or
        // DANGER button keeps its look afterwards.
        this.variant = primary ? Variant.PRIMARY : base;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        action.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Inactive buttons never count as hovered, so their hover value decays back to 0.
        boolean on = active && isHoveredOrFocused();
        // Moves hover 35 % of the remaining distance per frame: from 0 with the pointer on it, it
        // goes 0.35, 0.58, 0.73 and on toward 1.
        hover += ((on ? 1f : 0f) - hover) * 0.35f;
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // Radius is at most 7 and half the height for low buttons, so a 12-high button gets radius
        // 6 and fully round ends.
        float r = Math.min(7.0f, h / 2f);

        int fill;
        int fg;
        int stroke = 0;
        // Inactive buttons ignore the variant and use one fixed fill with faint text.
        if (!active) {
            fill = 184549375;
            fg = Ui.FAINT;
        } else {
            switch (variant) {
                case PRIMARY -> {
                    fill = Ui.lerp(Ui.ACCENT, Ui.ACCENT_HOVER, hover);
                    fg = -1;
                }
                case GHOST -> {
                    fill = Ui.withAlpha(Ui.SURFACE_HOVER, hover);
                    fg = Ui.lerp(Ui.MUTED, Ui.TEXT, hover);
                }
                case DANGER -> {
                    fill = Ui.lerp(620261745, 1090023793, hover);
                    fg = -219739;
                }
                case SOLID -> {
                    // Eigener, deckender Unterboden mit Kante, damit der Knopf auch freistehend lesbar bleibt.
                    fill = Ui.lerp(-653323232, -434494925, hover);
                    fg = Ui.lerp(-2761496, Ui.TEXT, hover);
                    stroke = Ui.LINE_STRONG;
                }
                default -> {
                    fill = Ui.lerp(Ui.SURFACE, Ui.SURFACE_HOVER, hover);
                    fg = Ui.lerp(-2761496, Ui.TEXT, hover);
                    stroke = Ui.LINE;
                }
            }
        }
        // Fill and outline are both scaled by the widget alpha; a zero stroke skips the outline,
        // which holds for PRIMARY, GHOST, DANGER and the inactive state.
        Ui.rect(g, x, y, w, h, r, Ui.withAlpha(fill, alpha));
        if (stroke != 0) Ui.outline(g, x, y, w, h, r, Ui.withAlpha(stroke, alpha));

        String title = getMessage().getString();
        // Icon-only mode needs an icon and a tooltip identical to the label, as icon() sets up; a
        // different tooltip from withTooltip brings back icon plus text.
        boolean iconOnly = icon != null && tooltip != null && tooltip.equals(title);
        int iconSize = h >= 18 ? 11 : 10;
        if (iconOnly) {
            Ui.icon(g, icon, x + (w - iconSize) / 2f, y + (h - iconSize) / 2f, iconSize, Ui.withAlpha(fg, alpha));
        } else if (stacked && icon != null && h >= 26) {
            String shown = Ui.ellipsize(title, w - 6, Ui.Font.SMALL);
            // Block is icon, a 3-pixel gap and an 8-pixel text line; h = 30 with iconSize 11 gives
            // block 22 and top = y + 4.
            int block = iconSize + 3 + 8;
            int top = y + (h - block) / 2;
            Ui.icon(g, icon, x + (w - iconSize) / 2f, top, iconSize, Ui.withAlpha(fg, alpha));
            Ui.text(g, shown, x + (w - Ui.width(shown, Ui.Font.SMALL)) / 2, top + iconSize + 3, Ui.withAlpha(fg, alpha), Ui.Font.SMALL);
        } else {
            // Removes 8 of padding and, with an icon, the icon plus a 5-pixel gap; w = 80, h = 20
            // with an icon leaves 80 - 8 - 16 = 56.
            int avail = w - 8 - (icon != null ? iconSize + 5 : 0);
            String shown = Ui.ellipsize(title, avail, Ui.Font.LABEL);
            int textWidth = Ui.width(shown, Ui.Font.LABEL);
            int content = textWidth + (icon != null ? iconSize + 5 : 0);
            // Centres icon and text as one block, so the text starts iconSize + 5 to the right of
            // the icon.
            int cx = x + (w - content) / 2;
            if (icon != null) {
                Ui.icon(g, icon, cx, y + (h - iconSize) / 2f, iconSize, Ui.withAlpha(fg, alpha));
                cx += iconSize + 5;
            }
            Ui.text(g, shown, cx, y + (h - 8) / 2, Ui.withAlpha(fg, alpha), Ui.Font.LABEL);
        }

        // The tooltip follows pointer hover only, not keyboard focus.
        if (tooltip != null && isHovered()) Ui.requestTooltip(tooltip, mouseX, mouseY);
        if (Ui.keyboardFocus(isFocused())) Ui.focusRing(g, x, y, w, h, r, alpha);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
