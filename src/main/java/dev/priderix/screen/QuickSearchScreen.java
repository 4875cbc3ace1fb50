/*
 * Builds an index of jump targets the first time the screen initializes: shell pages, modules with
 * their key bindings and settings, client settings, installed addons, store entries, online
 * friends and waypoints of the current world. Every edit to the search field runs filter, which
 * uses normalize and score to rebuild results and resets the selection and scroll. The keyboard,
 * real mouse movement and clicks move selected. activate then records the hit's key in the shared
 * RECENT list before running the hit's action. The parent shell stays laid out underneath, is
 * drawn every frame, and is where closing returns.
 */
package dev.priderix.screen;

import dev.priderix.addon.AddonManager;
import dev.priderix.addon.AddonStore;
import dev.priderix.addon.LoadedAddon;
import dev.priderix.module.ModuleManager;
import dev.priderix.module.Setting;
import dev.priderix.social.Social;
import dev.priderix.ui.Draw;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;
import dev.priderix.waypoint.Waypoints;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Heldix quick search: type to search pages, modules, every setting, addons,
 * store entries, friends and waypoints. Deep entries (a module's toggle key, an
 * individual setting) land on the exact page with the entry highlighted.
 *
 * <p>Hovering alone never changes the selection (otherwise the mouse would fight
 * the arrow keys); only the keyboard and real mouse movement steer. The result
 * list is rebuilt on every keystroke; per-frame drawing is limited to the
 * visible rows.</p>
 */
public class QuickSearchScreen extends Screen {
	/**
	 * Fixed row height in pixels. The list height, hover and click hit-testing (y offset divided
	 * by ROW_H), wheel steps and page steps all derive from it, and drawRow's fixed offsets assume
	 * it.
	 */
	private static final int ROW_H = 26;

	/**
	 * Keys of recently activated hits, newest first, capped at five by activate. It is static, so
	 * it outlives each screen instance. Keys are stored rather than Hit objects because each
	 * instance builds its own index, and filter matches the keys back against it.
	 */
	private static final List<String> RECENT = new ArrayList<>();

	/** One entry: a jump target with a path, an icon and an action. */
	public record Hit(String key, String title, String path, String icon, Kind kind, String keywords, Runnable action) {}

	/**
	 * Declaration order matters: filter breaks score ties by ordinal, so PAGE sorts before MODULE,
	 * and so on. label is the tag drawn at the right of each row.
	 */
	public enum Kind {
		PAGE("Seite"),
		MODULE("Modul"),
		SETTING("Einstellung"),
		ADDON("Addon"),
		STORE("Store"),
		FRIEND("Freund"),
		WAYPOINT("Wegpunkt");

		final String label;

		Kind(String label) {
			this.label = label;
		}
	}

	private final ShellScreen parent;
	/**
	 * Start time for the fade and slide-in animation in extractRenderState.
	 */
	private final long openedAt = System.nanoTime();

	/**
	 * Null until the first init; later init calls on resize reuse it, so the index reflects the
	 * state when the screen opened.
	 */
	private List<Hit> all;
	private List<Hit> results = List.of();
	private SearchField field;
	/**
	 * Kept across init calls, so a resize restores the typed text into the newly created field.
	 */
	private String query = "";
	private int selected;
	/**
	 * Pixel offset of the list, kept within 0..maxScroll() by reveal and mouseScrolled.
	 */
	private double scroll;

	/**
	 * Computed in init and shared by drawing, hit-testing and scrolling.
	 */
	private int panelX, panelY, panelW, panelH, listY, listH;
	/**
	 * NaN until the first frame, so the first frame is never treated as mouse movement.
	 */
	private double lastMouseX = Double.NaN, lastMouseY = Double.NaN;

	private QuickSearchScreen(ShellScreen parent) {
		super(Component.literal("Schnellsuche"));
		this.parent = parent;
	}

	/** Opens the quick search over the given shell (does nothing for any other screen). */
	public static void open(Screen from) {
		// Any other screen is ignored, because this screen draws a ShellScreen behind itself and
		// returns to it on close.
		if (from instanceof ShellScreen shell) {
			Minecraft.getInstance().gui.setScreen(new QuickSearchScreen(shell));
		}
	}

	@Override
	protected void init() {
		// The parent is drawn underneath every frame, so it must be laid out for the same window
		// size as this screen.
		if (parent.width != width || parent.height != height) {
			parent.resize(width, height);
		}
		if (all == null) {
			all = index(minecraft, parent);
		}

		// Example for a 400x300 window: panelW = min(460, 376) = 376, panelX = 12, panelY = max(8,
		// min(50, 70)) = 50, maxRows = max(3, min(9, 180 / 26 = 6)) = 6, listH = 156, panelH =
		// 218.
		panelW = Math.min(460, width - 24);
		panelX = (width - panelW) / 2;
		panelY = Math.max(8, Math.min(height / 6, 70));
		int maxRows = Math.max(3, Math.min(9, (height - panelY - 70) / ROW_H));
		listY = panelY + 40;
		listH = maxRows * ROW_H;
		panelH = 40 + listH + 22;

		field = new SearchField(panelX + 10, panelY + 10, panelW - 20, 22, "Seiten, Module, Einstellungen, Freunde …")
				.keepOnEscape();
		field.setValue(query);
		// Each edit updates query and refilters, which also puts the selection back on the first
		// result.
		field.setResponder(text -> {
			query = text;
			filter();
		});
		field.setOnEnter(this::activate);
		addRenderableWidget(field);
		setInitialFocus(field);
		// With an empty query this shows the recent entries followed by all pages as soon as the
		// screen opens.
		filter();
	}

	/** Lowercases, turns "ß" into "ss" and strips accents (umlauts match plain letters). */
	static String normalize(String text) {
		if (text == null) {
			return "";
		}
		// Example: "Größe" lowercases to "größe", becomes "grösse", NFD splits ö into o plus a
		// combining mark, and stripping \p{M} leaves "grosse".
		return Normalizer.normalize(text.toLowerCase(Locale.ROOT).replace("ß", "ss"), Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "");
	}

	/**
	 * Match score for a query (already normalized): exact title &gt; word start &gt;
	 * anywhere in the title &gt; path/keywords. Multi-word queries need every word
	 * (in any order). 0 = no hit.
	 */
	static int score(Hit hit, String query) {
		// The checks run from most to least specific, and the first match wins. Example: query
		// "ein" against "Zoom ein/aus (Taste)" normalizes to "zoom ein/aus (taste)". The title is
		// not equal and does not start with "ein", but splitting gives the words zoom, ein, aus
		// and taste, so it scores 80.
		String title = normalize(hit.title());
		if (title.equals(query)) {
			return 100;
		}
		if (title.startsWith(query)) {
			return 90;
		}
		for (String word : title.split("[\\s/&·(),.-]+")) {
			if (word.startsWith(query)) {
				return 80;
			}
		}
		if (title.contains(query)) {
			return 70;
		}
		// Path and keywords are searched together, so page keywords, module descriptions and
		// setting descriptions are matched here at lower scores than any title match.
		String rest = normalize(hit.path() + " " + hit.keywords());
		for (String word : rest.split("[\\s/&·(),.-]+")) {
			if (word.startsWith(query)) {
				return 45;
			}
		}
		if (rest.contains(query)) {
			return 35;
		}
		// Reached only when the whole query failed as one string. Each token must then appear
		// somewhere in title plus rest. Example: "zoom taste" is not contained in "zoom ein/aus
		// (taste)", but both tokens are, so it scores 30.
		String[] tokens = query.split("\\s+");
		if (tokens.length > 1) {
			String everything = title + " " + rest;
			for (String token : tokens) {
				if (!everything.contains(token)) {
					return 0;
				}
			}
			return 30;
		}
		return 0;
	}

	private void filter() {
		// score expects a query that is already normalized and stripped, so it is prepared once
		// here rather than per hit.
		String q = normalize(query.strip());
		List<Hit> list = new ArrayList<>();
		if (q.isEmpty()) {
			// No query yet: recently used first, then all pages.
			for (String key : RECENT) {
				for (Hit hit : all) {
					if (hit.key().equals(key)) {
						list.add(hit);
					}
				}
			}
			for (Hit hit : all) {
				if (hit.kind() == Kind.PAGE && !list.contains(hit)) {
					list.add(hit);
				}
			}
		} else {
			record Scored(Hit hit, int score) {}
			List<Scored> scored = new ArrayList<>();
			for (Hit hit : all) {
				int score = score(hit, q);
				if (score > 0) {
					// Recent hits get +5. Example: a recent path match scoring 35 becomes 40,
					// ahead of other 35s but still below a 45 word match.
					scored.add(new Scored(hit, score + (RECENT.contains(hit.key()) ? 5 : 0)));
				}
			}
			// Sorted by descending score, then Kind order. List.sort is stable, so hits that tie
			// on both keep their index order.
			scored.sort(Comparator.<Scored>comparingInt(s -> -s.score()).thenComparingInt(s -> s.hit().kind().ordinal()));
			// At most 60 hits are kept, which bounds the per-frame loop and the list height.
			for (Scored s : scored.subList(0, Math.min(60, scored.size()))) {
				list.add(s.hit());
			}
		}
		results = list;
		// Resetting here keeps selected and scroll valid for the new, possibly shorter list.
		selected = 0;
		scroll = 0;
	}

	/** The titles of the current results. */
	public List<String> resultTitles() {
		return results.stream().map(Hit::title).toList();
	}

	/** Puts text into the field and filters the results. */
	public void type(String text) {
		// query is set and filter runs here directly, so results follow the text without relying
		// on the field's responder.
		field.setValue(text);
		query = text;
		filter();
	}

	private void activate() {
		// Covers an empty result list, where selected is 0 but there is no row.
		if (selected < 0 || selected >= results.size()) {
			return;
		}
		Hit hit = results.get(selected);
		// Moves the key to the front without duplicates and trims to five. Example: picking the
		// third of [a,b,c,d,e] gives [c,a,b,d,e].
		RECENT.remove(hit.key());
		RECENT.addFirst(hit.key());
		while (RECENT.size() > 5) {
			RECENT.removeLast();
		}
		minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
		// The action runs after the recent list is updated, so the list still records the pick
		// when the action replaces this screen.
		hit.action().run();
	}

	/** Extra search words per page. */
	private static String pageKeywords(Shell.Page page) {
		// Extra lowercase words that score matches against the path. A page without an entry gets
		// an empty string, so only its title and path match.
		return switch (page) {
			case OVERVIEW -> "start dashboard schnellschalter hinweise";
			case MODULES -> "funktionen hud widgets";
			case SHADER -> "grafik farben bloom tiefenschärfe";
			case PERFORMANCE -> "fps leistung performance ruckeln";
			case WAYPOINTS -> "koordinaten markierung";
			case ADDONS -> "mods addons installiert";
			case STORE -> "addon store herunterladen installieren";
			case CAPE -> "umhang";
			case COSMETICS -> "hut hüte flügel aura partikel begleiter";
			case FRIENDS -> "freundesliste online favoriten vorschläge profil";
			case PARTY -> "party gruppe leiter folgen beitreten voice";
			case MESSAGES -> "chat schreiben";
			case REQUESTS -> "freundschaftsanfrage";
			case PRIVACY -> "datenschutz sichtbar blockiert";
			case ACCOUNTS -> "konto wechseln account microsoft";
			case SETTINGS -> "einstellungen design hud tasten";
			case INFO -> "version mods geladen";
			case HUD -> "hud editor widgets verschieben anordnen";
			case OPTIONS -> "minecraft optionen steuerung tasten video sound sprache";
			case WORLDS -> "welt einzelspieler singleplayer";
			case SERVERS -> "server mehrspieler multiplayer";
			case HELDIX_WORLDS -> "welt teilen freunde beitreten adresse sicherung";
			case PAUSE -> "pause";
			case RESUME -> "weiterspielen";
			case QUIT -> "spiel beenden schließen";
			default -> "";
		};
	}

	/** All searchable targets. */
	static List<Hit> index(Minecraft minecraft, ShellScreen from) {
		// Decides which pages are visible, the back target of opened menus, and whether waypoints
		// are indexed.
		boolean inGame = minecraft.level != null;
		List<Hit> hits = new ArrayList<>();
		// Menus opened from a hit go back to a new title screen when no world is loaded; in a
		// world they get null.
		Screen back = inGame ? null : new TitleScreen();

		// Pages (each visible sub-tab is its own jump target)
		for (Shell.Page page : Shell.Page.values()) {
			// A sub-tab is also skipped when its head page is hidden.
			if (!page.visible(inGame) || !page.head().visible(inGame)) {
				continue;
			}
			// A head page is listed under its own title. A sub-tab is listed by its label, with
			// page.title() appended to the section path.
			boolean head = page.head() == page;
			String title = head ? page.title() : page.label;
			String path = head ? page.section.label : page.section.label + " › " + page.title();
			Runnable action = () -> Shell.open(minecraft, page, from);
			hits.add(new Hit("page:" + page.name(), title, path, page.icon, Kind.PAGE, pageKeywords(page), action));
		}

		// Modules + their settings (deep: the module settings screen pre-selects the target)
		for (dev.priderix.module.Module module : ModuleManager.all()) {
			String where = module.source() != null ? "Module › Addon " + module.source() : "Module";
			// The on/off state in the path is captured when the index is built and does not update
			// while the search is open.
			hits.add(new Hit("module:" + module.id(), module.name(), where + " · " + (module.isEnabled() ? "an" : "aus"),
					module.icon(), Kind.MODULE, module.description(),
					() -> minecraft.gui.setScreen(HeldixMenuScreen.moduleSettings(back, module, null))));
			// Keybinding entries: "<module> ein/aus" and every other key binding
			for (Setting key : module.keys()) {
				// The toggle key labeled "Ein/Aus" gets the module name, so the toggles of
				// different modules are told apart in results.
				String title = key.label().equals("Ein/Aus") ? module.name() + " ein/aus (Taste)" : key.label() + " (Taste)";
				// The ":key:" segment keeps a key binding's key distinct from a setting with the
				// same label.
				hits.add(new Hit("module:" + module.id() + ":key:" + key.label(), title,
						"Module › " + module.name() + " › Tasten", "keyboard", Kind.SETTING,
						"taste tastenbelegung keybind " + key.description(),
						() -> minecraft.gui.setScreen(HeldixMenuScreen.moduleSettings(back, module, key.label()))));
			}
			for (Setting setting : module.settings()) {
				hits.add(new Hit("module:" + module.id() + ":" + setting.label(), setting.label(),
						"Module › " + module.name(), module.icon(), Kind.SETTING, setting.description(),
						() -> minecraft.gui.setScreen(HeldixMenuScreen.moduleSettings(back, module, setting.label()))));
			}
		}

		// Client settings (lands on the page with the entry highlighted)
		for (HeldixMenuScreen.SettingEntry entry : HeldixMenuScreen.searchableSettings()) {
			String path = entry.page().section.label + " › " + entry.page().title()
					+ (entry.group() != null ? " › " + entry.group() : "");
			hits.add(new Hit("setting:" + entry.page().name() + ":" + entry.label(), entry.label(), path,
					entry.page().icon, Kind.SETTING, entry.description(),
					() -> minecraft.gui.setScreen(HeldixMenuScreen.highlighted(back, entry.page(), entry.tab(),
							"setting:" + entry.label()))));
		}

		// Installed addons
		for (LoadedAddon addon : AddonManager.addons()) {
			hits.add(new Hit("addon:" + addon.id(), addon.name(), "Mods & Addons › Installiert · " + addon.version(),
					addon.icon(), Kind.ADDON, addon.description(),
					() -> minecraft.gui.setScreen(
							HeldixMenuScreen.highlighted(back, Shell.Page.ADDONS, null, "addon:" + addon.id()))));
		}

		// Store entries (only once the store is loaded)
		if (AddonStore.status() == AddonStore.Status.READY) {
			for (AddonStore.Entry entry : AddonStore.entries()) {
				hits.add(new Hit("store:" + entry.id(), entry.name(), "Mods & Addons › Store", "download", Kind.STORE,
						entry.summary(),
						() -> minecraft.gui.setScreen(
								HeldixMenuScreen.highlighted(back, Shell.Page.STORE, null, "store:" + entry.id()))));
			}
		}

		// Friends (online only)
		if (Social.online()) {
			for (Social.Friend friend : Social.friends()) {
				hits.add(new Hit("friend:" + friend.uuid(), friend.name(), "Freunde · " + friend.activity(), "user",
						Kind.FRIEND, "nachricht chat",
						() -> minecraft.gui.setScreen(new HeldixMenuScreen(back, friend.uuid(), friend.name()))));
			}
		}

		// Waypoints of the current world
		if (inGame) {
			for (Waypoints.Waypoint waypoint : Waypoints.current(minecraft)) {
				// Waypoints with equal names share a key, so a recent key lists every one of them.
				hits.add(new Hit("waypoint:" + waypoint.name, waypoint.name, "Wegpunkte · " + waypoint.coordinates(),
						"pin", Kind.WAYPOINT, "",
						() -> Shell.open(minecraft, Shell.Page.WAYPOINTS, from)));
			}
		}
		return hits;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		// Live backdrop: the parent screen keeps drawing behind the veil.
		parent.extractBackground(g, -1, -1, delta);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		// The parent is drawn with mouse at -1,-1, so nothing in it reacts to hover behind the
		// panel.
		parent.extractRenderState(g, -1, -1, delta);
		// Dim behind the search panel.
		g.nextStratum();
		// t is the eased elapsed time in units of 160 ms. It scales the veil alpha and drives the
		// panel's slide-in.
		float t = Draw.easeOut((System.nanoTime() - openedAt) / 160_000_000f);
		g.fill(0, 0, width, height, Ui.withAlpha(0x99060A13, t));

		// Search panel: shadow + card (slides in).
		int offset = Math.round((1f - t) * 6f);
		// At t = 0 the card sits 6 px lower; at t = 1 the offset is 0.
		Ui.shadow(g, panelX, panelY + offset, panelW, panelH, 0.7f * t);
		Ui.rect(g, panelX, panelY + offset, panelW, panelH, 12f, Ui.withAlpha(0xF7111724, t));
		Ui.outline(g, panelX, panelY + offset, panelW, panelH, 12f, Ui.withAlpha(0x2AFFFFFF, t));

		// Widgets (the search field); remember whether the mouse really moved.
		super.extractRenderState(g, mouseX, mouseY, delta);
		// The 0.5 px threshold ignores redraws at the same position. A stationary pointer
		// therefore never overrides keyboard selection.
		boolean moved = !Double.isNaN(lastMouseX)
				&& (Math.abs(mouseX - lastMouseX) > 0.5 || Math.abs(mouseY - lastMouseY) > 0.5);
		lastMouseX = mouseX;
		lastMouseY = mouseY;

		// Hover steers only on real mouse movement.
		if (moved && Ui.inside(mouseX, mouseY, panelX, listY, panelW, listH)) {
			// Example: mouseY = listY + 60 with scroll 26 gives (60 + 26) / 26 = 3, the fourth
			// row.
			int index = (int) ((mouseY - listY + scroll) / ROW_H);
			if (index >= 0 && index < results.size()) {
				selected = index;
			}
		}

		// Clips rows that are partly scrolled past the list's top or bottom edge.
		g.enableScissor(panelX + 1, listY, panelX + panelW - 1, listY + listH);
		if (results.isEmpty()) {
			Ui.textCentered(g, query.isBlank() ? "Tippe, um zu suchen" : "Nichts gefunden für „"
					+ Ui.ellipsize(query.strip(), panelW - 140, Ui.Font.BODY) + "“",
					panelX + panelW / 2, listY + 18, 0xFF9BA6B8, Ui.Font.BODY);
		}
		// Section label ("ZULETZT") above the list — only in idle state (query empty)
		String heading = query.isBlank() ? (RECENT.isEmpty() ? null : "ZULETZT") : null;
		int y = listY - (int) scroll;
		for (int i = 0; i < results.size(); i++) {
			// Only rows overlapping the visible band are drawn. y still advances for every row so
			// positions stay correct.
			if (y + ROW_H >= listY && y <= listY + listH) {
				drawRow(g, results.get(i), i, y);
			}
			y += ROW_H;
		}
		g.disableScissor();
		// The heading sits above listY, so it is drawn after the scissor ends, and only when the
		// list is at the top.
		if (heading != null && scroll < 1) {
			Ui.text(g, heading, panelX + 14, listY - 9, 0xFF667186, Ui.Font.SMALL);
		}
		Ui.scrollbar(g, panelX + panelW - 6, listY, listH, scroll, maxScroll());

		// Hint bar
		int fy = panelY + panelH - 15;
		Ui.hline(g, panelX + 1, panelX + panelW - 1, fy - 6, 0x16FFFFFF);
		String keys = "↑↓ wählen  ·  Enter öffnen  ·  Esc zurück";
		Ui.text(g, Ui.ellipsize(keys, panelW - 90, Ui.Font.SMALL), panelX + 12, fy, 0xFF667186, Ui.Font.SMALL);
		String count = results.size() == 1 ? "1 Treffer" : results.size() + " Treffer";
		if (!query.isBlank()) {
			Ui.textRight(g, count, panelX + panelW - 12, fy, 0xFF667186, Ui.Font.SMALL);
		}
		Ui.drawTooltip(g, width, height);
	}

	private void drawRow(GuiGraphicsExtractor g, Hit hit, int index, int y) {
		int x = panelX + 6;
		int w = panelW - 12;
		boolean on = index == selected;
		if (on) {
			Ui.rect(g, x, y + 1, w, ROW_H - 2, 7f, 0x333B82F6);
			Ui.outline(g, x, y + 1, w, ROW_H - 2, 7f, 0x553B82F6);
		}
		Ui.rect(g, x + 6, y + 5, 16, 16, 5f, on ? 0x553B82F6 : 0x22FFFFFF);
		Ui.icon(g, Ui.hasIcon(hit.icon()) ? hit.icon() : "search", x + 9, y + 8, 10, on ? -1 : 0xFF93C5FD);

		// Kind tag on the right, title + path filling the rest of the row.
		String kind = hit.kind().label;
		int kindW = Ui.width(kind, Ui.Font.SMALL) + 10;
		// 30 px go to the icon and its gap (text starts at x + 30), and the rest leaves room for
		// the kind tag and spacing.
		int textW = w - 34 - kindW - 10;
		String title = Ui.ellipsize(hit.title(), textW, Ui.Font.LABEL);
		Ui.text(g, title, x + 30, y + 5, 0xFFEEF2F8, Ui.Font.LABEL);
		Ui.text(g, Ui.ellipsize(hit.path(), textW, Ui.Font.SMALL), x + 30, y + 15,
				on ? 0xFF9BA6B8 : 0xFF667186, Ui.Font.SMALL);
		int kx = x + w - 8 - kindW;
		Ui.rect(g, kx, y + 8, kindW, 11, 5.5f, on ? 0x333B82F6 : 0x10FFFFFF);
		Ui.textCentered(g, kind, kx + kindW / 2, y + 10, on ? 0xFF93C5FD : 0xFF667186, Ui.Font.SMALL);
	}

	private int maxScroll() {
		// Example: 10 results with listH 156 give 260 - 156 = 104 px of scroll.
		return Math.max(0, results.size() * ROW_H - listH);
	}

	/** Scrolls the selection fully into view (after keyboard moves). */
	private void reveal() {
		// Example: selected 7 gives top 182. With scroll 0 and listH 156, 182 + 26 > 156, so
		// scroll becomes 52, and the row ends exactly at the list bottom.
		int top = selected * ROW_H;
		if (top < scroll) {
			scroll = top;
		} else if (top + ROW_H > scroll + listH) {
			scroll = top + ROW_H - listH;
		}
		scroll = Math.clamp(scroll, 0, maxScroll());
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = event.key();
		// Down, or Tab without Shift
		if (key == 81 || (key == 43 && !event.hasShiftDown())) {
			if (!results.isEmpty()) {
				selected = Math.min(results.size() - 1, selected + 1);
			}
			reveal();
			return true;
		}
		// Up, or Shift+Tab
		if (key == 82 || key == 43) {
			selected = Math.max(0, selected - 1);
			reveal();
			return true;
		}
		// Page down
		if (key == 78) {
			// One page step equals the number of visible rows, listH / ROW_H.
			selected = Math.min(results.size() - 1, selected + listH / ROW_H);
			reveal();
			return true;
		}
		// Page up
		if (key == 75) {
			selected = Math.max(0, selected - listH / ROW_H);
			reveal();
			return true;
		}
		// Enter / keypad Enter
		if (key == 40 || key == 88) {
			activate();
			return true;
		}
		// Ctrl with key 14 closes the search
		if ((event.hasControlDown() || event.hasControlDownWithQuirk()) && key == 14) {
			onClose();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// The search field gets the click first, so clicks on it never activate a row or close the
		// screen.
		if (super.mouseClicked(event, doubleClick)) {
			return true;
		}
		// A click inside the list but below the last row is consumed without running anything.
		if (Ui.inside(event.x(), event.y(), panelX, listY, panelW, listH)) {
			int index = (int) ((event.y() - listY + scroll) / ROW_H);
			if (index >= 0 && index < results.size()) {
				selected = index;
				activate();
			}
			return true;
		}
		// A click outside the panel closes the search. A click on the panel outside the field and
		// list falls through as unhandled.
		if (!Ui.inside(event.x(), event.y(), panelX, panelY, panelW, panelH)) {
			onClose();
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// One wheel notch scrolls one row height. The event is always consumed, even when the list
		// fits.
		scroll = Math.clamp(scroll - scrollY * ROW_H, 0, maxScroll());
		return true;
	}

	@Override
	public void onClose() {
		// Closing always returns to the parent shell rather than to whatever screen the shell came
		// from.
		minecraft.gui.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		// The search pauses the game exactly when the shell under it would.
		return parent.isPauseScreen();
	}
}
