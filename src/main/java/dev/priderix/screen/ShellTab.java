/*
 * Draws a rounded tab button from a Spec record whose badge and selected suppliers are read again
 * on every frame. widthFor and extractContents add up the same parts: the label's Ui.width, ICON +
 * 5 when an icon shows, and badgeWidth + 5 when a badge exists. That lets a layout sized with
 * widthFor match what gets drawn. A press runs the spec action only while the tab is not selected,
 * and the hover value eases toward its target each frame.
 */
package dev.priderix.screen;

import dev.priderix.ui.Ui;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** Pill tab that hugs its label, carries an optional icon and an optional badge. */
public class ShellTab extends AbstractButton {
    /**
     * Icon size in pixels, used for both layout and drawing; widthFor and extractContents each add
     * ICON + 5 (icon plus gap), so changing it keeps the two in step.
     */
    static final int ICON = 10;

    /**
     * A null badge supplier, or one that returns null, means no badge; selected and action are
     * called without null checks.
     */
    public record Spec(String id, String label, String icon, Supplier<String> badge, boolean alert,
                       BooleanSupplier selected, Runnable action) {}

    private final Spec spec;
    private final boolean showIcon;
    private float hover;

    public ShellTab(int x, int y, int width, int height, Spec spec, boolean showIcon) {
        super(x, y, width, height, Component.literal(spec.label()));
        this.spec = spec;
        // Forced false when the spec has no icon, so extractContents can pass spec.icon() without
        // checking it.
        this.showIcon = showIcon && spec.icon() != null;
    }

    /** Intrinsic width for the given label, icon flag and interior padding. */
    static int widthFor(Spec spec, boolean showIcon, int padding) {
        // Example: a label measuring 40 px with padding 9 gives 58, an icon makes it 73, and a
        // badge measuring 5 px adds max(13, 13) + 5 for 91.
        int w = Ui.width(spec.label(), Ui.Font.LABEL) + padding * 2;
        if (showIcon && spec.icon() != null) w += ICON + 5;
        // The badge supplier is read here and again when drawing; if its value changes between the
        // two calls, the drawn content can differ from this width.
        String badge = spec.badge() == null ? null : spec.badge().get();
        if (badge != null) w += badgeWidth(badge) + 5;
        return w;
    }

    private static int badgeWidth(String badge) {
        // Floors the badge at 13 px: text measuring 3 px gives max(13, 11) = 13, text measuring 20
        // px gives 28.
        return Math.max(13, Ui.width(badge, Ui.Font.SMALL) + 8);
    }

    /** Horizontal interior padding. */
    private int padding = 9;

    void setPadding(int padding) { this.padding = padding; }

    int padding() { return padding; }

    boolean showsIcon() { return showIcon; }

    public Spec spec() { return spec; }
    public String id() { return spec.id(); }
    public boolean selected() { return spec.selected().getAsBoolean(); }

    @Override
    public void onPress(InputWithModifiers input) {
        // Pressing the already selected tab does nothing, so its action is not run again.
        if (!selected()) spec.action().run();
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        soundManager.play(SimpleSoundInstance.forUI(
                SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        boolean on = selected();
        // Eases hover a fraction of the way toward 1 while hovered or focused and not selected,
        // otherwise toward 0: from 0 it goes 0.35, 0.5775, and so on.
        hover += ((isHoveredOrFocused() && !on ? 1.0F : 0.0F) - hover) * 0.35F;
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();

        // Skips the hover background once the eased value has almost faded out.
        if (hover > 0.01F)
            Ui.rect(g, x + 1, y + 1, w - 2, h - 2, (h - 2) / 2.0F,
                    Ui.withAlpha(0x18FFFFFF, hover * alpha));

        int color = on ? 0xFFEEF2F8 : Ui.lerp(0xFF9BA6B8, 0xFFEEF2F8, hover);
        String badge = spec.badge() == null ? null : spec.badge().get();
        int content = Ui.width(spec.label(), Ui.Font.LABEL)
                + (showIcon ? ICON + 5 : 0)
                + (badge != null ? badgeWidth(badge) + 5 : 0);
        // Centers the content sum inside the tab; when the content is wider than w, the negative
        // offset is clamped to a 4 px inset and the label is ellipsized below.
        int cx = x + Math.max(4, (w - content) / 2);
        int textY = y + (h - 8) / 2 - 1;

        if (showIcon) {
            Ui.icon(g, spec.icon(), cx, textY - 1, ICON, Ui.withAlpha(on ? 0xFF93C5FD : color, alpha));
            cx += ICON + 5;
        }
        // Label room runs up to the right edge, minus the badge width plus 9 (5 px gap and 4 px
        // inset) or just 4 without a badge; for example, w 80, cx x+10 and a 13 px badge leave 48
        // px.
        int room = x + w - cx - (badge != null ? badgeWidth(badge) + 9 : 4);
        String label = Ui.ellipsize(spec.label(), room, Ui.Font.LABEL);
        Ui.text(g, label, cx, textY, Ui.withAlpha(color, alpha), Ui.Font.LABEL);
        // Advances by the ellipsized label's drawn width, not the full label's, so the badge sits
        // right after the visible text.
        cx += Ui.width(label, Ui.Font.LABEL) + 5;

        if (badge != null) {
            int bw = badgeWidth(badge);
            // Alert wins over selected: alert fill, then selected fill, then the neutral fill.
            int fill = spec.alert() ? 0xFF3B82F6 : on ? 0x2B3B82F6 : 0x22FFFFFF;
            Ui.rect(g, cx, textY - 1, bw, 11.0F, 5.5F, Ui.withAlpha(fill, alpha));
            Ui.textCentered(g, badge, cx + bw / 2, textY + 1,
                    Ui.withAlpha(spec.alert() ? 0xFFFFFFFF : on ? 0xFF93C5FD : 0xFF9BA6B8, alpha),
                    Ui.Font.SMALL);
        }
        // Uses radius h / 2, consistent with the hover pill's radius of (h - 2) / 2.
        if (Ui.keyboardFocus(isFocused())) Ui.focusRing(g, x, y, w, h, h / 2.0F, alpha);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
