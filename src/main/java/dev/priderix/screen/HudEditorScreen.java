/*
 * Runs an interactive editor for HUD element layout. It draws each enabled HudModule's preview
 * with outlines, a toolbar, an optional element list and a context menu, and lets the user select,
 * drag, resize, rescale, snap, restyle and hide elements. Input handlers change module positions
 * and the shared HeldixConfig data, and extractRenderState redraws everything from that state each
 * frame, including a fresh toolbar layout. Every edit is bracketed by capture() snapshots, which
 * are compared with equals so that only real changes reach the bounded undo stack. The selection
 * is an insertion-ordered set with one primary member, and rendering drops disabled modules from
 * it.
 */
package dev.priderix.screen;

import dev.priderix.config.HeldixConfig;
import dev.priderix.hud.HudAnchor;
import dev.priderix.hud.HudStyles;
import dev.priderix.module.HudModule;
import dev.priderix.module.Module;
import dev.priderix.module.ModuleManager;
import dev.priderix.module.Setting;
import dev.priderix.ui.ContextMenu;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Keeps the parent screen so onClose can return to it. All editing state lives in instance fields
 * that are shared between the input handlers and the per-frame render pass.
 */
public class HudEditorScreen extends Screen {

	/**
	 * Largest distance in pixels between the dragged position and a snap candidate for that
	 * candidate to be used.
	 */
	private static final int SNAP = 5;
	/**
	 * Margin around each element's outline and hit box, and the inset used when snapping to the
	 * screen edges.
	 */
	private static final int EDGE = 2;
	/**
	 * Spacing used when snapping elements side by side, and the extra margin around elements when
	 * measuring how much the toolbar covers them.
	 */
	private static final int NEIGHBOR_GAP = 2;
	/**
	 * Grid spacing for the background grid, for grid snapping and for the "An Raster einrasten"
	 * action.
	 */
	public static final int GRID = 16;
	/**
	 * Base radius of the resize handle circles; HANDLE / 2 is also the 3-pixel step of the search
	 * in freePointNear.
	 */
	private static final int HANDLE = 6;
	private static final int PAD = 5;
	private static final int GAP = 4;
	private static final int BUTTON_H = 20;
	private static final int LIST_W = 176;
	private static final int LIST_HEAD = 26;
	private static final int LIST_ROW = 20;
	/**
	 * Once the undo stack grows past this many entries, the oldest ones are dropped.
	 */
	private static final int UNDO_LIMIT = 64;

	private static final String TITLE = "HUD-Editor";
	private static final List<Integer> SCALES = List.of(50, 75, 100, 125, 150, 200);
	private static final List<Integer> OPACITIES = List.of(25, 50, 75, 100);
	/**
	 * Indexed by HudAnchor ordinal, so the order must match the enum; an ordinal above 8 would
	 * throw ArrayIndexOutOfBoundsException.
	 */
	private static final String[] ANCHOR_NAMES = {"oben links", "oben mittig", "oben rechts",
			"Mitte links", "Mitte", "Mitte rechts", "unten links", "unten mittig", "unten rechts"};

	private final Screen parent;

	/**
	 * Full editable state: the state of each HUD module plus the global HUD style fields. Record
	 * equality lets callers skip pushing undo entries for edits that changed nothing.
	 */
	private record Snapshot(Map<HudModule, HeldixConfig.ModuleState> modules,
							int style, float opacity, float scale, int accent, boolean background) {}

	/**
	 * A snap line drawn while dragging or resizing: vertical picks the axis, pos is its x (or y),
	 * and from/to is its extent along the other axis.
	 */
	public record Guide(boolean vertical, float pos, float from, float to) {}

	/**
	 * Both deques are used as stacks: push and poll work at the head, and removeLast trims the
	 * oldest undo entries.
	 */
	private final Deque<Snapshot> undo = new ArrayDeque<>();
	private final Deque<Snapshot> redo = new ArrayDeque<>();
	/**
	 * State captured when a drag or resize starts; mouseReleased compares it with the current
	 * state to decide whether to push it.
	 */
	private Snapshot pending;
	/**
	 * State captured by beforeMenuChange and resolved by afterMenuChange, the callbacks handed to
	 * the ContextMenu.
	 */
	private Snapshot pendingMenu;

	/**
	 * Insertion order matters: when the primary element leaves the selection, the first remaining
	 * element becomes primary.
	 */
	private final Set<HudModule> selection = new LinkedHashSet<>();
	private HudModule primary;
	private boolean dragging;
	private double dragStartX;
	private double dragStartY;
	/**
	 * Each dragged element's position when the drag began, so every move is computed as origin
	 * plus total pointer offset instead of adding up rounded per-event deltas.
	 */
	private final Map<HudModule, int[]> dragOrigins = new HashMap<>();
	private HudModule resizing;
	/**
	 * Scale, size and top-left position at the start of a resize; the position is reapplied every
	 * frame and on release so the top-left corner stays fixed while the scale changes.
	 */
	private float resizeScale;
	private int resizeW;
	private int resizeH;
	private int resizeX;
	private int resizeY;
	private boolean marquee;
	private double marqueeX0;
	private double marqueeY0;
	private double marqueeX1;
	private double marqueeY1;
	/**
	 * Selection when the marquee started (kept by shift-click, otherwise empty); each marquee
	 * update rebuilds the selection from this base.
	 */
	private Set<HudModule> marqueeBase = Set.of();
	private final List<Guide> guides = new ArrayList<>();

	private final ContextMenu menu = new ContextMenu(this::beforeMenuChange, this::afterMenuChange);
	private int menuX;
	private int menuY;
	/**
	 * An element added through the space menu, placed again at the menu point after the next
	 * preview pass, using the width and height it has at that point.
	 */
	private HudModule placeAfterDraw;

	private boolean listOpen;
	private double listScroll;

	private final List<ActionButton> toolbar = new ArrayList<>();
	private ActionButton listButton;
	private ActionButton gridButton;
	private ActionButton snapButton;
	private ActionButton undoButton;
	private ActionButton redoButton;
	private boolean showTitle;

	/**
	 * Toolbar bounds, recomputed by layoutToolbar and used for hit tests, for the help line and
	 * for placing the element list.
	 */
	private int barX;
	private int barY;
	private int barW;
	private int barH;

	public HudEditorScreen(Screen parent) {
		super(Component.literal(TITLE));
		this.parent = parent;
	}

	private static HeldixConfig.Data cfg() {
		return HeldixConfig.get();
	}

	@Override
	protected void init() {
		// init can run again on the same screen instance, so the button list and any open menu are
		// reset first to avoid duplicate toolbar entries.
		toolbar.clear();
		menu.close();

		// Toggling the list also resets its scroll, so it always reopens at the top.
		listButton = tool("list", "Elemente", () -> {
			listOpen = !listOpen;
			listScroll = 0;
		});
		gridButton = tool("grid", "Raster (G)", () -> {
			cfg().hudGrid = !cfg().hudGrid;
			HeldixConfig.save();
		});
		snapButton = tool("magnet", "Einrasten", () -> {
			cfg().hudSnap = !cfg().hudSnap;
			HeldixConfig.save();
		});
		undoButton = tool("undo", "Rückgängig (Strg+Z)", this::undo);
		redoButton = tool("refresh", "Wiederholen (Strg+Y)", this::redo);
		tool("reset", "Standard: alle Positionen und Größen", this::resetAll);

		String done = "Fertig";
		// Width comes from the label plus icon, unlike the icon-only tool buttons.
		ActionButton finish = new ActionButton(0, 0, ActionButton.widthFor(done, "check"), BUTTON_H,
				done, true, this::onClose).withIcon("check");
		toolbar.add(finish);
		addRenderableWidget(finish);

		// Sets a first layout straight away; the render pass lays the toolbar out again every
		// frame.
		layoutToolbar();
	}

	/**
	 * Creates an icon button at a placeholder position and registers it both as a widget and in
	 * the toolbar list that layoutToolbar arranges.
	 */
	private ActionButton tool(String icon, String tooltip, Runnable action) {
		ActionButton b = ActionButton.icon(0, 0, BUTTON_H, icon, tooltip, action);
		toolbar.add(b);
		addRenderableWidget(b);
		return b;
	}

	private void layoutToolbar() {
		// Usable row width is the screen width minus 26 pixels of margin.
		int maxW = width - 16 - 10;
		int titleW = Ui.width(TITLE, Ui.Font.LABEL) + 30;

		// Starting at -GAP gives n buttons only n-1 gaps; for example, three 20-pixel buttons give
		// -4 + 3 × 24 = 68 = 60 + 8.
		int total = -GAP;
		for (ActionButton b : toolbar) total += b.getWidth() + GAP;
		// The title is shown only if all buttons plus the title fit in one row.
		showTitle = total + titleW <= maxW;

		List<List<ActionButton>> rows = new ArrayList<>();
		List<ActionButton> row = new ArrayList<>();
		// Greedy wrap: the first row reserves room for the title when it is shown, and a new row
		// starts when the next button would pass maxW.
		int rowW = showTitle ? titleW : 0;
		int widest = 0;
		for (ActionButton b : toolbar) {
			int add = (row.isEmpty() ? 0 : GAP) + b.getWidth();
			// The first button in a row is never moved to the next row, even if it is wider than
			// maxW on its own.
			if (!row.isEmpty() && rowW + add > maxW) {
				rows.add(row);
				widest = Math.max(widest, rowW);
				row = new ArrayList<>();
				rowW = 0;
				add = b.getWidth();
			}
			row.add(b);
			rowW += add;
		}
		rows.add(row);
		widest = Math.max(widest, rowW);

		// For example, two rows give a height of 2 × 24 - 4 + 10 = 54.
		barW = widest + PAD * 2;
		barH = rows.size() * (BUTTON_H + GAP) - GAP + PAD * 2;
		int[] pos = freeBarPosition(barW, barH);
		barX = pos[0];
		barY = pos[1];

		for (int r = 0; r < rows.size(); r++) {
			// Only the first row is shifted right to leave space for the title and icon.
			int x = barX + PAD + (r == 0 && showTitle ? titleW : 0);
			int y = barY + PAD + r * (BUTTON_H + GAP);
			for (ActionButton b : rows.get(r)) {
				b.setX(x);
				b.setY(y);
				x += b.getWidth() + GAP;
			}
		}
	}

	/** Sucht eine Position für den Werkzeugkasten, die möglichst keine Elemente verdeckt. */
	private int[] freeBarPosition(int w, int h) {
		// Tries rows from the top down, and for each row the centre, right and left columns. It
		// returns the first spot that covers no element, otherwise the one with the smallest
		// covered area; earlier candidates win ties.
		int pad = EDGE * 3;
		// The lowest allowed row keeps 17 pixels below the bar, plus 40 more when a world is
		// loaded; it is never above the top padding.
		int lowest = Math.max(pad, height - h - 17 - (minecraft.level != null ? 40 : 0));
		// Four preferred rows are tried first, then every 4 pixels from the top; preferred rows
		// outside the allowed range are skipped in the loop.
		List<Integer> rows = new ArrayList<>(List.of(pad, height - h - 50, height / 2 + 30, height / 2 - h - 30));
		for (int y = pad; y <= lowest; y += EDGE * 2) rows.add(y);
		int[] columns = {(width - w) / 2, width - w - pad, pad};

		int[] best = {columns[0], pad};
		long bestOverlap = Long.MAX_VALUE;
		for (int y : rows) {
			if (y < pad || y > lowest) continue;
			for (int x : columns) {
				// The 13-pixel margin above and below the bar also covers the help line, which is
				// drawn just above or just below it.
				long overlap = overlap(x, y - 13, w, h + 26);
				if (overlap == 0) return new int[] {x, y};
				if (overlap < bestOverlap) {
					bestOverlap = overlap;
					best = new int[] {x, y};
				}
			}
		}
		return best;
	}

	/**
	 * Sums the intersection area of the given rectangle with each enabled element, each grown by
	 * NEIGHBOR_GAP. Elements being dragged or resized are left out so their moving positions do
	 * not push the bar around.
	 */
	private long overlap(int x, int y, int w, int h) {
		long total = 0;
		for (HudModule m : ModuleManager.hud()) {
			if (!m.isEnabled() || (dragging && selection.contains(m)) || m == resizing) continue;
			// For example, a bar spanning x 0..100 and an element at x 90..110 (grown to 88..112)
			// overlap by 100 - 88 = 12 pixels.
			int ox = Math.min(x + w, m.x() + m.width() + NEIGHBOR_GAP) - Math.max(x, m.x() - NEIGHBOR_GAP);
			int oy = Math.min(y + h, m.y() + m.height() + NEIGHBOR_GAP) - Math.max(y, m.y() - NEIGHBOR_GAP);
			// The product is computed as a long so large areas summed over many elements cannot
			// overflow int.
			if (ox > 0 && oy > 0) total += (long) ox * oy;
		}
		return total;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		// With no world loaded, a full background is drawn under a dark overlay; in a world, only
		// a light tint is drawn so the game stays visible.
		if (minecraft.level == null) {
			if (cfg().heldixBackground) Ui.background(g, width, height, 1.0f);
			else extractPanorama(g, partialTick);
			g.fill(0, 0, width, height, 0x99060A13);
		} else {
			g.fill(0, 0, width, height, 0x2E060A13);
		}
		if (cfg().hudGrid) {
			for (int x = GRID; x < width; x += GRID) Ui.vline(g, x, 0, height, 0x0EFFFFFF);
			for (int y = GRID; y < height; y += GRID) Ui.hline(g, 0, width, y, 0x0EFFFFFF);
		}
		// The centre cross appears whenever either the grid or the guides option is on.
		if (cfg().hudGrid || cfg().hudGuides) {
			Ui.vline(g, width / 2.0f, 0, height, 0x553B82F6);
			Ui.hline(g, 0, width, height / 2.0f, 0x553B82F6);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		// Elements can be disabled by the list, the menu or keys, so the selection is pruned here
		// before anything uses it.
		selection.removeIf(m -> !m.isEnabled());
		if (primary != null && !selection.contains(primary)) {
			primary = selection.isEmpty() ? null : selection.iterator().next();
		}

		// Hover highlighting is off while dragging or while the pointer is over the menu, the list
		// or the toolbar.
		boolean overUi = menu.isOpen() || overList(mouseX, mouseY) || overToolbar(mouseX, mouseY);
		HudModule hovered = dragging ? null : overUi ? null : moduleAt(mouseX, mouseY);

		// Layer order: later elements are drawn on top, which is why moduleAt walks this list in
		// reverse.
		List<HudModule> ordered = ModuleManager.hudByLayer();
		for (HudModule m : ordered) {
			if (m.isEnabled()) m.extractPreview(g, minecraft);
		}
		if (HudModule.takeMigrated()) HeldixConfig.save();

		// Consumed once: the queued element is clamped into the screen at the menu point after
		// this frame's preview pass, then saved.
		if (placeAfterDraw != null) {
			HudModule m = placeAfterDraw;
			placeAfterDraw = null;
			m.setPosition(Math.clamp(menuX, 0, Math.max(0, width - m.width())),
					Math.clamp(menuY, 0, Math.max(0, height - m.height())));
			HeldixConfig.save();
		}
		// Keeps the resized element's top-left corner at its starting point while its scale
		// changes.
		if (resizing != null) resizing.setPosition(resizeX, resizeY);

		for (HudModule m : ordered) {
			if (!m.isEnabled()) continue;
			boolean selected = selection.contains(m);
			// Selected elements get a blue outline and fill, the hovered one a bright outline, and
			// all others a faint one.
			int c = selected ? 0xFF3B82F6
					: m == hovered ? 0xB3FFFFFF : 0x40FFFFFF;
			Ui.outline(g, m.x() - EDGE, m.y() - EDGE, m.width() + EDGE * 2, m.height() + EDGE * 2, 4.0f, c);
			if (selected) {
				Ui.rect(g, m.x() - EDGE, m.y() - EDGE, m.width() + EDGE * 2, m.height() + EDGE * 2, 4.0f,
						0x143B82F6);
			}
		}

		// The anchor connector is hidden during a drag.
		if (primary != null && !dragging) drawAnchor(g, primary);

		if (dragging || resizing != null) {
			for (Guide guide : guides) {
				if (guide.vertical()) Ui.vline(g, guide.pos(), guide.from(), guide.to(), 0xFF93C5FD);
				else Ui.hline(g, guide.from(), guide.to(), guide.pos(), 0xFF93C5FD);
			}
		}

		if (marquee) {
			float x0 = (float) Math.min(marqueeX0, marqueeX1);
			float y0 = (float) Math.min(marqueeY0, marqueeY1);
			float w = (float) Math.abs(marqueeX1 - marqueeX0);
			float h = (float) Math.abs(marqueeY1 - marqueeY0);
			Ui.rect(g, x0, y0, w, h, 2.0f, 0x263B82F6);
			Ui.outline(g, x0, y0, w, h, 2.0f, 0x993B82F6);
		}

		// The resize handle only appears for a single selection, which matches the condition
		// mouseClicked uses to start a resize.
		if (primary != null && selection.size() == 1) drawHandle(g, primary, mouseX, mouseY);

		if (hovered != null && !selection.contains(hovered)) {
			nameTag(g, hovered, hovered.name(), 0xF01B2232);
		}
		if (primary != null) {
			String tag = selection.size() > 1
					? selection.size() + " Elemente"
					: primary.name() + (resizing != null ? "  " + percent(primary.scale()) : "");
			nameTag(g, primary, tag, 0xFF3B82F6);
		}

		// Leiste
		listButton.setPrimary(listOpen);
		gridButton.setPrimary(cfg().hudGrid);
		snapButton.setPrimary(cfg().hudSnap);
		undoButton.active = !undo.isEmpty();
		redoButton.active = !redo.isEmpty();
		layoutToolbar();

		Ui.shadow(g, barX, barY, barW, barH, 0.45f);
		Ui.rect(g, barX, barY, barW, barH, 10.0f, 0xF20F1420);
		Ui.outline(g, barX, barY, barW, barH, 10.0f, 0x2AFFFFFF);
		if (showTitle) {
			Ui.icon(g, "hud", barX + PAD + 5, barY + (barH - 11) / 2.0f, 11, 0xFF93C5FD);
			Ui.text(g, TITLE, barX + PAD + 21, barY + (barH - 8) / 2, 0xFFEEF2F8, Ui.Font.LABEL);
		}

		drawHelp(g);

		// While the menu is open, widgets get an off-screen pointer so nothing under the menu
		// shows a hover state.
		super.extractRenderState(g, menu.isOpen() ? -1 : mouseX, menu.isOpen() ? -1 : mouseY, delta);

		// The list gets its own stratum after the widgets, and the menu is drawn last so it is on
		// top; tooltips are skipped while the menu is open.
		if (listOpen) {
			g.nextStratum();
			drawList(g, mouseX, mouseY);
		}
		menu.render(g, mouseX, mouseY);
		if (!menu.isOpen()) Ui.drawTooltip(g, width, height);
	}

	private static String percent(float scale) {
		// For example, 1.25 gives "125 %".
		return Math.round(scale * 100) + " %";
	}

	private static String anchorName(HudAnchor a) {
		return ANCHOR_NAMES[a.ordinal()];
	}

	/**
	 * The tag width is the text plus 22 pixels, and its x is clamped to the screen. It sits 16
	 * pixels above the element if there is room; otherwise it goes below. For example, an element
	 * at y 10 gets its tag at y + height + 5.
	 */
	private void nameTag(GuiGraphicsExtractor g, HudModule module, String text, int border) {
		int w = Ui.width(text, Ui.Font.SMALL) + 22;
		int x = Math.clamp(module.x() - EDGE, 0, Math.max(0, width - w));
		int y = module.y() - 16 >= 0 ? module.y() - 16 : module.y() + module.height() + 5;
		Ui.rect(g, x, y, w, 12, 6.0f, border);
		Ui.icon(g, module.icon(), x + 4, y + 2, 8, 0xFFFFFFFF);
		Ui.text(g, text, x + 15, y + 2, 0xFFEEF2F8, Ui.Font.SMALL);
	}

	private void drawAnchor(GuiGraphicsExtractor g, HudModule module) {
		HudAnchor anchor = module.anchor();
		// The anchor point on screen is pulled in from the border so its circle stays visible.
		float ax = Math.clamp(anchor.screenX(width), EDGE + 1, width - EDGE - 1);
		float ay = Math.clamp(anchor.screenY(height), EDGE + 1, height - EDGE - 1);
		HudStyles.Resolved style = HudStyles.resolve(module);
		// The reference point on the element uses the resolved alignment horizontally and the
		// anchor row vertically, each as a fraction of the element's size.
		float rx = module.x() + HudAnchor.fraction(style.alignIndex()) * module.width();
		float ry = module.y() + HudAnchor.fraction(anchor.row) * module.height();
		int line = 0x663B82F6;
		// An L-shaped connector: a horizontal line at the anchor's height and a vertical line at
		// the reference x; segments shorter than 1 pixel are skipped.
		if (Math.abs(rx - ax) > 1) Ui.hline(g, Math.min(ax, rx), Math.max(ax, rx), ay, line);
		if (Math.abs(ry - ay) > 1) Ui.vline(g, rx, Math.min(ay, ry), Math.max(ay, ry), line);
		Ui.circle(g, ax, ay, 2.5f, 0xFF3B82F6);
		Ui.circle(g, rx, ry, 2, 0xFFFFFFFF);
	}

	private void drawHandle(GuiGraphicsExtractor g, HudModule module, int mouseX, int mouseY) {
		// The handle centre is the element's bottom-right corner pushed out by EDGE; it grows
		// while hovered or in use.
		float cx = module.x() + module.width() + EDGE;
		float cy = module.y() + module.height() + EDGE;
		boolean active = resizing == module || onHandle(module, mouseX, mouseY);
		Ui.circle(g, cx, cy, active ? HANDLE - 1 : HANDLE - 2, 0xFF3B82F6);
		Ui.circle(g, cx, cy, active ? HANDLE - 3 : HANDLE - 3.5f, 0xFFFFFFFF);
	}

	private boolean onHandle(HudModule module, double mx, double my) {
		// With cx = centre - 3, the 12×12 hit box spans centre - 6 to centre + 6, so it is centred
		// on the drawn handle.
		int cx = module.x() + module.width() + EDGE - 3;
		int cy = module.y() + module.height() + EDGE - 3;
		return Ui.inside(mx, my, cx - 3, cy - 3, 12, 12);
	}

	// ---- Hilfzeile ---------------------------------------------------------------

	private void drawHelp(GuiGraphicsExtractor g) {
		// The help text depends on the selection: a count for several elements, details of the
		// primary element, or general hints when nothing is selected.
		String help;
		if (selection.size() > 1) {
			help = selection.size() + " Elemente  ·  ziehen oder Pfeile: zusammen verschieben  ·  Rechtsklick: Menü";
		} else if (primary != null) {
			help = primary.name() + "  ·  " + anchorName(primary.anchor())
					+ "  ·  X " + primary.x() + "  Y " + primary.y()
					+ "  ·  " + percent(primary.scale()) + "  ·  Rechtsklick: Menü";
		} else {
			help = "Ziehen: verschieben · Umschalt/Rahmen: mehrere · Rechtsklick: Menü";
		}
		// The text is shortened to the bar width minus 12, but never to less than 120 pixels.
		help = Ui.ellipsize(help, Math.max(barW - 12, 120), Ui.Font.SMALL);
		int hw = Ui.width(help, Ui.Font.SMALL);
		// Centred on the bar, but kept at least 12 pixels from each screen edge.
		int hx = Math.clamp(barX + (barW - hw) / 2, 12, Math.max(12, width - 12 - hw));
		// The help line goes below the bar when the bar is in the upper half, otherwise above it.
		int hy = barY < height / 2 ? barY + barH + 5 : barY - 12 - 3;
		Ui.rect(g, hx - 6, hy - 2, hw + 12, 12, 6.0f, 0xB3060A13);
		Ui.text(g, help, hx, hy + 1, 0xFF9BA6B8, Ui.Font.SMALL);
	}

	// ---- Elementliste ------------------------------------------------------------

	private int listX() {
		return width - LIST_W - 8;
	}

	private int listY() {
		// The list follows the bar's half: below the bar when the bar is at the top, otherwise
		// from the top of the screen.
		return barY < height / 2 ? barY + barH + 22 : 8;
	}

	private int listH() {
		// The height is the content height (header + 20 per element + 6) capped by the space
		// available, but at least the header plus one row. For example, 10 elements need 26 + 200
		// + 6 = 232.
		int bottom = barY < height / 2 ? height - 8 : barY - 22;
		return Math.max(LIST_HEAD + LIST_ROW,
				Math.min(LIST_HEAD + ModuleManager.hud().size() * LIST_ROW + 6, bottom - listY()));
	}

	private int listMaxScroll() {
		int content = LIST_HEAD + ModuleManager.hud().size() * LIST_ROW + 6;
		// Content height minus the visible height, never negative, so a list that fits cannot
		// scroll.
		return Math.max(0, content - listH());
	}

	private boolean overList(double mx, double my) {
		return listOpen && Ui.inside(mx, my, listX(), listY(), LIST_W, listH());
	}

	private boolean overToolbar(double mx, double my) {
		return Ui.inside(mx, my, barX, barY, barW, barH);
	}

	private void drawList(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		int x = listX();
		int y = listY();
		int h = listH();
		List<HudModule> modules = ModuleManager.hud();

		Ui.shadow(g, x, y, LIST_W, h, 0.5f);
		Ui.rect(g, x, y, LIST_W, h, 10.0f, 0xF50F1420);
		Ui.outline(g, x, y, LIST_W, h, 10.0f, 0x2AFFFFFF);
		long visible = modules.stream().filter(Module::isEnabled).count();
		Ui.text(g, "Elemente", x + GAP + 6, y + 9, 0xFFEEF2F8, Ui.Font.LABEL);
		Ui.textRight(g, visible + " von " + modules.size() + " sichtbar", x + LIST_W - GAP - 6, y + 10,
				0xFF667186, Ui.Font.SMALL);
		Ui.hline(g, x + 1, x + LIST_W - 1, y + LIST_HEAD - 3, 0x16FFFFFF);

		// Rows are clipped to the area below the header; the hover test repeats these bounds so
		// clipped rows cannot be hovered.
		g.enableScissor(x, y + LIST_HEAD - 2, x + LIST_W, y + h - 3);
		int rowY = y + LIST_HEAD - (int) listScroll;
		for (HudModule module : modules) {
			boolean hover = !menu.isOpen() && Ui.inside(mouseX, mouseY, x + 4, rowY, LIST_W - 8, LIST_ROW - 2)
					&& mouseY < y + h - 3 && mouseY >= y + LIST_HEAD - 2;
			if (selection.contains(module)) {
				Ui.rect(g, x + 4, rowY, LIST_W - 8, LIST_ROW - 2, 6.0f, 0x2B3B82F6);
			} else if (hover) {
				Ui.rect(g, x + 4, rowY, LIST_W - 8, LIST_ROW - 2, 6.0f, 0x18FFFFFF);
			}
			Ui.toggle(g, x + GAP + 5, rowY + 4, module.isEnabled() ? 1 : 0);
			Ui.icon(g, module.icon(), x + GAP + 29, rowY + 4, 10, module.isEnabled() ? 0xFF93C5FD : 0xFF667186);
			String mname = Ui.ellipsize(module.name(), 104, Ui.Font.BODY);
			Ui.text(g, mname, x + GAP + 44, rowY + 5,
					module.isEnabled() ? 0xFFEEF2F8 : 0xFF667186, Ui.Font.BODY);
			// The last 24 pixels of a hovered row act as the settings button.
			boolean gear = hover && mouseX >= x + LIST_W - 24;
			if (gear) Ui.rect(g, x + LIST_W - 24, rowY + 1, 16, 16, 5, 0x22FFFFFF);
			Ui.icon(g, "options", x + LIST_W - 21, rowY + 4, 10, gear ? 0xFFEEF2F8 : 0xFF667186);
			rowY += LIST_ROW;
		}
		g.disableScissor();
	}

	private void listClick(double mx, double my) {
		int x = listX();
		int y = listY();
		if (my < y + LIST_HEAD - 2 || my >= y + listH() - 2) return;
		// Row index from the pointer offset under the header plus scroll; for example, a pointer
		// 45 pixels below the header with no scroll gives row 2, the third element.
		int index = (int) ((my - (y + LIST_HEAD) + listScroll) / LIST_ROW);
		List<HudModule> modules = ModuleManager.hud();
		if (index < 0 || index >= modules.size()) return;
		HudModule module = modules.get(index);
		click();
		// Three click zones: the settings button on the right, the toggle in the first 32 pixels,
		// and the rest of the row, which shows the element if needed and selects it.
		if (mx >= x + LIST_W - 24) {
			openSettings(module);
		} else if (mx < x + 32) {
			// Showing or hiding an element is recorded for undo before it happens.
			pushUndo(capture());
			module.setEnabled(!module.isEnabled());
		} else {
			if (!module.isEnabled()) {
				pushUndo(capture());
				module.setEnabled(true);
			}
			selectOnly(module);
		}
	}

	// ---- Auswahl ------------------------------------------------------------------

	private HudModule moduleAt(double mx, double my) {
		List<HudModule> ordered = ModuleManager.hudByLayer();
		// Searches from the top layer down, so the element drawn on top wins where elements
		// overlap; hit boxes include the EDGE margin.
		for (int i = ordered.size() - 1; i >= 0; i--) {
			HudModule m = ordered.get(i);
			if (!m.isEnabled()) continue;
			if (Ui.inside(mx, my, m.x() - EDGE, m.y() - EDGE, m.width() + EDGE * 2, m.height() + EDGE * 2)) return m;
		}
		return null;
	}

	/**
	 * Passing null clears the selection and the primary element.
	 */
	private void selectOnly(HudModule module) {
		selection.clear();
		primary = module;
		if (module != null) selection.add(module);
	}

	private List<HudModule> visibleModules() {
		return ModuleManager.hud().stream().filter(Module::isEnabled).toList();
	}

	private void openSettings(HudModule module) {
		selectOnly(module);
		menu.close();
		// Selects the element, closes the menu and switches to the settings screen, passing this
		// screen as its first argument.
		minecraft.gui.setScreen(new HeldixMenuScreen(this, Shell.Page.MODULES, module));
	}

	private void click() {
		minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
	}

	// ---- Kontextmenü --------------------------------------------------------------

	private void beforeMenuChange() {
		// ContextMenu receives this method and afterMenuChange in the constructor; together they
		// record a single undo entry for a menu change if the state differs.
		pendingMenu = capture();
	}

	private void afterMenuChange() {
		if (pendingMenu != null && !pendingMenu.equals(capture())) pushUndo(pendingMenu);
		pendingMenu = null;
		HeldixConfig.save();
	}

	private void openWidgetMenu(int x, int y, boolean keyboard) {
		menu.open(widgetItems(), x, y, width, height);
		if (keyboard) menu.selectFirst();
	}

	private void openSpaceMenu(int x, int y, boolean keyboard) {
		// Stores the click point so elements added from this menu appear there.
		menuX = x;
		menuY = y;
		menu.open(spaceItems(), x, y, width, height);
		if (keyboard) menu.selectFirst();
	}

	private void forSelection(Consumer<HudModule> action) {
		// Iterates over a copy, so the action may change the selection without disturbing the
		// loop.
		for (HudModule m : List.copyOf(selection)) action.accept(m);
	}

	private boolean allSelected(Function<HudModule, Boolean> test) {
		// An empty selection counts as not matching, so radio items appear unchecked.
		return !selection.isEmpty() && selection.stream().allMatch(test::apply);
	}

	private List<ContextMenu.Item> widgetItems() {
		// Needs a primary element; both callers open this menu only after a hit or a primary
		// check.
		HudModule m = primary;
		List<ContextMenu.Item> list = new ArrayList<>();
		list.add(new ContextMenu.Header(selection.size() > 1 ? selection.size() + " Elemente" : m.name(),
				selection.size() > 1 ? "hud" : m.icon()));

		list.add(new ContextMenu.Submenu("Ausrichtung", "list",
				() -> alignLabel(m.styleValue("style.align")), () -> {
			List<ContextMenu.Item> sub = new ArrayList<>();
			for (String align : HudStyles.ALIGNS) {
				sub.add(new ContextMenu.Radio(alignLabel(align),
					() -> allSelected(x -> align.equals(Objects.requireNonNullElse(x.styleValue("style.align"), "auto"))),
					() -> forSelection(x -> {
						// The position is read before changing the alignment and written back
						// afterwards, so changing alignment does not move the element on screen.
						int px = x.x();
						int py = x.y();
						x.setStyleValue("style.align", align.equals("auto") ? null : align);
						x.setPosition(px, py);
					})));
			}
			return sub;
		}));

		list.add(new ContextMenu.Submenu("Skalierung", "zoom", () -> percent(m.scale()), () -> {
			List<ContextMenu.Item> sub = new ArrayList<>();
			for (int percent : SCALES) {
				sub.add(new ContextMenu.Radio(percent + " %",
					() -> allSelected(x -> Math.round(x.scale() * 100.0f) == percent),
					() -> forSelection(x -> x.setScale(percent / 100.0))));
			}
			sub.add(new ContextMenu.Separator());
			sub.add(new ContextMenu.Radio("Kleiner (−5 %)", () -> false, () -> forSelection(x -> x.setScale(x.scale() - 0.05))));
			sub.add(new ContextMenu.Radio("Größer (+5 %)", () -> false, () -> forSelection(x -> x.setScale(x.scale() + 0.05))));
			return sub;
		}));

		list.add(new ContextMenu.Toggle("Hintergrund", "image",
				() -> HudStyles.resolve(m).background() != 0 || hasOwnBackground(m),
				value -> forSelection(x -> x.setStyleValue("style.bg",
						value == HudStyles.defaultBackground(HudStyles.kind()) ? null : value.toString()))));

		list.add(new ContextMenu.Submenu("Deckkraft", "eye",
				() -> m.styleValue("style.opacity") == null ? "Global" : percent(HudStyles.resolve(m).opacity()), () -> {
			List<ContextMenu.Item> sub = new ArrayList<>();
			sub.add(new ContextMenu.Radio("Wie global (" + percent(cfg().hudOpacity) + ")",
				() -> allSelected(x -> x.styleValue("style.opacity") == null),
				() -> forSelection(x -> x.setStyleValue("style.opacity", null))));
			for (int percent : OPACITIES) {
				sub.add(new ContextMenu.Radio(percent + " %",
					() -> allSelected(x -> x.styleValue("style.opacity") != null
							&& Math.round(HudStyles.resolve(x).opacity() * 100.0f) == percent),
					() -> forSelection(x -> {
						x.setStyleValue("style.opacity", String.valueOf(percent / 100.0));
						// Choosing an explicit opacity also turns on the element's own background
						// when the resolved background is 0.
						if (HudStyles.resolve(x).background() == 0) x.setStyleValue("style.bg", "true");
					})));
			}
			return sub;
		}));

		list.add(new ContextMenu.Submenu("Farben", "palette",
				() -> HudStyles.colorValue(HudStyles.resolve(m).accent()), () -> {
			List<ContextMenu.Item> sub = new ArrayList<>();
			sub.add(new ContextMenu.Header("Akzentfarbe", null));
			sub.add(new ContextMenu.Radio("Wie global",
					() -> allSelected(x -> x.styleValue("style.accent") == null),
					() -> forSelection(x -> x.setStyleValue("style.accent", null))));
			sub.add(new ContextMenu.Palette(Setting.Color.PALETTE,
					() -> ownColor(m, "style.accent"),
					c -> forSelection(x -> x.setStyleValue("style.accent", HudStyles.colorValue(c | 0xFF000000)))));
			sub.add(new ContextMenu.Separator());
			sub.add(new ContextMenu.Header("Textfarbe", null));
			sub.add(new ContextMenu.Radio("Wie global",
					() -> allSelected(x -> x.styleValue("style.text") == null),
					() -> forSelection(x -> x.setStyleValue("style.text", null))));
			sub.add(new ContextMenu.Palette(Setting.Color.PALETTE,
					() -> ownColor(m, "style.text"),
					c -> forSelection(x -> x.setStyleValue("style.text", HudStyles.colorValue(c | 0xFF000000)))));
			return sub;
		}));

		list.add(new ContextMenu.Toggle("Schatten", "lightbulb",
				() -> HudStyles.resolve(m).shadow(),
				value -> forSelection(x -> x.setStyleValue("style.shadow", value.toString()))));
		list.add(new ContextMenu.Toggle("Rahmen", "cube",
				() -> HudStyles.resolve(m).border(),
				value -> forSelection(x -> x.setStyleValue("style.border", value.toString()))));

		list.add(new ContextMenu.Separator());
		list.add(new ContextMenu.Submenu("Ebene", "list", () -> layerLabel(m), () -> {
			List<ContextMenu.Item> sub = new ArrayList<>();
			sub.add(new ContextMenu.Radio("Ganz nach vorn", () -> false,
					() -> forSelection(x -> x.setLayer(maxLayer(x) + 1))));
			sub.add(new ContextMenu.Radio("Eine Ebene nach vorn", () -> false,
					() -> forSelection(x -> x.setLayer(x.layer() + 1))));
			sub.add(new ContextMenu.Radio("Eine Ebene nach hinten", () -> false,
					() -> forSelection(x -> x.setLayer(x.layer() - 1))));
			sub.add(new ContextMenu.Radio("Ganz nach hinten", () -> false,
					() -> forSelection(x -> x.setLayer(minLayer(x) - 1))));
			return sub;
		}));
		list.add(new ContextMenu.Action("An Raster einrasten", "grid", this::snapSelectionToGrid));

		List<Setting> options = m.styleOptions();
		// Per-element style options are only offered when exactly one element is selected.
		if (selection.size() == 1 && !options.isEmpty()) {
			list.add(new ContextMenu.Submenu("Optionen: " + m.name(), "options", () -> "",
					() -> styleOptionItems(options)));
		}

		list.add(new ContextMenu.Separator());
		// Opening the settings is enabled only for a single selection.
		list.add(new ContextMenu.Action("Einstellungen öffnen", "options", null, selection.size() == 1, false,
				() -> openSettings(m)));
		list.add(new ContextMenu.Action("Zurücksetzen", "reset", () -> forSelection(HudModule::resetLayout)));
		list.add(new ContextMenu.Action("Ausblenden", "eye-off", "Entf", true, true,
				() -> forSelection(x -> x.setEnabled(false))));
		return list;
	}

	private static boolean hasOwnBackground(HudModule m) {
		return "true".equals(m.styleValue("style.bg"));
	}

	private static int ownColor(HudModule m, String key) {
		String value = m.styleValue(key);
		// Only "#" followed by 8 hex digits is accepted; anything else, including no value, gives
		// 0.
		if (value != null && value.matches("#[0-9A-Fa-f]{8}")) {
			// Parsed as a long and then cast, so values with the top bit set such as "#FF3B82F6"
			// become negative ints instead of failing as they would with Integer.parseInt.
			return (int) Long.parseLong(value.substring(1), 16);
		}
		return 0;
	}

	private static String alignLabel(String align) {
		// Null means automatic, and any unknown value also falls back to the automatic label.
		return switch (align == null ? "auto" : align) {
			case "left" -> "Links";
			case "center" -> "Mitte";
			case "right" -> "Rechts";
			default -> "Automatisch";
		};
	}

	private static String layerLabel(HudModule m) {
		int layer = m.layer();
		// Layer 0 gives an empty label, 2 gives "+2" and -1 gives "-1".
		return layer == 0 ? "" : layer > 0 ? "+" + layer : Integer.toString(layer);
	}

	private static int maxLayer(HudModule except) {
		// The element itself is excluded; with no other elements the result is 0.
		return ModuleManager.hud().stream().filter(m -> m != except).mapToInt(HudModule::layer).max().orElse(0);
	}

	private static int minLayer(HudModule except) {
		return ModuleManager.hud().stream().filter(m -> m != except).mapToInt(HudModule::layer).min().orElse(0);
	}

	private static List<ContextMenu.Item> styleOptionItems(List<Setting> options) {
		List<ContextMenu.Item> items = new ArrayList<>();
		// Maps each setting type to a menu item; setting types not listed here get no item.
		for (Setting setting : options) switch (setting) {
			case Setting.Toggle t -> items.add(new ContextMenu.Toggle(t.label(), null, t.get(), t.set()));
			case Setting.Choice c -> items.add(new ContextMenu.Submenu(c.label(), null,
					c::current, () -> {
					List<ContextMenu.Item> sub = new ArrayList<>();
					for (int i = 0; i < c.options().size(); i++) {
						// The loop index is copied into a local because lambdas can only capture
						// effectively final variables.
						int index = i;
						sub.add(new ContextMenu.Radio(c.options().get(i),
								() -> c.get().getAsInt() == index, () -> c.set().accept(index)));
					}
					return sub;
				}));
			case Setting.Color c -> items.add(new ContextMenu.Submenu(c.label(), null,
					() -> HudStyles.colorValue(c.get().getAsInt()),
					() -> List.of(new ContextMenu.Palette(c.palette(), c.get(), c.set()))));
			default -> {}
		}
		return items;
	}

	private List<ContextMenu.Item> spaceItems() {
		List<ContextMenu.Item> list = new ArrayList<>();
		list.add(new ContextMenu.Header("HUD", "hud"));

		list.add(new ContextMenu.Submenu("Widget hinzufügen", "plus", () -> "", () -> {
			List<ContextMenu.Item> sub = new ArrayList<>();
			// Only hidden elements are offered, because adding one means enabling it.
			for (HudModule m : ModuleManager.hud()) {
				if (m.isEnabled()) continue;
				sub.add(new ContextMenu.Action(m.name(), m.icon(), m.source(), true, false, () -> {
					m.setEnabled(true);
					// The new element is placed at the menu point, clamped on screen, and queued
					// for placeAfterDraw so it is placed again after its first preview pass.
					m.setPosition(Math.clamp(menuX, 0, Math.max(0, width - m.width())),
							Math.clamp(menuY, 0, Math.max(0, height - m.height())));
					placeAfterDraw = m;
					selectOnly(m);
				}));
			}
			// When nothing is hidden, a disabled placeholder entry is shown so the submenu is
			// never empty.
			if (sub.isEmpty()) sub.add(new ContextMenu.Action("Alle Elemente sind sichtbar", "check", null,
					false, false, () -> {}));
			return sub;
		}));
		list.add(new ContextMenu.Submenu("HUD-Stil", "palette",
				() -> HudStyles.NAMES.get(HudStyles.kind()), () -> {
			List<ContextMenu.Item> sub = new ArrayList<>();
			for (int i = 0; i < HudStyles.NAMES.size(); i++) {
				int index = i;
				sub.add(new ContextMenu.Radio(HudStyles.NAMES.get(i),
						() -> HudStyles.kind() == index, () -> cfg().hudStyle = index));
			}
			return sub;
		}));

		list.add(new ContextMenu.Toggle("Raster", "grid", () -> cfg().hudGrid, v -> cfg().hudGrid = v));
		list.add(new ContextMenu.Toggle("Hilfslinien", "crosshair", () -> cfg().hudGuides, v -> cfg().hudGuides = v));
		list.add(new ContextMenu.Toggle("Einrasten", "magnet", () -> cfg().hudSnap, v -> cfg().hudSnap = v));

		list.add(new ContextMenu.Separator());
		list.add(new ContextMenu.Action("Alles auswählen", "check", "Strg+A", !visibleModules().isEmpty(), false,
				this::selectAll));
		list.add(new ContextMenu.Action("Rückgängig", "undo", "Strg+Z", !undo.isEmpty(), false, this::undo));
		list.add(new ContextMenu.Action("Wiederholen", "refresh", "Strg+Y", !redo.isEmpty(), false, this::redo));

		list.add(new ContextMenu.Separator());
		list.add(new ContextMenu.Action("Alles zurücksetzen", "reset", null, true, true, this::resetEverything));
		return list;
	}

	private void selectAll() {
		selection.clear();
		selection.addAll(visibleModules());
		// The primary element becomes the first visible element in ModuleManager order.
		primary = selection.isEmpty() ? null : selection.iterator().next();
	}

	private void snapSelectionToGrid() {
		forSelection(m -> {
			// Rounds to the nearest grid line: x 23 gives 23/16 = 1.44 → 16, and x 24 gives 1.5 →
			// 32; the result is then clamped on screen.
			int x = Math.round(m.x() / (float) GRID) * GRID;
			int y = Math.round(m.y() / (float) GRID) * GRID;
			m.setPosition(Math.clamp(x, 0, Math.max(0, width - m.width())),
					Math.clamp(y, 0, Math.max(0, height - m.height())));
		});
	}

	// ---- Eingabe --------------------------------------------------------------------

	@Override
	public void mouseMoved(double mx, double my) {
		if (menu.isOpen()) menu.mouseMoved(mx, my);
		super.mouseMoved(mx, my);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mx = event.x();
		double my = event.y();

		// The open menu takes the click first.
		if (menu.isOpen()) {
			boolean inside = menu.mouseClicked(mx, my);
			if (event.button() != 3 || menu.isOpen()) {
				// Nur ein Klick mit Taste 3, der das Menü geschlossen hat, wird weiter ausgewertet.
				return inside;
			}
		}
		// Toolbar widgets are handled before the list and the elements.
		if (super.mouseClicked(event, doubleClick)) return true;

		if (overList(mx, my)) {
			if (event.button() == 1) listClick(mx, my);
			return true;
		}

		// Starting a resize stores the scale, size and position at the start; the size is at least
		// 1 so mouseDragged never divides by zero.
		if (event.button() == 1 && primary != null && selection.size() == 1 && onHandle(primary, mx, my)) {
			pending = capture();
			resizing = primary;
			resizeScale = primary.scale();
			resizeW = Math.max(1, primary.width());
			resizeH = Math.max(1, primary.height());
			resizeX = primary.x();
			resizeY = primary.y();
			return true;
		}
		// Clicks on the bar background are consumed so they do not start a marquee.
		if (overToolbar(mx, my)) return true;

		if (event.button() == 1) {
			HudModule hit = moduleAt(mx, my);
			if (hit != null) {
				// Shift-click toggles the element in the selection; if it was removed, no drag
				// starts.
				if (event.hasShiftDown()) {
					if (!selection.remove(hit)) selection.add(hit);
					primary = selection.contains(hit) ? hit : selection.isEmpty() ? null : selection.iterator().next();
					if (!selection.contains(hit)) return true;
				} else if (!selection.contains(hit)) {
					selectOnly(hit);
				} else {
					primary = hit;
				}
				startDrag(mx, my);
				return true;
			}
			// A click on empty space starts a marquee; with shift held, the current selection
			// stays as its base.
			if (!event.hasShiftDown()) selectOnly(null);
			marquee = true;
			marqueeX0 = marqueeX1 = mx;
			marqueeY0 = marqueeY1 = my;
			marqueeBase = new LinkedHashSet<>(selection);
			return true;
		}
		if (event.button() == 3) {
			HudModule hit = moduleAt(mx, my);
			click();
			if (hit != null) {
				// Right-clicking an element outside the selection replaces the selection; inside
				// it, the element only becomes primary, so the menu applies to the whole group.
				if (!selection.contains(hit)) selectOnly(hit);
				else primary = hit;
				openWidgetMenu((int) mx, (int) my, false);
			} else {
				openSpaceMenu((int) mx, (int) my, false);
			}
			return true;
		}
		return false;
	}

	private void startDrag(double mx, double my) {
		// The snapshot and the start positions are taken before anything moves, so mouseReleased
		// can tell whether the drag changed anything.
		pending = capture();
		dragging = true;
		dragStartX = mx;
		dragStartY = my;
		dragOrigins.clear();
		for (HudModule m : selection) dragOrigins.put(m, new int[] {m.x(), m.y()});
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		if (menu.isOpen()) return true;
		if (resizing != null) {
			// The scale factor is the larger of the two ratios of pointer distance from the fixed
			// top-left corner to the starting size. For example, start at x 100 with width 50, and
			// the pointer at x 200 gives 2; with a y ratio of 1.5 the scale doubles.
			double factor = Math.max((event.x() - resizeX) / resizeW, (event.y() - resizeY) / resizeH);
			resizing.setScale(resizeScale * factor);
			return true;
		}
		if (marquee) {
			marqueeX1 = event.x();
			marqueeY1 = event.y();
			updateMarquee();
			return true;
		}
		if (!dragging) return super.mouseDragged(event, dx, dy);

		int moveX = (int) Math.round(event.x() - dragStartX);
		int moveY = (int) Math.round(event.y() - dragStartY);
		// The bounding box of all start positions lets the group be clamped and snapped as one
		// unit, keeping the elements' relative layout.
		int x0 = Integer.MAX_VALUE;
		int y0 = Integer.MAX_VALUE;
		int x1 = Integer.MIN_VALUE;
		int y1 = Integer.MIN_VALUE;
		for (Map.Entry<HudModule, int[]> e : dragOrigins.entrySet()) {
			x0 = Math.min(x0, e.getValue()[0]);
			y0 = Math.min(y0, e.getValue()[1]);
			x1 = Math.max(x1, e.getValue()[0] + e.getKey().width());
			y1 = Math.max(y1, e.getValue()[1] + e.getKey().height());
		}
		if (dragOrigins.isEmpty()) return true;
		int bboxW = x1 - x0;
		int bboxH = y1 - y0;
		// For example, elements starting at x 10 (width 40) and x 60 (width 30) give a box from 10
		// to 90, 80 wide, which stays between 0 and width - 80.
		int newX = Math.clamp(x0 + moveX, 0, Math.max(0, width - bboxW));
		int newY = Math.clamp(y0 + moveY, 0, Math.max(0, height - bboxH));
		// Holding Control or Alt turns snapping off for this move.
		boolean free = event.hasControlDown() || event.hasAltDown();
		int[] snapped = snap(newX, newY, bboxW, bboxH, free);
		moveX = snapped[0] - x0;
		moveY = snapped[1] - y0;
		for (Map.Entry<HudModule, int[]> e : dragOrigins.entrySet()) {
			HudModule m = e.getKey();
			// Each element is clamped again on its own in case its own size differs from the box
			// edges.
			int targetX = Math.clamp(e.getValue()[0] + moveX, 0, Math.max(0, width - m.width()));
			int targetY = Math.clamp(e.getValue()[1] + moveY, 0, Math.max(0, height - m.height()));
			m.setPosition(targetX, targetY);
		}
		return true;
	}

	private void updateMarquee() {
		// The selection is rebuilt from the base on every move, so shrinking the rectangle removes
		// elements again; only strict overlap with the element's box counts.
		double x0 = Math.min(marqueeX0, marqueeX1);
		double y0 = Math.min(marqueeY0, marqueeY1);
		double x1 = Math.max(marqueeX0, marqueeX1);
		double y1 = Math.max(marqueeY0, marqueeY1);
		selection.clear();
		selection.addAll(marqueeBase);
		for (HudModule m : visibleModules()) {
			if (m.x() < x1 && m.x() + m.width() > x0 && m.y() < y1 && m.y() + m.height() > y0) selection.add(m);
		}
		primary = selection.isEmpty() ? null : selection.iterator().next();
	}

	/**
	 * Rastet die Position der Auswahl ein. Kandidaten mit kleinerer Priorität gewinnen
	 * (Bildschirmrand und -mitte vor Nachbarelementen vor Raster), bei gleicher Priorität der nähere.
	 */
	private int[] snap(int newX, int newY, int bboxW, int bboxH, boolean free) {
		// Old guides are cleared first so lines from an earlier move disappear even when nothing
		// snaps now.
		guides.clear();
		if (free || !cfg().hudSnap) return new int[] {newX, newY};

		List<SnapCandidate> xs = new ArrayList<>();
		List<SnapCandidate> ys = new ArrayList<>();
		// Priority 0 candidates: the screen edges inset by EDGE and the screen centre, for each
		// axis.
		xs.add(new SnapCandidate(EDGE, new Guide(true, EDGE, 0, height), 0));
		xs.add(new SnapCandidate(width - bboxW - EDGE, new Guide(true, width - EDGE, 0, height), 0));
		xs.add(new SnapCandidate((width - bboxW) / 2, new Guide(true, width / 2.0f, 0, height), 0));
		ys.add(new SnapCandidate(EDGE, new Guide(false, EDGE, 0, width), 0));
		ys.add(new SnapCandidate(height - bboxH - EDGE, new Guide(false, height - EDGE, 0, width), 0));
		ys.add(new SnapCandidate((height - bboxH) / 2, new Guide(false, height / 2.0f, 0, width), 0));

		for (HudModule other : visibleModules()) {
			if (selection.contains(other)) continue;
			int ox = other.x();
			int oy = other.y();
			int ow = other.width();
			int oh = other.height();
			// The neighbour guides span both boxes plus 4 pixels on each side.
			float span0Y = Math.min(newY, oy) - NEIGHBOR_GAP * 2;
			float span1Y = Math.max(newY + bboxH, oy + oh) + NEIGHBOR_GAP * 2;
			float span0X = Math.min(newX, ox) - NEIGHBOR_GAP * 2;
			float span1X = Math.max(newX + bboxW, ox + ow) + NEIGHBOR_GAP * 2;
			// Five candidates per axis for each neighbour: left edges aligned, right edges
			// aligned, centres aligned, placed just right of it, and placed just left of it, each
			// with a gap of NEIGHBOR_GAP.
			xs.add(new SnapCandidate(ox, new Guide(true, ox, span0Y, span1Y), 1));
			xs.add(new SnapCandidate(ox + ow - bboxW, new Guide(true, ox + ow, span0Y, span1Y), 1));
			xs.add(new SnapCandidate(ox + (ow - bboxW) / 2, new Guide(true, ox + ow / 2.0f, span0Y, span1Y), 1));
			xs.add(new SnapCandidate(ox + ow + NEIGHBOR_GAP, new Guide(true, ox + ow + 1.0f, span0Y, span1Y), 1));
			xs.add(new SnapCandidate(ox - bboxW - NEIGHBOR_GAP, new Guide(true, ox - 1.0f, span0Y, span1Y), 1));
			ys.add(new SnapCandidate(oy, new Guide(false, oy, span0X, span1X), 1));
			ys.add(new SnapCandidate(oy + oh - bboxH, new Guide(false, oy + oh, span0X, span1X), 1));
			ys.add(new SnapCandidate(oy + (oh - bboxH) / 2, new Guide(false, oy + oh / 2.0f, span0X, span1X), 1));
			ys.add(new SnapCandidate(oy + oh + NEIGHBOR_GAP, new Guide(false, oy + oh + 1.0f, span0X, span1X), 1));
			ys.add(new SnapCandidate(oy - bboxH - NEIGHBOR_GAP, new Guide(false, oy - 1.0f, span0X, span1X), 1));
		}
		if (cfg().hudGrid) {
			int gx = Math.round(newX / (float) GRID) * GRID;
			int gy = Math.round(newY / (float) GRID) * GRID;
			// Grid candidates have the lowest priority and no guide line.
			xs.add(new SnapCandidate(gx, null, 2));
			ys.add(new SnapCandidate(gy, null, 2));
		}

		int[] result = {newX, newY};
		for (int axis = 0; axis < 2; axis++) {
			List<SnapCandidate> candidates = axis == 0 ? xs : ys;
			int current = axis == 0 ? newX : newY;
			SnapCandidate best = null;
			for (SnapCandidate candidate : candidates) {
				int distance = Math.abs(candidate.value() - current);
				if (distance > SNAP) continue;
				// For example, at newX 7 the screen-edge candidate 2 (distance 5, priority 0)
				// beats a neighbour at 8 (distance 1, priority 1); with equal priority and equal
				// distance, the first candidate added wins.
				if (best == null || candidate.priority() < best.priority()
						|| candidate.priority() == best.priority()
						&& distance < Math.abs(best.value() - current)) {
					best = candidate;
				}
			}
			if (best == null) continue;
			int maxValue = axis == 0 ? Math.max(0, width - bboxW) : Math.max(0, height - bboxH);
			// The winning value is clamped on screen, and its guide is shown only if guides are
			// enabled.
			result[axis] = Math.clamp(best.value(), 0, maxValue);
			if (best.guide() != null && cfg().hudGuides) guides.add(best.guide());
		}
		return result;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		// Releases that do not end a drag, a resize or a marquee go to the default handler.
		if (!dragging && resizing == null && !marquee) return super.mouseReleased(event);
		// Fixes the resized element's corner one last time before the resize state is cleared.
		if (resizing != null) resizing.setPosition(resizeX, resizeY);
		dragging = false;
		resizing = null;
		marquee = false;
		guides.clear();
		dragOrigins.clear();
		// An undo entry is pushed only if the gesture actually changed the state.
		if (pending != null && !pending.equals(capture())) pushUndo(pending);
		pending = null;
		HeldixConfig.save();
		return true;
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		if (menu.isOpen()) return menu.mouseScrolled(mx, my, sy);
		if (overList(mx, my)) {
			// Each scroll step moves 20 pixels, and a positive sy scrolls back toward the top; the
			// value is clamped to 0..listMaxScroll.
			listScroll = Math.clamp(listScroll - sy * LIST_ROW, 0, listMaxScroll());
			return true;
		}
		HudModule hit = moduleAt(mx, my);
		// Scrolling over an element changes its scale by 5 %; if the scale does not change, no
		// undo entry is added.
		if (hit != null && sy != 0) {
			Snapshot before = capture();
			hit.setScale(hit.scale() + (sy > 0 ? 0.05 : -0.05));
			if (!before.equals(capture())) pushUndo(before);
			if (!selection.contains(hit)) selectOnly(hit);
			HeldixConfig.save();
			return true;
		}
		return super.mouseScrolled(mx, my, sx, sy);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = event.key();
		// While the menu is open, every key is consumed whether or not the menu handles it.
		if (menu.isOpen()) {
			if (menu.keyPressed(key)) return true;
			return true;
		}
		// Strg+Z, mit Umschalt wiederholen
		if (event.hasControlDown() && key == 29) {
			if (event.hasShiftDown()) redo();
			else undo();
			return true;
		}
		// Strg+Y
		if (event.hasControlDown() && key == 28) {
			redo();
			return true;
		}
		// Strg+A
		if (event.hasControlDown() && key == 4) {
			selectAll();
			return true;
		}
		// G
		if (key == 10) {
			cfg().hudGrid = !cfg().hudGrid;
			HeldixConfig.save();
			return true;
		}
		// Resets the positions and scales of all elements, but not when Control is held.
		if (key == 21 && !event.hasControlDown()) {
			resetAll();
			return true;
		}
		// Cycles the selection through the visible elements; with shift held, it goes backwards.
		if (key == 43) {
			selectNext(event.hasShiftDown() ? -1 : 1);
			return true;
		}
		// Kontextmenü per Tastatur
		if (key == 40 || key == 88 || key == 67 && event.hasShiftDown()) {
			// The menu opens at the centre of the primary element, or at the screen centre when
			// nothing is selected, with its first item focused.
			if (primary != null) openWidgetMenu(primary.x() + primary.width() / 2,
					primary.y() + primary.height() / 2, true);
			else openSpaceMenu(width / 2, height / 2, true);
			return true;
		}
		if (key == 41 && !selection.isEmpty()) {
			selectOnly(null);
			return true;
		}
		if (!selection.isEmpty()) {
			// Arrow keys move by 1 pixel, or 10 with shift held.
			int step = event.hasShiftDown() ? 10 : 1;
			int dx = event.isLeft() ? -step : event.isRight() ? step : 0;
			int dy = event.isUp() ? -step : event.isDown() ? step : 0;
			if (dx != 0 || dy != 0) {
				Snapshot before = capture();
				int left = selection.stream().mapToInt(HudModule::x).min().orElse(0);
				int top = selection.stream().mapToInt(HudModule::y).min().orElse(0);
				int right = selection.stream().mapToInt(m -> m.x() + m.width()).max().orElse(0);
				int bottom = selection.stream().mapToInt(m -> m.y() + m.height()).max().orElse(0);
				// The step is clamped so the selection's bounding box stays on screen; for
				// example, with left at 3, a step of -10 becomes -3, and the whole group moves by
				// the same amount.
				int moveX = Math.clamp(dx, -left, Math.max(0, width - right));
				int moveY = Math.clamp(dy, -top, Math.max(0, height - bottom));
				forSelection(m -> m.setPosition(m.x() + moveX, m.y() + moveY));
				if (!before.equals(capture())) pushUndo(before);
				HeldixConfig.save();
				return true;
			}
			// Auswahl ausblenden
			if (key == 76 || key == 42) {
				// The state is captured before hiding, so undo brings the elements back and apply
				// selects them again.
				pushUndo(capture());
				forSelection(m -> m.setEnabled(false));
				selectOnly(null);
				return true;
			}
		}
		return super.keyPressed(event);
	}

	private void selectNext(int direction) {
		List<HudModule> visible = visibleModules();
		if (visible.isEmpty()) return;
		// With no primary element, forward starts before index 0 and backward starts at 0, so the
		// step lands on the first or the last element; a primary element that is not visible has
		// index -1 and behaves like the forward case.
		int current = primary == null ? (direction > 0 ? -1 : 0) : visible.indexOf(primary);
		// floorMod wraps in both directions; for example, with 3 elements, index 2 plus 1 gives 0.
		selectOnly(visible.get(Math.floorMod(current + direction, visible.size())));
	}

	// ---- Zustand und Rückgängig -------------------------------------------------------

	private Snapshot capture() {
		// Elements are stored in ModuleManager order along with the global HUD style fields.
		Map<HudModule, HeldixConfig.ModuleState> states = new LinkedHashMap<>();
		for (HudModule m : ModuleManager.hud()) states.put(m, m.snapshot());
		HeldixConfig.Data c = cfg();
		return new Snapshot(states, c.hudStyle, c.hudOpacity, c.hudScale, c.hudAccent, c.hudBackground);
	}

	private void apply(Snapshot s) {
		for (Map.Entry<HudModule, HeldixConfig.ModuleState> entry : s.modules().entrySet()) {
			HudModule m = entry.getKey();
			// Elements that this restore shows again are selected; selectOnly clears first, so
			// only the last such element stays selected.
			boolean reappears = entry.getValue().enabled && !m.isEnabled();
			m.restore(entry.getValue());
			if (reappears) selectOnly(m);
		}
		HeldixConfig.Data c = cfg();
		c.hudStyle = s.style();
		c.hudOpacity = s.opacity();
		c.hudScale = s.scale();
		c.hudAccent = s.accent();
		c.hudBackground = s.background();
		// Elements that the restore hid are removed from the selection.
		selection.removeIf(m -> !m.isEnabled());
		HeldixConfig.save();
	}

	private void pushUndo(Snapshot snapshot) {
		// A snapshot equal to the top entry is not pushed twice.
		if (!undo.isEmpty() && undo.peek().equals(snapshot)) return;
		undo.push(snapshot);
		// Any new edit clears the redo history.
		redo.clear();
		while (undo.size() > UNDO_LIMIT) undo.removeLast();
	}

	private void undo() {
		Snapshot s = undo.poll();
		if (s == null) return;
		// The current state goes onto redo before the older one is applied.
		redo.push(capture());
		apply(s);
	}

	private void redo() {
		Snapshot s = redo.poll();
		if (s == null) return;
		// Pushes directly instead of calling pushUndo, so the remaining redo entries are kept.
		undo.push(capture());
		apply(s);
	}

	private void resetAll() {
		// Only positions are reset and scales set to 1.0; styles and visibility are kept, and the
		// step can be undone.
		pushUndo(capture());
		for (HudModule m : ModuleManager.hud()) {
			m.resetPosition();
			m.setScale(1.0);
		}
		HeldixConfig.save();
	}

	private void resetEverything() {
		for (HudModule m : ModuleManager.hud()) m.resetLayout();
		// A fresh Data instance supplies the default values of the global HUD fields.
		HeldixConfig.Data defaults = new HeldixConfig.Data();
		HeldixConfig.Data c = cfg();
		c.hudStyle = defaults.hudStyle;
		c.hudOpacity = defaults.hudOpacity;
		c.hudScale = defaults.hudScale;
		c.hudAccent = defaults.hudAccent;
		c.hudBackground = defaults.hudBackground;
	}

	public String selectedName() {
		return primary == null ? null : primary.name();
	}

	public List<String> selectedIds() {
		// IDs come in selection order.
		return selection.stream().map(Module::id).toList();
	}

	public int undoSize() {
		return undo.size();
	}

	public int redoSize() {
		return redo.size();
	}

	public ContextMenu contextMenu() {
		return menu;
	}

	public List<Guide> guides() {
		// Returns a copy, so callers cannot change the live guide list.
		return List.copyOf(guides);
	}

	public boolean isFree(double mx, double my) {
		// True only for an on-screen point not covered by the menu, the toolbar, the open list or
		// any element.
		return !menu.isOpen() && !overToolbar(mx, my) && !overList(mx, my) && moduleAt(mx, my) == null
				&& mx >= 0 && my >= 0 && mx < width && my < height;
	}

	public int[] freePointNear(int startX, int startY) {
		// Searches square rings of growing radius in 3-pixel steps, checking points on the top and
		// bottom rows and then the swapped left and right columns. It returns the first free
		// point, or null if none is found; radius 0 checks the start point itself.
		for (int r = 0; r < Math.max(width, height); r += HANDLE / 2) {
			for (int dx = -r; dx <= r; dx += HANDLE / 2) {
				for (int dy : new int[] {-r, r}) {
					if (isFree(startX + dx, startY + dy)) return new int[] {startX + dx, startY + dy};
					if (isFree(startX + dy, startY + dx)) return new int[] {startX + dy, startY + dx};
				}
			}
		}
		return null;
	}

	public int[] handleCenter() {
		// Needs a primary element; the point returned is the same centre drawHandle uses.
		if (primary == null) throw new IllegalStateException("Kein Element ausgewählt");
		return new int[] {primary.x() + primary.width() + EDGE, primary.y() + primary.height() + EDGE};
	}

	@Override
	public boolean isPauseScreen() {
		// Returning false keeps the game running while the editor is open.
		return false;
	}

	@Override
	public void onClose() {
		// Saves before returning to the parent screen.
		HeldixConfig.save();
		minecraft.gui.setScreen(parent);
	}
}
