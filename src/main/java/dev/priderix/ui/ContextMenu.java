/*
 * Keeps a stack of open menu levels, where index 0 is the root and each later level is the submenu
 * of a row in the level before it. open builds and places the root, and hovering, clicking or
 * pressing right on a Submenu row trims deeper levels before pushing a new one. Mouse handlers
 * find the deepest level under the pointer, while keyPressed acts only on the deepest level. Every
 * level caches its size, selection, scroll and keyboard mode, which measure, fit, rowTop and the
 * drawing code share. Items that change state run between the before and after hooks.
 */
package dev.priderix.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Heldix's right-click menu: a list of {@link Item}s with icons, submenus, a palette
 * of swatches, keyboard navigation and scrolling.
 *
 * <p>All geometry is in GUI pixels and every rect is drawn through {@link Ui}. Opening a
 * submenu adds another level, and an {@link Action} closes the whole tree.
 */
public final class ContextMenu {
    // --- Geometry --------------------------------------------------------------
    private static final int ROW = 14;
    /**
     * Row heights in pixels: ROW for ordinary items, SEPARATOR and HEADER for their kinds;
     * palettes compute their own height in height().
     */
    private static final int SEPARATOR = 7;
    private static final int HEADER = 16;
    private static final int PAD = 4;
    /**
     * A level is never narrower than MIN_W unless the screen is, and never wider than MAX_W,
     * whatever its labels measure.
     */
    private static final int MIN_W = 132;
    private static final int MAX_W = 220;
    private static final int SWATCH = 11;
    private static final int SWATCH_GAP = 3;
    /**
     * Palettes lay swatches out left to right in rows of this many; SWATCH plus SWATCH_GAP is the
     * 14-pixel pitch shared by drawing, hit-testing and swatchCenter.
     */
    private static final int SWATCH_COLUMNS = 8;
    /**
     * Margin kept between menus and the screen edges, and also the padding above the first row and
     * below the last inside a level.
     */
    private static final int EDGE = 4;

    // --- Items -----------------------------------------------------------------

    public sealed interface Item
            permits Action, Toggle, Radio, Submenu, Palette, Separator, Header {}

    /** Runs {@code run} and closes the context menu. */
    public record Action(String label, String icon, String hint,
                         boolean enabled, boolean danger, Runnable run) implements Item {
        /**
         * Short form for an enabled, non-danger action with no hint.
         */
        public Action(String label, String icon, Runnable run) {
            this(label, icon, null, true, false, run);
        }
    }

    public record Toggle(String label, String icon, BooleanSupplier get, Consumer<Boolean> set)
            implements Item {}

    public record Radio(String label, BooleanSupplier selected, Runnable select) implements Item {}

    public record Submenu(String label, String icon, Supplier<String> hint,
                          Supplier<List<Item>> items) implements Item {}

    /** A grid of colour swatches; {@code set} receives the chosen colour. */
    public record Palette(List<Integer> colors, IntSupplier get, IntConsumer set) implements Item {}

    public record Separator() implements Item {}

    public record Header(String label, String icon) implements Item {}

    // --- Levels ----------------------------------------------------------------

    private static final class Level {
        /**
         * Items are not copied; a submenu's list comes fresh from its supplier each time it opens.
         */
        final List<Item> items;
        /**
         * fullH is the content height including EDGE padding at both ends, and h is the visible
         * height, capped by fit to the screen.
         */
        int x, y, w, h, fullH;
        /**
         * Index of the highlighted row, or -1 for none; it only ever holds a selectable row or -1.
         */
        int selected = -1;
        /**
         * Focused swatch index for keyboard use on a palette row; it is reset to 0 whenever up or
         * down moves the row.
         */
        int swatch;
        /**
         * Pixels scrolled, kept between 0 and maxScroll by every writer.
         */
        double scroll;
        /**
         * True after keyboard input on this level, false after hovering it; it switches the
         * highlight style and makes activated submenus open with their first row selected.
         */
        boolean keyboard;

        Level(List<Item> items) { this.items = items; }

        /**
         * Zero when everything fits; for example, fullH 300 and h 200 allow 100 pixels of scroll.
         */
        int maxScroll() { return Math.max(0, fullH - h); }
    }

    private final List<Level> levels = new ArrayList<>();
    private final Runnable before;
    private final Runnable after;

    private int screenW;
    private int screenH;

    /**
     * @param before run before each item that changes something
     * @param after  run after each item that changes something
     */
    public ContextMenu(Runnable before, Runnable after) {
        // A null hook becomes a no-op, so activate can call both hooks without checks.
        this.before = before != null ? before : () -> {};
        this.after = after != null ? after : () -> {};
    }

    public boolean isOpen() {
        return !levels.isEmpty();
    }

    public void close() {
        levels.clear();
    }

    /** Opens a menu next to {@code (x, y)}, flipped and clamped to stay on screen. */
    public void open(List<Item> items, int x, int y, int screenWidth, int screenHeight) {
        // Opening always discards any previous tree and records the screen size that clampX and
        // fit use for every later level.
        levels.clear();
        screenW = screenWidth;
        screenH = screenHeight;

        Level root = new Level(items);
        measure(root);
        root.x = x + 2;
        // If the menu would overflow the right edge, it flips to the cursor's left; with x 250,
        // width 132 and screen 300, 252 + 132 > 296, so x becomes 116.
        if (root.x + root.w > screenW - EDGE) root.x = x - root.w - 2;
        root.x = clampX(root.x, root.w);
        // Passing y - 2 as the fallback lets fit end a flipped menu just above the pointer.
        fit(root, y + 2, y - 2);
        levels.add(root);
    }

    /** Highlights the first selectable item — call right after {@link #open}. */
    public void selectFirst() {
        // A closed menu has no level to select in.
        if (levels.isEmpty()) return;
        Level level = levels.getLast();
        level.keyboard = true;
        // Starting from -1 with direction 1 makes next test index 0 first.
        level.selected = next(level, -1, 1);
    }

    /**
     * Pins the left edge between EDGE and the last position that fits; if the level is wider than
     * that space, the upper bound collapses to EDGE and the menu hugs the left margin.
     */
    private int clampX(int x, int w) {
        return Math.clamp(x, EDGE, Math.max(EDGE, screenW - EDGE - w));
    }

    /** Places a level below (or above) the anchor row, scrolling if it has to. */
    private void fit(Level level, int top, int bottom) {
        // Content taller than the screen minus both margins is cut to that height and becomes
        // scrollable.
        level.h = Math.min(level.fullH, screenH - EDGE * 2);
        int y = top;
        // When the preferred top would overflow the bottom, the level's bottom edge is placed at
        // the fallback coordinate instead.
        if (y + level.h > screenH - EDGE) y = bottom - level.h;
        level.y = Math.clamp(y, EDGE, Math.max(EDGE, screenH - EDGE - level.h));
    }

    // --- Measuring -------------------------------------------------------------

    private void measure(Level level) {
        // Starts at the minimum width and the two EDGE paddings, then grows with each item.
        int w = MIN_W;
        int h = EDGE * 2;
        for (Item item : level.items) {
            h += height(item);
            w = Math.max(w, naturalWidth(item));
        }
        // For example, labels wanting 250 pixels on a 200-pixel screen give min(220, 250, 192) =
        // 192.
        level.w = Math.min(MAX_W, Math.min(w, screenW - EDGE * 2));
        level.fullH = h;
    }

    private static int height(Item item) {
        return switch (item) {
            case Separator s -> SEPARATOR;
            case Header h -> HEADER;
            // For example, 10 colours make 2 rows: 2 * 14 + 3 + 2 = 33 pixels.
            case Palette p -> paletteRows(p) * (SWATCH + SWATCH_GAP) + SWATCH_GAP + 2;
            default -> ROW;
        };
    }

    private static int paletteRows(Palette palette) {
        // Rounds up, so a partial last row still counts.
        return (palette.colors().size() + SWATCH_COLUMNS - 1) / SWATCH_COLUMNS;
    }

    private static int naturalWidth(Item item) {
        // 9 pixels of icon plus 9 of gap are reserved even for items without an icon, so labels
        // line up.
        int iconSpace = 9 + 9; // icon + gap
        return switch (item) {
            case Action a -> 10 + iconSpace + Ui.width(a.label(), Ui.Font.BODY)
                    + (a.hint() != null ? 10 + Ui.width(a.hint(), Ui.Font.SMALL) : 0) + 10;
            // The extra 18 + 10 leave room for the switch drawn at the right of a toggle row.
            case Toggle t -> 10 + iconSpace + Ui.width(t.label(), Ui.Font.BODY) + 10 + 18 + 10;
            case Radio r -> 10 + iconSpace + Ui.width(r.label(), Ui.Font.BODY) + 10;
            // The trailing 18 leaves room for the chevron drawn at the right of submenu rows.
            case Submenu s -> 10 + iconSpace + Ui.width(s.label(), Ui.Font.BODY) + 10 + hintWidth(s) + 18;
            case Header h -> 10 + iconSpace + Ui.width(h.label(), Ui.Font.LABEL) + 10;
            // Palettes ask for a fixed width no matter how many colours they hold.
            case Palette p -> 128;
            case Separator s -> 0;
        };
    }

    private static int hintWidth(Submenu submenu) {
        // This evaluates the hint supplier at measure time; drawItem evaluates it again on each
        // frame.
        String hint = submenu.hint() != null ? submenu.hint().get() : null;
        // Uses the same null-or-empty test and + 6 padding as drawItem, so measured and drawn hint
        // space agree.
        return hint == null || hint.isEmpty() ? 0 : Ui.width(hint, Ui.Font.SMALL) + 6;
    }

    /**
     * Separators, headers and disabled actions can never be highlighted, hovered into or
     * activated.
     */
    private static boolean selectable(Item item) {
        return switch (item) {
            case Separator s -> false;
            case Header h -> false;
            case Action a -> a.enabled();
            default -> true;
        };
    }

    /**
     * Returns the row's top in content coordinates, starting at EDGE and adding each earlier
     * item's height; callers subtract scroll and add level.y to get screen positions.
     */
    private static int rowTop(Level level, int index) {
        int y = EDGE;
        for (int i = 0; i < index; i++) y += height(level.items.get(i));
        return y;
    }

    /** The item under {@code (mx, my)} on {@code level}, or -1. */
    private int indexAt(Level level, double mx, double my) {
        // Moves the pointer into content coordinates by adding scroll, so padding above the first
        // row or below the last yields -1.
        if (!Ui.inside(mx, my, level.x, level.y, level.w, level.h)) return -1;
        double local = my - level.y + level.scroll;
        int y = EDGE;
        for (int i = 0; i < level.items.size(); i++) {
            int h = height(level.items.get(i));
            if (local >= y && local < y + h) return i;
            y += h;
        }
        return -1;
    }

    /** The deepest menu under the cursor, or -1 outside every menu. */
    private int levelAt(double mx, double my) {
        // Searches from the deepest level down, because submenus overlap their parent by 3 pixels
        // and are drawn over it.
        for (int i = levels.size() - 1; i >= 0; i--) {
            Level level = levels.get(i);
            if (Ui.inside(mx, my, level.x, level.y, level.w, level.h)) return i;
        }
        return -1;
    }

    // --- Navigation ------------------------------------------------------------

    private void openSubmenu(int levelIndex, int itemIndex, boolean keyboard) {
        while (levels.size() > levelIndex + 1) levels.removeLast();
        // Deeper levels are removed first, so an old sibling submenu never stays open next to the
        // new one.
        Level parent = levels.get(levelIndex);
        if (!(parent.items.get(itemIndex) instanceof Submenu submenu)) return;

        // Items come from the supplier on every opening, so the submenu reflects the current
        // state.
        Level child = new Level(submenu.items().get());
        measure(child);
        // The child overlaps the parent's right edge by 3 pixels, or flips to overlap its left
        // edge if there is no room.
        child.x = parent.x + parent.w - 3;
        if (child.x + child.w > screenW - EDGE) child.x = parent.x - child.w + 3;
        child.x = clampX(child.x, child.w);
        // Screen top of the anchor row, using the parent's current scroll.
        int rowY = parent.y + rowTop(parent, itemIndex) - (int) parent.scroll;
        // Preferring rowY - EDGE makes the child's first row line up with the anchor row, since
        // rows start EDGE below a level's top.
        fit(child, rowY - EDGE, rowY + ROW + EDGE);
        child.keyboard = keyboard;
        if (keyboard) child.selected = next(child, -1, 1);
        levels.add(child);
    }

    /** The next selectable index after {@code from} in {@code direction}, wrapping. */
    private static int next(Level level, int from, int direction) {
        // On an empty level the loop never runs and -1 is returned.
        int size = level.items.size();
        for (int step = 1; step <= size; step++) {
            // floorMod wraps both ways; with 5 items, from 4 going down reaches 0, and from 0
            // going up reaches 4.
            int i = Math.floorMod(from + direction * step, size);
            if (selectable(level.items.get(i))) return i;
        }
        return -1;
    }

    /** Fires the item: closes the tree, toggles, selects, or opens a submenu. */
    private void activate(int levelIndex, int itemIndex, int swatchIndex) {
        // swatchIndex is only read for palettes; other items get -1.
        Level level = levels.get(levelIndex);
        Item item = level.items.get(itemIndex);
        switch (item) {
            case Action action -> {
                if (!action.enabled()) return;
                // Closing before the hooks and run means an action that opens a new menu keeps it.
                close();
                before.run();
                action.run().run();
                after.run();
            }
            case Toggle toggle -> {
                before.run();
                // The new value is the negation of what get reports right now.
                toggle.set().accept(!toggle.get().getAsBoolean());
                after.run();
            }
            case Radio radio -> {
                before.run();
                radio.select().run();
                after.run();
            }
            case Submenu submenu -> openSubmenu(levelIndex, itemIndex, level.keyboard);
            case Palette palette -> {
                // A click in a palette row that hits no swatch gives -1 and changes nothing.
                if (swatchIndex < 0 || swatchIndex >= palette.colors().size()) return;
                before.run();
                palette.set().accept(palette.colors().get(swatchIndex));
                after.run();
            }
            default -> {}
        }
    }

    // --- Input -----------------------------------------------------------------

    /** Tracks the pointer: hovering a submenu row pops it open and closes deeper levels. */
    public void mouseMoved(double mx, double my) {
        // Hovering outside every level leaves the selection and open submenus unchanged.
        int levelIndex = levelAt(mx, my);
        if (levelIndex < 0) return;
        Level level = levels.get(levelIndex);
        int index = indexAt(level, mx, my);
        if (index < 0 || !selectable(level.items.get(index))) return;

        level.keyboard = false;
        // Re-hovering the row whose submenu is already open returns early, so the child is not
        // rebuilt and its scroll and selection survive.
        if (level.selected == index && levels.size() > levelIndex + 1) return; // already open
        level.selected = index;
        if (level.items.get(index) instanceof Submenu) {
            openSubmenu(levelIndex, index, false);
        } else {
            while (levels.size() > levelIndex + 1) levels.removeLast();
            if (level.items.get(index) instanceof Palette palette) {
                level.swatch = swatchAt(level, index, palette, mx, my);
            }
        }
    }

    /**
     * While open, every click is consumed; a click outside all levels closes the whole tree.
     */
    public boolean mouseClicked(double mx, double my) {
        if (!isOpen()) return false;
        int levelIndex = levelAt(mx, my);
        if (levelIndex < 0) {
            close();
            return true;
        }
        Level level = levels.get(levelIndex);
        int index = indexAt(level, mx, my);
        if (index < 0 || !selectable(level.items.get(index))) return true;
        level.selected = index;
        // Only palette rows need the pointer position turned into a swatch index.
        int swatch = level.items.get(index) instanceof Palette palette
                ? swatchAt(level, index, palette, mx, my) : -1;
        activate(levelIndex, index, swatch);
        return true;
    }

    /** The swatch under the pointer on a palette row, or -1. */
    private int swatchAt(Level level, int index, Palette palette, double mx, double my) {
        // Uses the same origin as the palette drawing: 8 pixels in from the level's left and
        // SWATCH_GAP below the row top.
        int top = level.y + rowTop(level, index) - (int) level.scroll + SWATCH_GAP;
        int left = level.x + 8;
        // Each 14-pixel cell covers a swatch and the gap after it; with level.x 100 and mx 130,
        // (130 - 108) / 14 gives column 1.
        int column = (int) ((mx - left) / (SWATCH + SWATCH_GAP));
        int row = (int) ((my - top) / (SWATCH + SWATCH_GAP));
        // The number of rows is bounded only by the colour count check below.
        if (column < 0 || column >= SWATCH_COLUMNS || row < 0) return -1;
        int i = row * SWATCH_COLUMNS + column;
        return i < palette.colors().size() ? i : -1;
    }

    /**
     * One notch moves ROW pixels; a positive amount reduces scroll, moving content down.
     */
    public boolean mouseScrolled(double mx, double my, double amount) {
        int levelIndex = levelAt(mx, my);
        // Scrolling outside every level is still consumed while the menu is open.
        if (levelIndex < 0) return isOpen();
        Level level = levels.get(levelIndex);
        // Submenus below the scrolled level close, since their anchor rows have moved.
        level.scroll = Math.clamp(level.scroll - amount * ROW, 0, level.maxScroll());
        while (levels.size() > levelIndex + 1) levels.removeLast();
        return true;
    }

    /**
     * Returns false for keys it does not handle or when closed; keys only affect the deepest
     * level.
     */
    public boolean keyPressed(int key) {
        if (!isOpen()) return false;
        int levelIndex = levels.size() - 1;
        Level level = levels.get(levelIndex);
        level.keyboard = true;
        Item selected = level.selected >= 0 ? level.items.get(level.selected) : null;

        switch (key) {
            case 81, 82 -> { // down, up
                // From no selection, down starts from -1 and lands on the first selectable row,
                // while up starts from 0 and wraps to the last one.
                level.selected = next(level, level.selected < 0 && key == 82 ? 0 : level.selected,
                        key == 81 ? 1 : -1);
                level.swatch = 0;
                ensureVisible(level);
            }
            case 79 -> { // right
                // On a palette row, right moves the focused swatch, stopping at the last colour.
                if (selected instanceof Palette palette) {
                    level.swatch = Math.min(palette.colors().size() - 1, level.swatch + 1);
                } else if (selected instanceof Submenu) {
                    openSubmenu(levelIndex, level.selected, true);
                }
            }
            case 80 -> { // left
                // Left first steps back through swatches, then closes the deepest submenu; on the
                // root with nothing to step back through it does nothing.
                if (selected instanceof Palette && level.swatch > 0) level.swatch--;
                else if (levels.size() > 1) levels.removeLast();
            }
            case 40, 88, 44 -> { // enter, keypad enter, space
                if (level.selected >= 0) {
                    // Only palette rows pass the focused swatch; other items ignore the index.
                    activate(levelIndex, level.selected, selected instanceof Palette ? level.swatch : -1);
                }
            }
            case 41 -> { // escape
                // Escape closes one level at a time, and the whole menu only from the root.
                if (levels.size() > 1) levels.removeLast();
                else close();
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Scrolls the least amount that shows the selected row with EDGE pixels of margin.
     */
    private void ensureVisible(Level level) {
        if (level.selected < 0) return;
        int top = rowTop(level, level.selected);
        int bottom = top + height(level.items.get(level.selected));
        // A row above the view is brought to the top edge, minus the margin.
        if (top - EDGE < level.scroll) level.scroll = Math.max(0, top - EDGE);
        else if (bottom + EDGE > level.scroll + level.h) {
            // For example, h 100 and a row spanning 120 to 134: 138 exceeds scroll + 100, so
            // scroll becomes 38 unless maxScroll is smaller.
            level.scroll = Math.min(level.maxScroll(), bottom + EDGE - level.h);
        }
    }

    // --- Rendering -------------------------------------------------------------

    public void render(GuiGraphicsExtractor g, int mx, int my) {
        // Closed menus draw nothing.
        if (!isOpen()) return;
        for (Level level : levels) {
            // Each submenu paints in its own stratum, above its parent.
            g.nextStratum();
            // The root is drawn first, so each deeper level covers the ones before it.
            drawLevel(g, level, mx, my);
        }
    }

    private void drawLevel(GuiGraphicsExtractor g, Level level, int mx, int my) {
        Ui.shadow(g, level.x, level.y, level.w, level.h, 0.5f);
        Ui.rect(g, level.x, level.y, level.w, level.h, 7, 0xF7121826);
        Ui.outline(g, level.x, level.y, level.w, level.h, 7, 0x2AFFFFFF);

        // Clipping is inset 1 pixel from the level's top and bottom so scrolled rows stay inside
        // the rounded frame.
        g.enableScissor(level.x, level.y + 1, level.x + level.w, level.y + level.h - 1);
        // Screen y of the first row after scrolling.
        int y = level.y + EDGE - (int) level.scroll;
        for (int i = 0; i < level.items.size(); i++) {
            Item item = level.items.get(i);
            int h = height(item);
            // Rows entirely outside the visible height are skipped, but y still advances past
            // them.
            if (y + h >= level.y && y <= level.y + level.h) {
                drawItem(g, level, i, item, level.x, y, level.w, mx, my);
            }
            y += h;
        }
        g.disableScissor();

        // The scrollbar appears only when content exceeds the visible height.
        if (level.maxScroll() > 0) {
            Ui.scrollbar(g, level.x + level.w - 5, level.y + EDGE, level.h - EDGE * 2,
                    level.scroll, level.maxScroll());
        }
    }

    private void drawItem(GuiGraphicsExtractor g, Level level, int index, Item item,
                          int x, int y, int w, int mx, int my) {
        // Compared by index only; the selectable check below keeps stale indices from drawing a
        // pill.
        boolean selected = level.selected == index;

        // The highlight pill sits inside the menu's padding.
        if (selected && selectable(item) && !(item instanceof Palette)) {
            // The pill is always ROW tall; palettes are excluded because their focus shows on
            // individual swatches.
            Ui.rect(g, x + PAD - 1, y, w - (PAD - 1) * 2, ROW, 4,
                    level.keyboard ? 0x2B3B82F6 : 0x22FFFFFF);
            if (level.keyboard) {
                Ui.outline(g, x + PAD - 1, y, w - (PAD - 1) * 2, ROW, 4, 0x993B82F6);
            }
        }

        // Label, icon and right-side positions here must stay inside the widths naturalWidth
        // reserved.
        int textY = y + 3;
        int iconX = x + PAD + 5;
        int labelX = x + PAD + 5 + 16;

        switch (item) {
            case Header header -> {
                if (header.icon() != null) {
                    Ui.icon(g, header.icon(), iconX, y + 4, 9, 0xFF93C5FD);
                }
                // Labels are shortened to fit the space left after the icon column and padding.
                Ui.text(g, Ui.ellipsize(header.label(), w - (labelX - x) - PAD - 5,
                        Ui.Font.LABEL), labelX, y + 4, 0xFFEEF2F8, Ui.Font.LABEL);
            }
            // The separator line sits halfway down its SEPARATOR-tall row.
            case Separator separator -> Ui.hline(g, x + PAD + 2, x + w - PAD - 2, y + SEPARATOR / 2f, 0x2AFFFFFF);
            case Action action -> {
                // A disabled action's colour takes priority over danger.
                int color = !action.enabled() ? 0xFF667186 : action.danger() ? 0xFFF87171 : 0xFFEEF2F8;
                if (action.icon() != null) {
                    Ui.icon(g, action.icon(), iconX, y + 3, 8,
                            !action.enabled() ? 0xFF667186 : action.danger() ? 0xFFF87171 : 0xFF9BA6B8);
                }
                // Space held back for a right-aligned hint, so label and hint never overlap.
                int hintW = action.hint() != null ? Ui.width(action.hint(), Ui.Font.SMALL) + 8 : 0;
                Ui.text(g, Ui.ellipsize(action.label(), w - (labelX - x) - 8 - hintW, Ui.Font.BODY),
                        labelX, textY, color, Ui.Font.BODY);
                if (action.hint() != null) {
                    Ui.textRight(g, action.hint(), x + w - PAD - 5, y + 4, 0xFF667186, Ui.Font.SMALL);
                }
            }
            case Toggle toggle -> {
                if (toggle.icon() != null) Ui.icon(g, toggle.icon(), iconX, y + 3, 8, 0xFF9BA6B8);
                // The label leaves room for the 18-pixel switch at the right.
                Ui.text(g, Ui.ellipsize(toggle.label(), w - (labelX - x) - 12 - 18 - 2, Ui.Font.BODY),
                        labelX, textY, 0xFFEEF2F8, Ui.Font.BODY);
                // The switch shows the current value on every frame rather than a stored copy.
                Ui.toggle(g, x + w - PAD - 5 - 18, y + 2, toggle.get().getAsBoolean() ? 1 : 0);
            }
            case Radio radio -> {
                boolean on = radio.selected().getAsBoolean();
                if (on) Ui.icon(g, "check", iconX, y + 3, 8, 0xFF93C5FD);
                Ui.text(g, Ui.ellipsize(radio.label(), w - (labelX - x) - 8, Ui.Font.BODY),
                        labelX, textY, on ? 0xFFEEF2F8 : 0xFF9BA6B8, Ui.Font.BODY);
            }
            case Submenu submenu -> {
                if (submenu.icon() != null) Ui.icon(g, submenu.icon(), iconX, y + 3, 8, 0xFF9BA6B8);
                String hint = submenu.hint() != null ? submenu.hint().get() : null;
                // Same width rule as hintWidth, so this matches what measure reserved.
                int hintW = hint == null || hint.isEmpty() ? 0 : Ui.width(hint, Ui.Font.SMALL) + 6;
                Ui.text(g, Ui.ellipsize(submenu.label(), w - (labelX - x) - 22 - hintW, Ui.Font.BODY),
                        labelX, textY, 0xFFEEF2F8, Ui.Font.BODY);
                if (hintW > 0) {
                    // A "#AARRGGBB" hint is shown as a colour chip instead of text.
                    if (hint.startsWith("#") && hint.length() == 9) {
                        // The parsed value has its alpha byte forced to full, so the chip is
                        // always opaque.
                        Ui.rect(g, x + w - 26, y + 3, 8, 8, 2,
                                (int) Long.parseLong(hint.substring(1), 16) | 0xFF000000);
                    } else {
                        Ui.textRight(g, hint, x + w - 20, y + 4, 0xFF667186, Ui.Font.SMALL);
                    }
                }
                // Every submenu row ends in a chevron, drawn 15 pixels in from the right edge.
                Ui.icon(g, "chevron-right", x + w - 15, y + 3, 8, 0xFF667186);
            }
            case Palette palette -> {
                // Read once per frame and compared against each swatch below.
                int current = palette.get().getAsInt();
                int top = y + SWATCH_GAP;
                for (int i = 0; i < palette.colors().size(); i++) {
                    int column = i % SWATCH_COLUMNS;
                    int row = i / SWATCH_COLUMNS;
                    // Same grid origin and pitch as swatchAt and swatchCenter; changing one means
                    // changing all three.
                    int sx = x + 8 + column * (SWATCH + SWATCH_GAP);
                    int sy = top + row * (SWATCH + SWATCH_GAP);
                    int color = palette.colors().get(i);
                    boolean hover = Ui.inside(mx, my, sx, sy, SWATCH, SWATCH);
                    boolean focused = selected && level.keyboard && level.swatch == i;
                    Ui.rect(g, sx, sy, SWATCH, SWATCH, 3, color | 0xFF000000);
                    // The current colour gets a white ring; hovered or focused swatches a fainter one.
                    if ((color | 0xFF000000) == (current | 0xFF000000) && current != 0) {
                        // Colours match ignoring alpha, and a current value of 0 never gets the
                        // ring.
                        Ui.outline(g, sx - 1.5f, sy - 1.5f, SWATCH + 3, SWATCH + 3, 4, 0xFFFFFFFF);
                    } else if (hover || focused) {
                        Ui.outline(g, sx - 1.5f, sy - 1.5f, SWATCH + 3, SWATCH + 3, 4,
                                focused ? 0xFF93C5FD : 0xAAFFFFFF);
                    }
                }
            }
        }
    }

    // --- Introspection ---------------------------------------------------------

    /** Number of open levels, root included. */
    public int levelCount() {
        // Counts the root, so an open menu with no submenu gives 1.
        return levels.size();
    }

    /** The {@code [x, y, w, h]} of a level. */
    public int[] bounds(int level) {
        // Returns a new array; changing it does not move the level.
        Level l = levels.get(level);
        return new int[] {l.x, l.y, l.w, l.h};
    }

    /** Labels of a level's items. */
    public List<String> labels(int level) {
        // Palettes and separators get fixed labels so every row has a string that rowCenter can
        // search.
        List<String> labels = new ArrayList<>();
        for (Item item : levels.get(level).items) {
            // The switch covers every Item type, so a new item type must be added here too.
            labels.add(switch (item) {
                case Action a -> a.label();
                case Toggle t -> t.label();
                case Radio r -> r.label();
                case Submenu s -> s.label();
                case Header h -> h.label();
                // Every palette on a level shares this label, so a search finds only the first.
                case Palette p -> "Palette";
                case Separator s -> "—";
            });
        }
        return labels;
    }

    /** The screen centre of a row, scrolling it into view first, or null. */
    public int[] rowCenter(int level, String label) {
        // Throws for a level index that is not open.
        Level l = levels.get(level);
        List<String> labels = labels(level);
        // Duplicate labels resolve to the first matching row.
        int index = labels.indexOf(label);
        if (index < 0) return null;
        // Screen top of the row under the current scroll.
        int top = l.y + rowTop(l, index) - (int) l.scroll;
        // The row counts as visible only if its whole ROW height is inside the level.
        if (top < l.y || top + ROW > l.y + l.h) {
            // Scrolls to put the row at the top with EDGE margin, clamped to the scroll range, and
            // changes the menu's state.
            l.scroll = Math.clamp(rowTop(l, index) - EDGE, 0, l.maxScroll());
            top = l.y + rowTop(l, index) - (int) l.scroll;
        }
        // The x centre is the level's centre, not the label's.
        return new int[] {l.x + l.w / 2, top + ROW / 2};
    }

    /** The screen centre of a swatch in the level's first palette, or null. */
    public int[] swatchCenter(int level, int swatch) {
        // Unlike rowCenter, this never scrolls, so an off-screen palette gives an off-screen
        // point.
        Level l = levels.get(level);
        for (int i = 0; i < l.items.size(); i++) {
            if (!(l.items.get(i) instanceof Palette)) continue;
            // Same origin as the palette drawing and swatchAt.
            int top = l.y + rowTop(l, i) - (int) l.scroll + SWATCH_GAP;
            // For example, swatch 9 is at column 1, row 1: offsets of 14 + 5 and 14 + 5 pixels
            // from the grid origin.
            return new int[] {
                    l.x + 8 + (swatch % SWATCH_COLUMNS) * (SWATCH + SWATCH_GAP) + SWATCH / 2,
                    top + (swatch / SWATCH_COLUMNS) * (SWATCH + SWATCH_GAP) + SWATCH / 2
            };
        }
        // Levels without a palette give null.
        return null;
    }

    /** The selected row's label on the deepest open level, or null. */
    public String selectedLabel() {
        // A closed menu has no selection to report.
        if (levels.isEmpty()) return null;
        Level l = levels.getLast();
        // Uses the deepest level's index in labels, so palettes report their fixed label.
        return l.selected < 0 ? null : labels(levels.size() - 1).get(l.selected);
    }
}
