/*
 * Draws a launcher button in one of two styles. Each frame extractContents takes one Content
 * snapshot from the supplier and passes it to hero or tile, so every part of that frame reads the
 * same state. A press calls the supplier again and runs the action only if that fresh snapshot is
 * ready. Hover only eases up while the snapshot is ready, so an unready card shows no hover
 * change. The centered flag is set through the chainable centered() after construction and is read
 * only by the tile layout.
 */
package dev.priderix.screen;

import dev.priderix.ui.Ui;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A launcher card with two layouts: HERO, a filled accent card with a leading
 * avatar, and TILE, an icon chip with label and detail. Both render from a live
 * content snapshot and only act when that snapshot is ready.
 */
public class StartCard extends AbstractButton {

    public enum Style { HERO, TILE }

    /** Reactive display state for a card; the hero can also carry an avatar image. */
    public record Content(String title, String detail, boolean ready, String icon, Identifier image) {
        /**
         * The shorter constructors leave icon and image null; a null image makes hero draw the
         * circle avatar, and a null icon falls back to the card's own icon.
         */
        public Content(String title, String detail, boolean ready) { this(title, detail, ready, null, null); }
        public Content(String title, String detail, boolean ready, String icon) { this(title, detail, ready, icon, null); }
    }

    private final Style style;
    private final String label;
    private final String icon;
    private final int accent;
    private final Supplier<Content> content;
    private final Runnable action;
    /**
     * Defaults to false; only tile() reads it.
     */
    private boolean centered;
    private float hover;

    /** Centered tiles center their icon and label stack when tall enough. */
    public StartCard centered(boolean centered) {
        // Returns this so it can be chained onto the constructor call.
        this.centered = centered;
        return this;
    }

    public boolean isCentered() { return centered; }

    /** Intrinsic width of an inline card for the given label. */
    public static int inlineWidth(String label) {
        // Fixed parts of 18, 18 and 8 plus the label's width: a label measuring 60 px gives 104.
        return 18 + 18 + Ui.width(label, Ui.Font.LABEL) + 8;
    }

    public StartCard(int x, int y, int width, int height, Style style, String label, String icon,
                     int accent, Supplier<Content> content, Runnable action) {
        super(x, y, width, height, Component.literal(label));
        this.style = style;
        this.label = label;
        this.icon = icon;
        this.accent = accent;
        this.content = content;
        this.action = action;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        // Reads a fresh snapshot at press time rather than the one last drawn.
        if (content.get().ready()) action.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Content now = content.get();
        // Hover targets 1 only when hovered or focused and the content is ready.
        boolean hovered = isHoveredOrFocused() && now.ready();
        // From 0 the eased value goes 0.3, 0.51, 0.657 over successive frames.
        hover += ((hovered ? 1.0F : 0.0F) - hover) * 0.3F;
        if (style == Style.HERO) hero(g, now); else tile(g, now);
    }

    private void hero(GuiGraphicsExtractor g, Content now) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        // Filled accent card with a faint highlight line along the top.
        Ui.shadow(g, x, y, w, h, 0.35F * alpha);
        // The fill blends from the accent toward the fixed color as hover rises.
        Ui.rect(g, x, y, w, h, 10, Ui.withAlpha(Ui.lerp(accent, 0xFF5A97F8, hover), alpha));
        Ui.hline(g, x + 10, x + w - 10, y + 0.5F, Ui.withAlpha(0x40FFFFFF, alpha));

        // Leading avatar: the content image with a small play disc, or a
        // translucent circle holding an icon.
        int circle = h - 16;
        if (now.image() != null) {
            // Samples the whole 64×64 texture region and scales it into the circle-sized square at
            // an 8 px inset.
            g.blit(RenderPipelines.GUI_TEXTURED, now.image(), x + 8, y + 8, 0.0F, 0.0F, circle, circle, 64, 64, 64, 64,
                    Ui.withAlpha(0xFFFFFFFF, alpha));
            Ui.outline(g, x + 8, y + 8, circle, circle, 4, Ui.withAlpha(0x66FFFFFF, alpha));
            // A small play disc tucked at the image's bottom-right corner.
            float r = Math.max(6, circle / 4.0F);
            float cx = x + 8 + circle - r + 2, cy = y + 8 + circle - r + 2;
            Ui.circle(g, cx, cy, r, Ui.withAlpha(0xFFFFFFFF, alpha));
            Ui.icon(g, "play", cx - r * 0.55F + 0.5F, cy - r * 0.55F, r * 1.1F, Ui.withAlpha(accent, alpha));
        } else {
            // Centers the fallback disc vertically on the card, with diameter circle.
            Ui.circle(g, x + 8 + circle / 2.0F, y + h / 2.0F, circle / 2.0F, Ui.withAlpha(0x33FFFFFF, alpha));
            int iconSize = Math.max(10, circle / 2);
            // At least one of the content icon and the card icon must be non-null here, since
            // shown.equals is called on the result.
            String shown = now.icon() != null ? now.icon() : icon;
            // The "play" icon is nudged 1 px to the right.
            Ui.icon(g, shown, x + 8 + (circle - iconSize) / 2.0F + (shown.equals("play") ? 1 : 0),
                    y + (h - iconSize) / 2.0F, iconSize, Ui.withAlpha(0xFFFFFFFF, alpha));
        }

        // Text starts 10 px after the avatar; 24 px are kept free at the right for the chevron,
        // which is drawn at x + w - 20. Example: w 200, h 48 gives textX x+50 and textW 126.
        int textX = x + 8 + circle + 10;
        int textW = w - (textX - x) - 24;
        boolean tall = h >= 40;
        // Centers a 32 px block (uppercase label, title, detail) when h ≥ 40, or a 22 px block
        // (title, detail) otherwise; h 48 puts the label at y+8, the title at y+18 and the detail
        // at y+30.
        int top = y + (h - (tall ? 32 : 22)) / 2;
        if (tall) {
            Ui.text(g, label.toUpperCase(Locale.ROOT), textX, top, Ui.withAlpha(0xCCFFFFFF, alpha), Ui.Font.SMALL);
            top += 10;
        }
        Ui.text(g, Ui.ellipsize(now.title(), textW, Ui.Font.LABEL), textX, top, Ui.withAlpha(0xFFFFFFFF, alpha), Ui.Font.LABEL);
        Ui.text(g, Ui.ellipsize(now.detail(), textW, Ui.Font.SMALL), textX, top + 12, Ui.withAlpha(0xD9FFFFFF, alpha), Ui.Font.SMALL);
        if (now.ready()) {
            // Shown only when ready, and it slides up to 2 px right as hover reaches 1.
            Ui.icon(g, "chevron-right", x + w - 20 + hover * 2.0F, y + (h - 10) / 2.0F, 10, Ui.withAlpha(0xFFFFFFFF, alpha));
        }
    }

    private void tile(GuiGraphicsExtractor g, Content now) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        Ui.rect(g, x, y, w, h, 10, Ui.withAlpha(Ui.lerp(0xD90F1420, 0xE6161D2C, hover), alpha));
        Ui.outline(g, x, y, w, h, 10, Ui.withAlpha(Ui.lerp(0x2AFFFFFF, Ui.withAlpha(accent, 0.7F), hover), alpha));

        // Tall tiles carry a larger icon chip; short ones stay compact.
        int box = h >= 56 ? 22 : 18;
        // The larger chip gets the larger icon, so both switch at the same 56 px height.
        int iconSize = box >= 22 ? 12 : 10;
        // Tall centered tiles center their icon and label stack; others keep
        // them left-aligned.
        boolean vertical = h >= (centered ? 48 : 56);
        int bx = vertical && centered ? x + (w - box) / 2 : x + 10;
        int by = vertical ? y + (centered && h < 56 ? 7 : 10) : y + (h - box) / 2;
        // Keeps the accent's RGB and replaces its alpha with 0x33.
        Ui.rect(g, bx, by, box, box, 6, Ui.withAlpha((accent & 0xFFFFFF) | 0x33000000, alpha));
        // Tints the icon with white mixed 25% toward the accent.
        Ui.icon(g, icon, bx + (box - iconSize) / 2.0F, by + (box - iconSize) / 2.0F,
                iconSize, Ui.withAlpha(Ui.lerp(0xFFFFFFFF, accent, 0.25F), alpha));

        if (vertical && centered) {
            int textW = w - 8;
            // The label sits 21 px above the bottom below 56 px and 27 px above it otherwise; h 50
            // puts the label at y+29 and the detail at y+40.
            int labelY = y + h - (h < 56 ? 21 : 27);
            String name = Ui.ellipsize(label, textW, Ui.Font.LABEL);
            String detail = Ui.ellipsize(now.detail(), textW, Ui.Font.SMALL);
            // Each line is centered by its own ellipsized width, so a shortened label stays
            // centered.
            Ui.text(g, name, x + (w - Ui.width(name, Ui.Font.LABEL)) / 2, labelY,
                    Ui.withAlpha(0xFFEEF2F8, alpha), Ui.Font.LABEL);
            Ui.text(g, detail, x + (w - Ui.width(detail, Ui.Font.SMALL)) / 2, labelY + 11,
                    Ui.withAlpha(0xFF9BA6B8, alpha), Ui.Font.SMALL);
        } else {
            // Stacked tiles put text under the chip at x+10; side-by-side tiles put it 8 px after
            // the chip.
            int textX = vertical ? x + 10 : bx + box + 8;
            int textW = w - (textX - x) - 8;
            // In the side-by-side case the label starts 10 px above the middle and the detail 12
            // px below that, so the pair straddles the center line.
            int labelY = vertical ? y + h - 27 : y + h / 2 - 10;
            Ui.text(g, Ui.ellipsize(label, textW, Ui.Font.LABEL), textX, labelY,
                    Ui.withAlpha(0xFFEEF2F8, alpha), Ui.Font.LABEL);
            Ui.text(g, Ui.ellipsize(now.detail(), textW, Ui.Font.SMALL), textX, labelY + 12,
                    Ui.withAlpha(0xFF9BA6B8, alpha), Ui.Font.SMALL);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
