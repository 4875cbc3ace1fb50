/*
 * Resolves each HUD element's look from the global config and its own style.* options into an
 * immutable Resolved. It also draws panels, text and bars in that look. A draw wraps its work in
 * begin and end, which swap one static current style and restore the previous one, so the helpers
 * read the style without a parameter. Outside a draw, current resolves the global style afresh on
 * every call. Each option falls back on its own to the global value or the style's default, and
 * malformed option strings count as absent.
 */
package dev.priderix.hud;

import dev.priderix.api.HudCanvas;
import dev.priderix.api.HudStyle;
import dev.priderix.config.HeldixConfig;
import dev.priderix.module.HudModule;
import dev.priderix.ui.Draw;
import dev.priderix.ui.Ui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Die Stile der HUD-Elemente: Heldix (wie das Menü), Minimal (ohne Fläche) und Klassisch (wie
 * früher, mit Akzentstreifen). Global gelten Stil, Deckkraft, Akzentfarbe und Hintergrund aus
 * der Config; jedes Element kann sie mit eigenen {@code style.*}-Optionen überschreiben.
 *
 * <p>Während ein Element zeichnet, ist sein aufgelöster Stil {@link #current()}; die Helfer
 * {@link #panel}, {@link #text}, {@link #width} und {@link #bar} zeichnen in diesem Stil.
 */
public final class HudStyles {

    /** Names of the styles, indexed by {@code hudStyle} and by {@link HudStyle.Kind#ordinal()}. */
    public static final List<String> NAMES = List.of("Heldix", "Minimal", "Klassisch");
    /** Values of {@code style.align}; "auto" is stored as an absent key. */
    public static final List<String> ALIGNS = List.of("auto", "left", "center", "right");
    /** Every per-module style option. */
    public static final List<String> KEYS = List.of("style.align", "style.bg", "style.opacity",
            "style.accent", "style.text", "style.shadow", "style.border");

    /**
     * These indices match NAMES and Kind ordinal and are used for the int kind before it becomes a
     * Kind.
     */
    private static final int HELDIX = 0;
    private static final int MINIMAL = 1;
    private static final int CLASSIC = 2;
    /** Width of the accent stripe of the classic panel. */
    private static final int STRIPE = 2;

    /** Style of the element being drawn; null outside a draw. */
    private static Resolved current;

    private HudStyles() {
    }

    /** Ein vollständig aufgelöster Stil für ein Element. */
    public static final class Resolved implements HudStyle {
        /** Inner distances of the panel in unscaled HUD pixels. */
        public final int padLeft;
        /**
         * padRight also serves as padding(). Only CLASSIC has a different padLeft, because it also
         * holds the stripe.
         */
        public final int padRight;
        public final int padY;
        private final Kind kind;
        private final int accent;
        private final int labelColor;
        private final int textColor;
        private final int background;
        private final float opacity;
        private final boolean border;
        private final int borderColor;
        private final boolean shadow;
        private final float radius;
        private final int alignIndex;
        private final float scale;

        private Resolved(int kind, int accent, int textColor, boolean background, float opacity,
                boolean border, boolean shadow, int alignIndex, float scale) {
            // kind must be 0 to 2; resolve always passes the clamped kind().
            this.kind = Kind.values()[kind];
            this.accent = accent;
            this.textColor = textColor;
            this.opacity = opacity;
            this.border = border;
            this.shadow = shadow;
            this.alignIndex = alignIndex;
            this.scale = scale;
            // Example: opacity 0.5 gives round(127.5) = 128 as the alpha byte.
            int alpha = Math.round(Math.clamp(opacity, 0f, 1f) * 255);
            // 0 stands for "no panel", also when the opacity leaves nothing visible.
            int rgb = switch (kind) {
                case MINIMAL -> 0x000000;
                case CLASSIC -> 0x091526;
                default -> 0x0F1420;
            };
            // Alpha goes into the top byte above the style's fixed RGB. An opacity that rounds to
            // alpha 0, such as 0.001, also yields 0, the no-panel value.
            this.background = background && alpha > 0 ? alpha << 24 | rgb : 0;
            switch (kind) {
                case MINIMAL -> {
                    labelColor = accent;
                    borderColor = 0x33FFFFFF;
                    radius = 4f;
                    padLeft = 3;
                    padRight = 3;
                    padY = 2;
                }
                case CLASSIC -> {
                    labelColor = accent;
                    borderColor = 0x33FFFFFF;
                    radius = 1f;
                    // The accent stripe sits inside the left padding.
                    padLeft = STRIPE + 4;
                    padRight = 4;
                    padY = 3;
                }
                default -> {
                    // Labels a little lighter than the accent, so they stay readable on the
                    // dark panel.
                    labelColor = Draw.lerp(accent, 0xFFFFFFFF, 0.4f);
                    borderColor = Ui.LINE_STRONG;
                    radius = 5f;
                    padLeft = 4;
                    padRight = 4;
                    padY = 3;
                }
            }
        }

        @Override
        public Kind kind() {
            return kind;
        }

        @Override
        public int accent() {
            return accent;
        }

        @Override
        public int labelColor() {
            return labelColor;
        }

        @Override
        public int textColor() {
            return textColor;
        }

        /** Panel colour, or 0 when the element has no visible panel. */
        @Override
        public int background() {
            return background;
        }

        @Override
        public float opacity() {
            return opacity;
        }

        @Override
        public boolean border() {
            return border;
        }

        @Override
        public int borderColor() {
            return borderColor;
        }

        /** Whether text is drawn with a shadow. */
        @Override
        public boolean shadow() {
            return shadow;
        }

        @Override
        public float radius() {
            return radius;
        }

        @Override
        public int padding() {
            return padRight;
        }

        @Override
        public Align align() {
            // resolve keeps alignIndex within 0 to 2, so it can index Align.values() by ordinal.
            return Align.values()[alignIndex];
        }

        /** 0 left, 1 centre, 2 right: the explicit alignment, else the anchor's column. */
        public int alignIndex() {
            return alignIndex;
        }

        /** Size factor of the element: its own size times the global HUD size. */
        @Override
        public float scale() {
            return scale;
        }

        @Override
        public HudCanvas.TextStyle textStyle() {
            // Only CLASSIC uses the Minecraft font; the same split decides uiFont for the drawing
            // helpers.
            return kind == Kind.CLASSIC ? HudCanvas.TextStyle.MINECRAFT : HudCanvas.TextStyle.BODY;
        }

        private boolean uiFont() {
            return kind != Kind.CLASSIC;
        }
    }

    // ---- Auflösen ----------------------------------------------------------

    /** The global style index, clamped to the known styles. */
    public static int kind() {
        // Guards against an out-of-range stored value; for example, 5 reads as 2.
        return Math.clamp(HeldixConfig.get().hudStyle, 0, NAMES.size() - 1);
    }

    public static int defaultAccent(int kind) {
        return switch (kind) {
            case MINIMAL -> 0xFF93C5FD;
            case CLASSIC -> 0xFF38BDF8;
            default -> Ui.ACCENT;
        };
    }

    /**
     * Whether an element of this style has a panel unless it says otherwise. Minimal never has
     * one; the others follow the global "HUD-Hintergrund" switch.
     */
    public static boolean defaultBackground(int kind) {
        // Only the global switch is checked here; a module's style.bg still overrides it in
        // resolve.
        return kind != MINIMAL && HeldixConfig.get().hudBackground;
    }

    /** The global accent: the configured colour, or the style's own while none is set. */
    public static int globalAccent() {
        int accent = HeldixConfig.get().hudAccent;
        // A stored 0 counts as unset and gives the current style's default accent.
        return accent != 0 ? accent : defaultAccent(kind());
    }

    /** A colour as stored in the options, {@code #AARRGGBB}. */
    public static String colorValue(int argb) {
        // Eight uppercase hex digits, the form color parses back; for example, -1 gives
        // "#FFFFFFFF".
        return String.format("#%08X", argb);
    }

    /** Resolves the style of a module from its options and the global settings; null gives the global style. */
    public static Resolved resolve(HudModule module) {
        // Each value falls back separately, so a module can override only its accent and keep
        // everything else global.
        HeldixConfig.Data c = HeldixConfig.get();
        int kind = kind();
        int accent = color(value(module, "style.accent"), globalAccent());
        // The text colour defaults to Ui.TEXT for HELDIX and to opaque white for the other styles.
        int text = color(value(module, "style.text"), kind == HELDIX ? Ui.TEXT : 0xFFFFFFFF);
        boolean background = bool(value(module, "style.bg"), defaultBackground(kind));
        float opacity = Math.clamp(c.hudOpacity, 0f, 1f);
        String ownOpacity = value(module, "style.opacity");
        if (ownOpacity != null) {
            try {
                float parsed = Float.parseFloat(ownOpacity);
                // NaN is ignored and keeps the global value. "1.5" and "Infinity" both clamp to 1.
                if (!Float.isNaN(parsed)) opacity = Math.clamp(parsed, 0f, 1f);
            } catch (NumberFormatException ignored) {
                // A malformed value reads as the global opacity.
            }
        }
        // The border defaults on only for HELDIX, the shadow only for the other styles.
        boolean border = bool(value(module, "style.border"), kind == HELDIX);
        boolean shadow = bool(value(module, "style.shadow"), kind != HELDIX);
        // String.valueOf makes an absent option "null", which lands in default just like "auto" or
        // an unknown word.
        int align = switch (String.valueOf(value(module, "style.align"))) {
            case "left" -> 0;
            case "center" -> 1;
            case "right" -> 2;
            // Without an explicit alignment the anchor's column decides, like the element's
            // reference point in HudModule.
            default -> module == null ? 0 : module.anchor().column;
        };
        // A module's effectiveScale is taken as it is. The global fallback is clamped to 0.5–2.
        float scale = module != null ? module.effectiveScale()
                : Math.clamp(c.hudScale, 0.5f, 2.0f);
        return new Resolved(kind, accent, text, background, opacity, border, shadow, align, scale);
    }

    private static String value(HudModule module, String key) {
        return module == null ? null : module.styleValue(key);
    }

    private static int color(String value, int fallback) {
        // Parsed as a long because eight hex digits can exceed int range. The cast keeps the bits,
        // so "#FF102030" becomes a negative int with the same ARGB value.
        return value != null && value.matches("#[0-9A-Fa-f]{8}")
                ? (int) Long.parseLong(value.substring(1), 16) : fallback;
    }

    private static boolean bool(String value, boolean fallback) {
        // Only the exact lowercase words count; "TRUE" or "1" use the fallback.
        if ("true".equals(value)) return true;
        if ("false".equals(value)) return false;
        return fallback;
    }

    /** The style of the element being drawn, or the global style outside a draw. */
    public static Resolved current() {
        Resolved s = current;
        // Outside begin and end, each call resolves the global style again from the current
        // config.
        return s != null ? s : resolve(null);
    }

    /** Makes {@code style} current and returns the previous one for {@link #end}. */
    public static Resolved begin(Resolved style) {
        // Returns the previous style, so nested draws restore it with end in reverse order.
        Resolved previous = current;
        current = style;
        return previous;
    }

    public static void end(Resolved previous) {
        // Takes the value begin returned; restoring null ends drawing in any element's style.
        current = previous;
    }

    // ---- Zeichnen im aktuellen Stil -----------------------------------------

    /** Die Fläche hinter einem Element; ohne Hintergrund und Rahmen zeichnet sie nichts. */
    public static void panel(GuiGraphicsExtractor g, float x, float y, float w, float h) {
        // Zero or negative sizes draw nothing, not even the border.
        if (w <= 0 || h <= 0) return;
        Resolved s = current();
        if (s.background != 0) {
            if (s.kind == HudStyle.Kind.CLASSIC) {
                // CLASSIC snaps to whole pixels so the stripe meets the panel edge. Example: x
                // 10.4 and w 20.3 give ix 10 and iw round(30.7) - 10 = 21.
                int ix = Math.round(x);
                int iy = Math.round(y);
                int iw = Math.round(x + w) - ix;
                int ih = Math.round(y + h) - iy;
                Draw.rounded(g, ix, iy, iw, ih, s.background);
                // The stripe leaves one pixel free at top and bottom, and is skipped when the
                // panel is 2 pixels high or less.
                if (ih > 2) g.fill(ix, iy + 1, ix + STRIPE, iy + ih - 1, s.accent);
            } else {
                Ui.rect(g, x, y, w, h, s.radius, s.background);
            }
        }
        // The border doesn't depend on the background, so a panel can be just an outline.
        if (s.border) Ui.outline(g, x, y, w, h, s.radius, s.borderColor);
    }

    /** Width of a text in the current style; null or empty gives 0. */
    public static int width(String text, boolean label) {
        if (text == null || text.isEmpty()) return 0;
        // Measuring must choose the font the same way text does, or aligned layouts drift.
        if (current().uiFont()) return Ui.width(text, font(label));
        return Minecraft.getInstance().font.width(text);
    }

    public static int width(Component text, boolean label) {
        if (text == null) return 0;
        // The Component form styles the text in the UI face before measuring it with the client
        // font.
        if (current().uiFont()) return Minecraft.getInstance().font.width(Ui.styled(text, font(label)));
        return Minecraft.getInstance().font.width(text);
    }

    /** Draws a label (in the label face) or a value in the current style. */
    public static void text(GuiGraphicsExtractor g, String text, int x, int y, int color, boolean label) {
        if (text == null || text.isEmpty()) return;
        Resolved s = current();
        if (s.uiFont()) {
            // The shadow follows the resolved style on both font paths.
            g.text(Minecraft.getInstance().font, Ui.text(text, font(label)), x, y, color, s.shadow);
        } else {
            g.text(Minecraft.getInstance().font, text, x, y, color, s.shadow);
        }
    }

    public static void text(GuiGraphicsExtractor g, Component text, int x, int y, int color, boolean label) {
        if (text == null) return;
        Resolved s = current();
        Component shown = s.uiFont() ? Ui.styled(text, font(label)) : text;
        g.text(Minecraft.getInstance().font, shown, x, y, color, s.shadow);
    }

    private static Ui.Font font(boolean label) {
        return label ? Ui.Font.LABEL : Ui.Font.BODY;
    }

    /** Fortschrittsbalken: eine blasse Spur, davon {@code fill} (0–1) in der Farbe. */
    public static void bar(GuiGraphicsExtractor g, float x, float y, float w, float h, float fill, int color) {
        if (w <= 0 || h <= 0) return;
        // CLASSIC bars are square. The others use half the height as radius, which gives fully
        // rounded ends.
        float radius = current().kind == HudStyle.Kind.CLASSIC ? 0f : h / 2f;
        Ui.rect(g, x, y, w, h, radius, 0x33FFFFFF);
        float f = Math.clamp(fill, 0f, 1f);
        // Example: w 40 and fill 0.25 draw a 10-pixel fill over the track; fill 0 draws only the
        // track.
        if (f > 0) Ui.rect(g, x, y, w * f, h, radius, color);
    }
}
