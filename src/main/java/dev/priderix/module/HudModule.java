package dev.priderix.module;

import dev.priderix.config.HeldixConfig;
import dev.priderix.hud.HudAnchor;
import dev.priderix.hud.HudInteraction;
import dev.priderix.hud.HudPointer;
import dev.priderix.hud.HudStyles;
import dev.priderix.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A {@link Module} that renders an element on the HUD.
 *
 * <p>The element is drawn in {@link #draw}, which returns its size. The module
 * keeps track of that size and of its anchored position so the editor can
 * place it, and it can draw a preview that falls back to a placeholder when
 * drawing fails.
 */
public abstract class HudModule extends Module {

    /** Inner text padding inside the default module background. */
    protected static final int PADDING = 4;
    /** Width of the coloured accent bar, where a module has one. */
    protected static final int BAR = 2;
    /** Distance from the screen edges modules are placed at by default. */
    public static final int MARGIN = 4;
    /**
     * Bounds for the per-module size. scale() and setScale() clamp into them, and the size slider
     * in settings() uses the same range.
     */
    public static final double MIN_SCALE = 0.5;
    public static final double MAX_SCALE = 2.0;

    /** Set when a module converted its stored coordinates to an anchor. */
    private static boolean migrated;
    /** The module currently being drawn, if any. */
    private static HudModule drawing;
    /** Default position, used to place the module on its default anchor. */
    private final int defaultX;
    private final int defaultY;
    /** Current on-screen position, computed from the anchor. */
    private int lastX;
    private int lastY;

    /**
     * An interactive region of the module for the editor's mouse. Simple text
     * modules provide one hotspot for the whole element; modules like the
     * keystrokes or armor can report one per key/piece.
     */
    public record Hotspot(String id, float x, float y, float w, float h, List<String> tooltip,
            boolean highlight) {
        /**
         * Hotspots built without the flag are highlighted.
         */
        public Hotspot(String id, float x, float y, float w, float h, List<String> tooltip) {
            this(id, x, y, w, h, tooltip, true);
        }

        /**
         * The box is half-open, so a point on a shared edge matches only the right or lower
         * neighbour and never both.
         */
        public boolean contains(float px, float py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /**
     * Size of the last drawn frame in GUI pixels, scale included. Used to
     * place the module, and by the editor to hit-test it.
     */
    private int lastWidth = 40;
    private int lastHeight = 16;
    /** The scale the last frame was actually drawn at. */
    private float drawScale = 1f;
    /** No known anchor is stored; the coordinates are converted after the first draw. */
    private boolean needsMigration;
    /**
     * Set at the start of every extract and left as is afterwards. stable() reads it to leave
     * previews out of the width ratchet.
     */
    private boolean previewing;
    /** Hotspots of the last rendered frame; published after the frame is drawn. */
    private List<Hotspot> hotspots = List.of();
    /**
     * Non-null only while a frame is being drawn, so hotspots added outside draw are dropped.
     */
    private List<Hotspot> collecting;
    /** Width ratchet so content flipping between two lengths doesn't jitter. */
    private int stableWidth;
    /**
     * Zero means the width is not currently shrinking.
     */
    private long shrinkingSince;

    protected HudModule(String id, String name, String description, boolean defaultEnabled,
            int defaultX, int defaultY) {
        super(id, name, description, defaultEnabled, defaultX, defaultY);
        this.defaultX = defaultX;
        this.defaultY = defaultY;
        // The anchor is placed with the initial 40x16 size, because nothing has been drawn yet.
        // Untouched default coordinates go straight to the default corner.
        if (HudAnchor.byId(state.anchor) == null) {
            if (state.x == defaultX && state.y == defaultY) {
                applyDefaultPosition();
            } else {
                // Coordinates without a known slot need the first rendered size.
                needsMigration = true;
            }
        }
    }

    /** Current on-screen X position, top-left corner, in GUI pixels. */
    public int x() {
        return lastX;
    }

    /** Current on-screen Y position, top-left corner, in GUI pixels. */
    public int y() {
        return lastY;
    }

    /** Width of the element as it was last drawn, in GUI pixels. */
    public int width() {
        return lastWidth;
    }

    /** Height of the element as it was last drawn, in GUI pixels. */
    public int height() {
        return lastHeight;
    }

    /** The reference slot this module is attached to. */
    public HudAnchor anchor() {
        // Never null: an unknown id reads as TOP_LEFT, even while the coordinates still wait for
        // migration.
        HudAnchor a = HudAnchor.byId(state.anchor);
        return a != null ? a : HudAnchor.TOP_LEFT;
    }

    /** Stored signed offsets from {@link #anchor()} to the reference point. */
    public int anchorOffsetX() {
        return state.anchorX;
    }

    public int anchorOffsetY() {
        return state.anchorY;
    }

    /** Horizontal reference point: the style's alignment, else the anchor's column. */
    private int referenceColumn(HudAnchor a) {
        // An explicit alignment overrides the anchor's column. The column's fraction of the width
        // picks which point of the element stays fixed when its size changes.
        String align = styleValue("style.align");
        if ("left".equals(align)) return 0;
        if ("center".equals(align)) return 1;
        if ("right".equals(align)) return 2;
        return a.column;
    }

    /** The anchor fraction of the given column or row applied to a size, rounded. */
    private static int part(int columnOrRow, int size) {
        return Math.round(HudAnchor.fraction(columnOrRow) * size);
    }

    /** Logical Minecraft GUI width. */
    private static int screenWidth() {
        return Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    private static int screenHeight() {
        return Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    /**
     * Moves the module to an explicit position and attaches it to the nearest
     * slot with the matching offset.
     */
    public void setPosition(int x, int y) {
        setPosition(x, y, screenWidth(), screenHeight());
    }

    public void setPosition(int x, int y, int screenWidth, int screenHeight) {
        // The nearest slot is chosen with the last drawn size. Before the first frame, that size
        // is the 40x16 placeholder.
        HudAnchor a = HudAnchor.nearest(x, y, lastWidth, lastHeight, screenWidth, screenHeight);
        state.anchor = a.id;
        // Store the distance from the anchor so the position follows resolution/window changes.
        state.anchorX = x + part(referenceColumn(a), lastWidth) - a.screenX(screenWidth);
        state.anchorY = y + part(a.row, lastHeight) - a.screenY(screenHeight);
        // Raw coordinates are kept as well, for migration and for callers that read them.
        state.x = x;
        state.y = y;
        lastX = x;
        lastY = y;
        // From now on place() follows the anchor instead of the raw coordinates.
        needsMigration = false;
    }

    /** Computes the live top-left origin from the slot and edge distances. */
    private int[] placed(int screenWidth, int screenHeight) {
        HudAnchor a = anchor();
        int x = a.screenX(screenWidth) + state.anchorX - part(referenceColumn(a), lastWidth);
        int y = a.screenY(screenHeight) + state.anchorY - part(a.row, lastHeight);
        return new int[] {x, y};
    }

    /**
     * Same result as place() but without changing cached state. Math.clamp throws when min > max,
     * so the upper bound is kept at 0 or more. An element wider than the screen is pinned to 0.
     */
    public int[] positionFor(int screenWidth, int screenHeight) {
        int[] p = placed(screenWidth, screenHeight);
        return new int[] {Math.clamp(p[0], 0, Math.max(0, screenWidth - lastWidth)),
                Math.clamp(p[1], 0, Math.max(0, screenHeight - lastHeight))};
    }

    /** Updates the cached draw position from the current size and screen bounds. */
    private void place(int screenWidth, int screenHeight) {
        int x, y;
        // Until the first draw attaches an anchor, the raw stored coordinates are used.
        if (needsMigration) {
            x = state.x;
            y = state.y;
        } else {
            int[] p = placed(screenWidth, screenHeight);
            x = p[0];
            y = p[1];
        }
        lastX = Math.clamp(x, 0, Math.max(0, screenWidth - lastWidth));
        lastY = Math.clamp(y, 0, Math.max(0, screenHeight - lastHeight));
    }

    private void applyDefaultPosition() {
        // A default coordinate of 5000 or more selects the right column or bottom row. Anything
        // smaller selects the left column or top row.
        int column = defaultX >= 5000 ? 2 : 0;
        int row = defaultY >= 5000 ? 2 : 0;
        HudAnchor a = HudAnchor.of(column, row);
        state.anchor = a.id;
        int reference = referenceColumn(a);
        // Bottom/right defaults sit MARGIN away from the edge;
        // top/left defaults keep their direct coordinate.
        state.anchorX = column == 0
                ? defaultX + part(reference, lastWidth)
                : -MARGIN - (lastWidth - part(reference, lastWidth));
        state.anchorY = row == 0 ? defaultY : -MARGIN;
        needsMigration = false;
    }

    /** Resets to the module's default corner and edge distances. */
    public void resetPosition() {
        applyDefaultPosition();
        // The raw coordinates are rewritten so they match the reset anchor.
        int[] p = placed(screenWidth(), screenHeight());
        lastX = Math.clamp(p[0], 0, Math.max(0, screenWidth() - lastWidth));
        lastY = Math.clamp(p[1], 0, Math.max(0, screenHeight() - lastHeight));
        state.x = lastX;
        state.y = lastY;
    }

    /** Resets position, size, layer and style, keeping enabled/disabled unchanged. */
    public void resetLayout() {
        // Nothing is saved here. The position is recomputed with the width of the last frame,
        // which was drawn at the old scale.
        for (String key : HudStyles.KEYS) state.options.remove(key);
        state.options.remove("scale");
        state.options.remove("layer");
        resetPosition();
    }

    /** Returns and clears whether a module migrated its position since the last call. */
    public static boolean takeMigrated() {
        // The flag is read and cleared, and it is shared by all modules. One call consumes every
        // pending migration.
        boolean value = migrated;
        migrated = false;
        return value;
    }

    // --- scaling ------------------------------------------------------------
    // In crisp mode the draw scale is quantized to whole backing pixels per GUI
    // pixel, so bitmap glyphs land on the pixel grid and stay sharp.

    /** Per-module size, multiplied by the global HUD scale from the config. */
    public float scale() {
        // A missing or unparsable value gives 1.0. Hand-edited values are clamped into range.
        return (float) Math.clamp(option("scale", 1.0), MIN_SCALE, MAX_SCALE);
    }

    /** Stores the size choice on a 5% grid. */
    public void setScale(double scale) {
        // Example: 1.234 → 24.68 → 25 → 1.25. The slider in settings() writes through setOption
        // and does not pass through this snapping.
        double snapped = Math.round(Math.clamp(scale, MIN_SCALE, MAX_SCALE) * 20.0) / 20.0;
        state.options.put("scale", String.valueOf(snapped));
    }

    /** Combined per-module and global scale multiplier for the element's content. */
    public float effectiveScale() {
        // The global factor is clamped to 0.5–2, so the result stays within 0.25–4.
        return (float) Math.clamp(scale()
                * Math.clamp(HeldixConfig.get().hudScale, 0.5f, 2.0f), 0.25, 4.0);
    }

    /** Actual scale of the most recently drawn frame. */
    public float drawScale() {
        return drawScale;
    }

    public int layer() {
        // The cast truncates, so "2.7" gives 2. A missing or non-numeric value gives 0.
        return (int) option("layer", 0.0);
    }

    public void setLayer(int layer) {
        // Layer 0 is the default and is stored as an absent key, like after resetLayout().
        if (layer == 0) state.options.remove("layer");
        else state.options.put("layer", String.valueOf(layer));
    }

    /** A style option of this module, or null if unset. */
    public String styleValue(String key) {
        return state.options.get(key);
    }

    public void setStyleValue(String key, String value) {
        if (value == null) state.options.remove(key);
        else state.options.put(key, value);
    }

    public HeldixConfig.ModuleState snapshot() {
        return state.copy();
    }

    /**
     * state.restore() overwrites the enabled flag. The old flag is put back first so that
     * setEnabled() fires onEnable/onDisable and saves only on a real change.
     */
    public void restore(HeldixConfig.ModuleState snapshot) {
        boolean wasEnabled = isEnabled();
        boolean enable = snapshot.enabled;
        state.restore(snapshot);
        state.enabled = wasEnabled;
        setEnabled(enable);
        // A snapshot without a known anchor is placed from its raw coordinates on the next draw.
        needsMigration = HudAnchor.byId(state.anchor) == null;
        int[] p = placed(screenWidth(), screenHeight());
        if (!needsMigration) {
            lastX = Math.clamp(p[0], 0, Math.max(0, screenWidth() - lastWidth));
            lastY = Math.clamp(p[1], 0, Math.max(0, screenHeight() - lastHeight));
        }
    }

    /**
     * Returns a new mutable list, so subclasses can add to it.
     */
    public List<Setting> styleOptions() {
        return new ArrayList<>();
    }

    /** Draws the element exactly where it sits on the HUD. */
    public final void extract(GuiGraphicsExtractor g, Minecraft mc) {
        extract(g, mc, false);
    }

    /** Draws a preview; failed or empty drawing falls back to a placeholder. */
    public final void extractPreview(GuiGraphicsExtractor g, Minecraft mc) {
        extract(g, mc, true);
    }

    /** True while a preview is being drawn. */
    protected boolean isPreviewing() {
        return previewing;
    }

    /** True when the HUD editor takes pointer input and this is not a preview. */
    protected boolean interactive() {
        return !previewing && HudInteraction.active();
    }

    /** Hover in current-scale module pixels inside the editor. */
    protected boolean hovered(float x, float y, float w, float h) {
        if (!interactive()) return false;
        float[] local = HudInteraction.local(this);
        return local != null && local[0] >= x && local[0] < x + w
                && local[1] >= y && local[1] < y + h;
    }

    /**
     * Registers an interactive hotspot in current-scale coordinates, relative to
     * {@link #x()}/{@link #y()}. {@code id} identifies the shared component so
     * hovering one key/piece can highlight every equal part.
     */
    protected void hotspot(String id, float x, float y, float w, float h, List<String> tooltip) {
        if (collecting != null && w > 0 && h > 0) {
            collecting.add(new Hotspot(id == null ? "" : id, x, y, w, h,
                    tooltip == null ? List.of() : tooltip));
        }
    }

    /** Interactive regions of the last drawn frame (empty until first draw). */
    public List<Hotspot> hotspots() {
        return hotspots;
    }

    /** Topmost hotspot under a local point, or null. */
    public Hotspot hotspotAt(float x, float y) {
        for (int i = hotspots.size() - 1; i >= 0; i--) {
            if (hotspots.get(i).contains(x, y)) return hotspots.get(i);
        }
        return null;
    }

    /** Adds a hotspot; only takes effect while {@link #draw} runs. */
    public void addHotspot(Hotspot hotspot) {
        if (collecting != null) collecting.add(hotspot);
    }

    /**
     * Position is computed from the previous frame's size, so a size change moves the element one
     * frame later.
     */
    private void extract(GuiGraphicsExtractor g, Minecraft mc, boolean preview) {
        previewing = preview;
        int screenWidth = g.guiWidth();
        int screenHeight = g.guiHeight();
        place(screenWidth, screenHeight);
        // Resolve the style and size used for everything drawn by this element.
        HudStyles.Resolved style = HudStyles.resolve(this);
        // Crisp mode rounds the scale to whole backing pixels; otherwise the
        // fractional factor is used as is.
        int gui = Math.max(1, mc.getWindow().getGuiScale());
        float factor = style.scale();
        // Example: GUI scale 2, factor 1.3 → 3 backing pixels. Crisp mode then draws at 1.5;
        // otherwise it draws at 1.3.
        int pixels = Math.max(1, Math.round(gui * factor));
        float drawScale = HeldixConfig.get().hudCrisp
                ? (float) pixels / gui
                : factor;
        this.drawScale = drawScale;
        // The outer module and style are saved so that a nested extract restores them. The finally
        // block runs even when draw throws.
        HudModule outerModule = drawing;
        HudStyles.Resolved outer = HudStyles.begin(style);
        int previousScale = Ui.pushScale(pixels);
        drawing = this;
        collecting = new ArrayList<>();
        g.pose().pushMatrix();
        long size;
        try {
            g.pose().translate(lastX, lastY);
            // Uniform scale around the element's top-left.
            if (drawScale != 1.0f) {
                g.pose().scale(drawScale, drawScale);
            }
            size = drawSafely(g, mc, 0, 0, preview);
        } finally {
            g.pose().popMatrix();
            Ui.popScale(previousScale);
            HudStyles.end(outer);
            drawing = outerModule;
        }
        hotspots = collecting;
        collecting = null;
        // Record the scaled on-screen size so layout and hit-testing use the
        // element's true bounds. Ceil keeps the box covering the fractional
        // glyph/background pixels instead of clipping the last column/row.
        lastWidth = Math.max(1, (int) Math.ceil((int) (size >> 32) * drawScale));
        lastHeight = Math.max(1, (int) Math.ceil((int) size * drawScale));
        // Stored coordinates are clamped onto the screen, then anchored with the real size. The
        // static flag lets takeMigrated() report it.
        if (needsMigration) { // first draw: attach the stored coordinates to the nearest anchor
            setPosition(Math.clamp(state.x, 0, Math.max(0, screenWidth - lastWidth)),
                    Math.clamp(state.y, 0, Math.max(0, screenHeight - lastHeight)),
                    screenWidth, screenHeight);
            migrated = true;
        }
    }

    /** Previews never fail: errors or an empty size draw a placeholder instead. */
    private long drawSafely(GuiGraphicsExtractor g, Minecraft mc, int x, int y, boolean preview) {
        // Outside previews, exceptions from draw propagate to the caller.
        if (!preview) return draw(g, mc, x, y);
        long size;
        try {
            size = draw(g, mc, x, y);
        } catch (RuntimeException ignored) {
            size = 0;
        }
        // A zero or negative width or height counts as empty.
        if ((int) (size >> 32) <= 0 || (int) size <= 0)
            size = drawLabelValue(g, mc.font, x, y, name(), "Vorschau", 0xFF8095B5);
        return size;
    }

    /** Adds the per-module size option and a position reset. */
    @Override
    public List<Setting> settings() {
        List<Setting> settings = super.settings();
        settings.add(slider("scale", "Größe", "Wie groß das Element im HUD ist",
                MIN_SCALE, MAX_SCALE, 0.1, 1.0, Setting::percent));
        settings.add(new Setting.Action("Position", "Zurück an die Standardstelle", "Zurücksetzen",
                () -> {
                    // resetPosition() does not save by itself.
                    resetPosition();
                    HeldixConfig.save();
                }));
        return settings;
    }

    /** Draws the element with its top-left corner at the given position. */
    protected abstract long draw(GuiGraphicsExtractor g, Minecraft mc, int x, int y);

    /** Packs a width and height into the return value of {@link #draw}. */
    protected static long size(int width, int height) {
        // The height is masked so that a negative value does not sign-extend into the width bits.
        // The (int) casts on unpacking restore the signed halves.
        return ((long) width << 32) | (height & 0xFFFFFFFFL);
    }

    /** Called while the editor's pointer is over the element. */
    public void onHover(Minecraft mc, HudPointer pointer) {
    }

    /** Handles a click in the editor; returns true if consumed. */
    public boolean onClick(Minecraft mc, HudPointer pointer) {
        return false;
    }

    // --- style helpers for modules --------------------------------------------

    /** Background panel in the chosen style. */
    protected static void background(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        HudStyles.panel(g, x, y, width, height);
    }

    /**
     * Ratchet widths upward only: the element grows instantly if the value
     * grows, but shrinks to a new (smaller) width only after things have
     * stayed smaller for a whole second.
     */
    protected static int stable(int width) {
        // Works only during draw, through the static drawing field. Outside draw or in a preview,
        // the width is returned unchanged. One value is tracked per module, so two stable() calls
        // in one frame ratchet against each other. Example: 60, then 52 → stays 60 until smaller
        // widths have lasted over 1000 ms, and any frame at 60 or more restarts the wait.
        HudModule module = drawing;
        if (module == null || module.previewing) {
            return width;
        }
        long now = System.currentTimeMillis();
        if (width >= module.stableWidth) {
            module.stableWidth = width;
            module.shrinkingSince = 0;
        } else if (module.shrinkingSince == 0) {
            module.shrinkingSince = now;
        } else if (now - module.shrinkingSince > 1000) {
            module.stableWidth = width;
            module.shrinkingSince = 0;
        }
        return module.stableWidth;
    }

    /** Horizontal offset from the inner edges for the current text alignment. */
    protected static int alignOffset(int inner, int content) {
        int align = HudStyles.current().alignIndex();
        // Integer division rounds down. The offset turns negative when the content is wider than
        // the inner space.
        if (align == 1) return (inner - content) / 2;
        if (align == 2) return inner - content;
        return 0;
    }

    /** A background panel containing a single `label: value` line. */
    public static long drawLabelValue(GuiGraphicsExtractor g, Font font, int x, int y, String label,
            String value) {
        return drawLabelValue(g, font, x, y, label, value, HudStyles.current().textColor());
    }

    /** Single-line element with a custom value colour. */
    public static long drawLabelValue(GuiGraphicsExtractor g, Font font, int x, int y, String label,
            String value, int valueColor) {
        HudStyles.Resolved s = HudStyles.current();
        int labelWidth = HudStyles.width(label, true);
        // The gap is added only when there is a label.
        int gap = label == null || label.isEmpty() ? 0 : 4;
        int content = labelWidth + gap + HudStyles.width(value, false);
        int width = stable(s.padLeft + content + s.padRight);
        int height = s.padY * 2 + 8;
        background(g, x, y, width, height);
        int textX = x + s.padLeft + alignOffset(width - s.padLeft - s.padRight, content);
        int textY = y + s.padY;
        HudStyles.text(g, label, textX, textY, s.labelColor(), true);
        HudStyles.text(g, value, textX + labelWidth + gap, textY, valueColor, false);
        return size(width, height);
    }

    /** A background panel with several `label: value` lines underneath each other. */
    public static long drawLabelValues(GuiGraphicsExtractor g, Font font, int x, int y,
            String[][] rows) {
        HudStyles.Resolved s = HudStyles.current();
        int labelWidth = 0;
        int valueWidth = 0;
        // Each row needs at least two entries.
        for (String[] row : rows) {
            labelWidth = Math.max(labelWidth, HudStyles.width(row[0], true));
            valueWidth = Math.max(valueWidth, HudStyles.width(row[1], false));
        }
        int lineHeight = 11;
        int width = stable(s.padLeft + labelWidth + 6 + valueWidth + s.padRight);
        // The spacing after the last line is dropped. Example: 3 rows, padY 3 → 6 + 33 - 3 = 36.
        int height = s.padY * 2 + rows.length * lineHeight - 3;
        background(g, x, y, width, height);
        int textX = x + s.padLeft;
        int valueRight = x + width - s.padRight;
        int lineY = y + s.padY;
        int align = s.alignIndex();
        for (String[] row : rows) {
            HudStyles.text(g, row[0], textX, lineY, s.labelColor(), true);
            int w = HudStyles.width(row[1], false);
            // Right alignment puts the value against the right padding. Centre alignment centres
            // it in the space after the label column plus 6. Otherwise it starts right after that
            // column.
            int vx = align == 2 ? valueRight - w : align == 1 ? textX + labelWidth + 6
                    + (valueRight - textX - labelWidth - 6 - w) / 2 : textX + labelWidth + 6;
            HudStyles.text(g, row[1], vx, lineY, s.textColor(), false);
            lineY += lineHeight;
        }
        return size(width, height);
    }
}
