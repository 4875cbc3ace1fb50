/*
 * Builds the row lists that the menu screen lays out for its overview and friends pages, and
 * handles choosing a cosmetic. Each page builder appends `Row` objects to a list it is given. A
 * row reports its height for a width, draws at the position and width the layout hands it, and may
 * take a click; simple rows are wrapped in cards and placed side by side. Shared screen state ties
 * the parts together: `settingCenters` is refilled while rows draw, `cosmeticPending` blocks a
 * second cosmetic choice while one is in flight, and `pageInput`/`pageMessage` decide which input
 * and message rows the friends page shows.
 */
package dev.priderix.screen;

import dev.priderix.PrideRix;
import dev.priderix.addon.AddonManager;
import dev.priderix.addon.AddonStore;
import dev.priderix.config.HeldixConfig;
import dev.priderix.cosmetic.CosmeticCatalog;
import dev.priderix.cosmetic.Cosmetics;
import dev.priderix.hud.Notifications;
import dev.priderix.loader.HeldixLoader;
import dev.priderix.module.ModuleManager;
import dev.priderix.module.QuickModules;
import dev.priderix.module.Setting;
import dev.priderix.social.Messages;
import dev.priderix.social.Party;
import dev.priderix.social.Social;
import dev.priderix.social.Suggestions;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;
import dev.priderix.waypoint.Waypoints;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

public class HeldixMenuScreen extends ShellScreen {
	private Filter filter = Filter.ALL;
	private List<Row> rows = List.of();
	/**
	 * Filled during drawing, not when building: each quick toggle card stores its center under
	 * "quick:" plus its index, so the map holds positions from the most recent frame only.
	 */
	private final Map<String, int[]> settingCenters = new HashMap<>();
	/**
	 * Holds "slot:id" while a cosmetic request is outstanding; any non-null value makes
	 * `chooseCosmetic` ignore further clicks until the request completes.
	 */
	private String cosmeticPending;
	private SearchField pageInput;
	private String pageMessage;

	/**
	 * One shared input row, added to the friends page only while `pageInput` is set.
	 */
	private final InputRow inputRow = new InputRow();

	private interface Groupable {
		void grouped();
	}

	/**
	 * Height must be computed from the same width that `draw` and `click` later receive, or hit
	 * areas and drawing drift apart; the default click handlers return false, meaning the click
	 * was not consumed.
	 */
	private interface Row {
		int height(int width);

		void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);

		default boolean click(double mouseX, double mouseY, int x, int y, int w) {
			return false;
		}

		default boolean secondaryClick(double mouseX, double mouseY, int x, int y, int w) {
			return false;
		}

		/**
		 * Vertical spacing below the row in pixels; `Section` narrows it to 4 so a heading sits
		 * closer to its card.
		 */
		default int gapAfter() {
			return 6;
		}

		/** Returns {x, y, width, height} for the searchable element. */
		default int[] find(Predicate<Row> match, int width) {
			return match.test(this) ? new int[]{0, 0, width, height(width)} : null;
		}
	}

	private final class Section implements Row {
		private final String title;
		private final String hint;

		Section(String title, String hint) {
			this.title = title;
			this.hint = hint;
		}

		public int height(int width) {
			return 18;
		}

		public int gapAfter() {
			return 4;
		}

		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			// `Locale.ROOT` keeps the upper-casing independent of the player's system locale.
			String head = title.toUpperCase(Locale.ROOT);
			Ui.text(g, head, x + 2, y + 8, -10063482, Ui.Font.SMALL);
			if (hint != null) {
				// The hint starts 8 px after the heading and gets the rest of the width: with x=0,
				// w=200 and a 50 px heading, hx=60 and the hint is cut to 140 px.
				int hx = x + 2 + Ui.width(head, Ui.Font.SMALL) + 8;
				Ui.text(g, Ui.ellipsize(hint, x + w - hx, Ui.Font.SMALL), hx, y + 8, -6576456,
						Ui.Font.SMALL);
			}
		}
	}

	private final class Text implements Row {
		private final String text;
		private final int color;

		Text(String text, int color) {
			this.text = text;
			this.color = color;
		}

		public int height(int width) {
			// Wraps at width minus 4, exactly as `draw` does with its 2 px inset, so the line
			// count matches what is drawn: three lines give 3*11+2 = 35 px.
			return Ui.wrap(text, width - 4, Ui.Font.BODY).size() * 11 + 2;
		}

		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			int lineY = y + 2;
			for (FormattedCharSequence line : Ui.wrap(text, w - 4, Ui.Font.BODY)) {
				g.text(font, line, x + 2, lineY, color, false);
				lineY += 11;
			}
		}
	}

	/**
	 * A null item means taking off whatever is worn in the slot. Nothing happens if the choice is
	 * already worn or another request is pending; team-only, locked and service problems each end
	 * with a message instead of a request.
	 */
	private void chooseCosmetic(String slot, CosmeticCatalog.Item item) {
		String id = item == null ? null : item.id();
		if (Objects.equals(Cosmetics.mine(slot), id) || cosmeticPending != null) {
			return;
		}
		if (item != null && item.teamOnly() && !Cosmetics.team()) {
			pageMessage("„" + item.name() + "“ gibt es nur für das PrideRix-Team.", false);
			return;
		}
		if (item != null && Cosmetics.lockReason(item) != null) {
			pageMessage(unlockText(item.name()), false);
			return;
		}
		String problem = Cosmetics.serviceProblem();
		if (problem != null) {
			pageMessage(problem, false);
			return;
		}
		// Set before the asynchronous call so that a second click during the request hits the
		// pending check above; a null id is stored as an empty string.
		cosmeticPending = slot + ":" + (id == null ? "" : id);
		// The completion is passed to `minecraft.execute` so the pending flag and page message
		// change on the client thread, whichever thread finishes the future.
		Cosmetics.choose(slot, id).whenComplete((ok, error) -> minecraft.execute(() -> {
			cosmeticPending = null;
			if (error != null) {
				pageMessage(errorText(error), false);
			} else {
				pageMessage(item == null ? "Abgelegt – in diesem Bereich trägst du jetzt nichts."
						: "„" + item.name() + "“ angelegt.", true);
			}
		}));
	}

	// ---- The overview ---------------------------------------------------------

	private void buildOverviewRows(List<Row> list) {
		list.add(new OverviewHero());

		// Quick switches side by side with the notices.
		List<dev.priderix.module.Module> quick = QuickModules.list(12);
		long quickOn = quick.stream().filter(dev.priderix.module.Module::isEnabled).count();
		// The subtitle, such as "3 von 5 an", is left null when no quick modules exist, and the
		// card shows a hint text instead of toggles.
		Group quickCard = new Group("star", "Schnellschalter",
				quick.isEmpty() ? null : quickOn + " von " + quick.size() + " an",
				List.of(quick.isEmpty()
						? new Text("Noch keine gewählt: im Untermenü eines Moduls „In den Schnellschaltern“ einschalten.",
								-6576456)
						: new QuickToggles(quick))).link("Module", () -> go(Shell.Page.MODULES));
		list.add(new Columns(quickCard, noticesCard()));

		// Friends beside the waypoints; without a world, beside the keys.
		List<dev.priderix.social.Social.Friend> friends = Social.online() ? sortedFriends() : List.of();
		long online = friends.stream().filter(Social.Friend::online).count();
		List<Row> friendRows = new ArrayList<>();
		// A service hint wins over both the empty-list text and the friend rows.
		String hint = FriendWidget.serviceHint();
		if (hint != null) {
			friendRows.add(new Text(hint, -6576456));
		} else if (friends.isEmpty()) {
			friendRows.add(new Text("Noch keine Freunde. Unter „Alle“ schickst du eine Anfrage.",
					-6576456));
		} else {
			// At most four friends appear, and `sortedFriends` puts the online ones first.
			for (var friend : friends.subList(0, Math.min(4, friends.size()))) {
				friendRows.add(new OverviewFriend(friend));
			}
		}
		Group friendCard = new Group("friends", "Freunde",
				friends.isEmpty() ? null : online + " von " + friends.size() + " online", friendRows)
						.link("Alle", () -> go(Shell.Page.FRIENDS));

		Row second;
		// A null level means no world is loaded, so there are no waypoints and the keys card takes
		// this column instead.
		if (minecraft.level != null) {
			List<Waypoints.Waypoint> waypoints = Waypoints.current(minecraft);
			List<Row> rows = new ArrayList<>();
			for (var waypoint : waypoints.subList(0, Math.min(3, waypoints.size()))) {
				rows.add(new WaypointRow(waypoint));
			}
			// The "set here" action is always the last row, after at most three existing
			// waypoints.
			rows.add(new SettingRow(new Setting.Action("Hier setzen", "An deiner Position", "Setzen", () -> {
				var waypoint = Waypoints.add(minecraft, "");
				// The notification appears only when `Waypoints.add` returns a waypoint.
				if (waypoint != null) {
					Notifications.show("waypoint", "Wegpunkt gesetzt", waypoint.name + " · " + waypoint.coordinates(),
							null);
				}
			})));
			second = new Group("pin", "Wegpunkte",
					waypoints.isEmpty() ? "noch keine" : waypoints.size() + " in dieser Welt", rows)
							.link("Verwalten", () -> go(Shell.Page.WAYPOINTS));
		} else {
			second = keysCard();
		}
		list.add(new Columns(friendCard, second));

		Social.refreshNews();
		List<Social.News> news = Social.news();
		// The news card is added only when the list is non-empty.
		if (!news.isEmpty()) {
			list.add(new Group("news", "Neuigkeiten", "vom PrideRix-Team",
					news.stream().map(NewsRow::new).toList()).link("Alle", () -> openWebsite("neuigkeiten")));
		}

		List<dev.priderix.module.Module> active = dev.priderix.module.ModuleManager.all().stream()
				.filter(dev.priderix.module.Module::isEnabled).toList();
		// The subtitle counts enabled modules against all registered ones, e.g. "4 von 20".
		list.add(new Group("modules", "Aktive Module", active.size() + " von " + dev.priderix.module.ModuleManager.all().size(),
				List.of(active.isEmpty() ? new Text("Kein Modul ist an.", -6576456)
						: new ModuleChips(active))).link("Alle", () -> go(Shell.Page.MODULES)));

		// In a world the keys card goes down here; otherwise it already sits
		// beside the friends card.
		if (minecraft.level != null) {
			list.add(keysCard());
		}
	}

	/** A grouped card of lines: pending updates (with the count), problems, and an all-clear line. */
	private Group noticesCard() {
		// Each condition adds at most one line with singular or plural wording; social lines
		// depend on whether the service is online or in the error state.
		List<Row> rows = new ArrayList<>();
		int updates = AddonStore.updateCount();
		if (updates > 0) {
			rows.add(new NoticeLine("download", updates == 1 ? "1 Addon-Update verfügbar" : updates + " Addon-Updates verfügbar", -7092739,
					"Anzeigen", () -> go(Shell.Page.STORE)));
		}
		long broken = AddonManager.addons().stream().filter(addon -> addon.error() != null).count();
		if (broken > 0) {
			rows.add(new NoticeLine("warning", broken == 1 ? "1 Addon hat einen Fehler" : broken + " Addons haben Fehler", -278748,
					"Ansehen", () -> go(Shell.Page.ADDONS)));
		}
		if (Social.online()) {
			int requests = Social.incoming().size();
			if (requests > 0) {
				rows.add(new NoticeLine("user-plus",
						requests == 1 ? "1 Freundschaftsanfrage" : requests + " Freundschaftsanfragen", -7092739,
						"Anzeigen", () -> go(Shell.Page.REQUESTS)));
			}
			int unread = Messages.unreadTotal();
			if (unread > 0) {
				rows.add(new NoticeLine("chat",
						unread == 1 ? "1 ungelesene Nachricht" : unread + " ungelesene Nachrichten", -7092739, "Lesen",
						() -> go(Shell.Page.MESSAGES)));
			}
		} else if (Social.state() == Social.State.ERROR) {
			rows.add(new NoticeLine("warning", "Keine Verbindung zum Heldix-Dienst", -278748, "Verbinden",
					Social::connect));
		}
		int problems = HeldixLoader.problems().size();
		if (problems > 0) {
			rows.add(new NoticeLine("info", problems == 1 ? "1 Hinweis beim Laden" : problems + " Hinweise beim Laden",
					-278748, "Info", () -> go(Shell.Page.INFO)));
		}
		// Checked before the all-clear line is added, so the card gets no subtitle then; with two
		// notices the subtitle reads "2 neu".
		boolean ok = rows.isEmpty();
		if (ok) {
			rows.add(new NoticeLine("check", "Alles in Ordnung", -13315175, null, null));
		}
		return new Group("lightbulb", "Hinweise", ok ? null : rows.size() == 1 ? "1 neu" : rows.size() + " neu", rows);
	}

	/** A notice line inside the notices card, with the action offered directly. */
	private final class NoticeLine implements Row, Groupable {
		/**
		 * Fixed row height; the 16 px button sits (28-16)/2 = 6 px below the top, in both `draw`
		 * and `click`.
		 */
		private static final int H = 28;
		private final String icon;
		private final String text;
		private final int color;
		private final String button;
		private final Runnable action;

		NoticeLine(String icon, String text, int color, String button, Runnable action) {
			this.icon = icon;
			this.text = text;
			this.color = color;
			this.button = button;
			this.action = action;
		}

		public void grouped() {
		}

		public int height(int width) {
			return H;
		}

		private int buttonWidth() {
			// Label width plus 20 px padding; 0 when the line has no button, which also removes
			// the 8 px gap before it in the text width.
			return button == null ? 0 : Ui.width(button, Ui.Font.SMALL) + 20;
		}

		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			// A tinted circle behind the icon, vertically centered in the row.
			Ui.circle(g, x + 20, y + H / 2f, 8, (color & 0xFFFFFF) | 0x24000000);
			Ui.icon(g, icon, x + 15, y + H / 2f - 5, 10, color);
			int bw = buttonWidth();
			// The text starts at x+34 after the icon and gives up 44 px in total plus the button
			// and its gap: w=300 with a 60 px button leaves 300-44-68 = 188 px.
			Ui.text(g, Ui.ellipsize(text, w - 44 - (bw > 0 ? bw + 8 : 0), Ui.Font.BODY), x + 34, y + 10,
					-1117448, Ui.Font.BODY);
			if (button != null) {
				int bx = x + w - 10 - bw;
				int by = y + (H - 16) / 2;
				pill(g, button, bx, by, bw, false, Ui.inside(mouseX, mouseY, bx, by, bw, 16));
			}
		}

		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			if (button == null) {
				return false;
			}
			int bw = buttonWidth();
			// Repeats the button geometry from `draw`; both must change together or clicks miss
			// the drawn button.
			if (!Ui.inside(mouseX, mouseY, x + w - 10 - bw, y + (H - 16) / 2, bw, 16)) {
				return false;
			}
			// Calls the screen's `click()` before running the action.
			HeldixMenuScreen.this.click();
			action.run();
			return true;
		}
	}

	/**
	 * The quick switches as a little card grid: every module gets a label
	 * and a toggle. Clicking anywhere on the card flips it, so the toggle
	 * is not a small target to hit.
	 */
	private final class QuickToggles implements Row {
		private static final int CHIP_H = 24;
		private static final int GAP = 6;
		private final List<dev.priderix.module.Module> modules;

		QuickToggles(List<dev.priderix.module.Module> modules) {
			this.modules = modules;
		}

		private int columns(int w) {
			// Roughly one column per 116 px, kept between 1 and 4: w=240 gives 246/116 = 2
			// columns, w=500 gives 4.
			return Math.clamp((w + GAP) / 116, 1, 4);
		}

		public int height(int width) {
			// Rounds up: 5 modules in 2 columns need 3 rows, giving 3*30-6 = 84 px with no gap
			// after the last row.
			int rows = (modules.size() + columns(width) - 1) / columns(width);
			return rows * (CHIP_H + GAP) - GAP;
		}

		private int[] cell(int index, int x, int y, int w) {
			int cols = columns(w);
			// Returns {x, y, width}; with w=240 and 2 columns each card is (240-6)/2 = 117 px
			// wide.
			int cw = (w - (cols - 1) * GAP) / cols;
			return new int[]{x + (index % cols) * (cw + GAP), y + (index / cols) * (CHIP_H + GAP), cw};
		}

		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			for (int i = 0; i < modules.size(); i++) {
				var module = modules.get(i);
				int[] c = cell(i, x, y, w);
				settingCenters.put("quick:" + i, new int[]{c[0] + c[2] / 2, c[1] + CHIP_H / 2});
				boolean over = Ui.inside(mouseX, mouseY, c[0], c[1], c[2], CHIP_H);
				// `animate` gets a per-module key and a target of 1 or 0; its result drives the
				// color blends and the toggle position below.
				float on = animate(module.id() + "#quick", module.isEnabled() ? 1 : 0);
				float hover = animate(module.id() + "#quickHover", over ? 1 : 0);
				Ui.rect(g, c[0], c[1], c[2], CHIP_H, 8,
						Ui.lerp(Ui.lerp(184549375, 419430399, hover), 574325494, on));
				Ui.outline(g, c[0], c[1], c[2], CHIP_H, 8,
						Ui.lerp(385875967, -1724153098, on * 0.8F));
				Ui.icon(g, module.icon(), c[0] + 8, c[1] + CHIP_H / 2f - 5, 10,
						Ui.lerp(-10063482, -7092739, on));
				// The short name is cut to fit the card; the tooltip spells out
				// the full name.
				String name = Ui.ellipsize(QuickModules.shortName(module), c[2] - 54, Ui.Font.LABEL);
				Ui.text(g, name, c[0] + 23, c[1] + 8, -1117448, Ui.Font.LABEL);
				Ui.toggle(g, c[0] + c[2] - 26, c[1] + CHIP_H / 2f - 5, on);
				if (over) {
					Ui.requestTooltip(module.name() + (module.isEnabled() ? ": an" : ": aus") + " · Klick schaltet um",
							mouseX, mouseY);
				}
			}
		}

		/**
		 * Uses the same cells as `draw`; the first card hit is toggled and the click is consumed.
		 */
		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			for (int i = 0; i < modules.size(); i++) {
				int[] c = cell(i, x, y, w);
				if (Ui.inside(mouseX, mouseY, c[0], c[1], c[2], CHIP_H)) {
					HeldixMenuScreen.this.click();
					modules.get(i).toggle();
					return true;
				}
			}
			return false;
		}
	}

	private Group keysCard() {
		return new Group("keyboard", "Tasten", "zum Ändern anklicken",
				List.of(new SettingRow(new Setting.Key("Heldix-Menü", null, PrideRix.menuKey)),
						new SettingRow(new Setting.Key("Zoom", null, PrideRix.zoomKey)),
						new SettingRow(new Setting.Key("Freelook", null, PrideRix.freelookKey)),
						new SettingRow(new Setting.Key("Wegpunkt setzen", null, PrideRix.waypointKey))));
	}

	/** Friends with online ones first. */
	private static List<Social.Friend> sortedFriends() {
		List<Social.Friend> friends = new ArrayList<>(Social.friends());
		// Sorting by the negated online flag puts online friends first because false orders before
		// true; `List.sort` is stable, so the service's order survives within each half.
		friends.sort(Comparator.comparing(f -> !f.online()));
		return friends;
	}

	// ---- Friends --------------------------------------------------------------

	/** Adds what the service state calls for; false when no friend list can follow. */
	private boolean addServiceState(List<Row> list) {
		// Connecting and error states add a notice but still return true, so the friend list
		// follows them; the offline-account, off and disabled states end the page; any other state
		// adds nothing.
		switch (Social.state()) {
			case CONNECTING -> list.add(new Notice("refresh", "Verbinde mit dem Heldix-Dienst …", -7092739));
			case ERROR -> list.add(new Notice("warning",
					(Social.error() != null ? Social.error() : "Keine Verbindung")
							+ ". PrideRix versucht es gleich noch einmal.", -278748)
					.action("Verbinden", Social::connect));
			case OFFLINE_ACCOUNT -> {
				list.add(new Notice("warning",
						"Freunde gibt es nur mit einem Microsoft-Konto. Mit einem Offline-Konto bleibt der Heldix-Dienst aus.",
						-278748));
				return false;
			}
			case OFF -> {
				// The page message is added here because the caller returns before reaching its
				// own `addPageMessage`.
				addPageMessage(list);
				list.add(new EmptyState("friends", "Heldix-Dienst ist aus",
						"Ohne ihn gibt es keine Freunde, keine Capes anderer Spieler und kein Heldix-Symbol. Es werden keine Daten an den Dienst geschickt."));
				list.add(new Group(List.of(new SettingRow(new Setting.Toggle("Heldix-Dienst nutzen",
						"Freunde, Capes für alle und das Heldix-Symbol",
						() -> HeldixConfig.get().socialEnabled, Social::setEnabled)))));
				return false;
			}
			case DISABLED -> {
				list.add(new Notice("info",
						"Der Heldix-Dienst ist in dieser Installation nicht eingerichtet. Freunde, Capes für andere Spieler und das Heldix-Symbol brauchen ihn.",
						-7092739));
				return false;
			}
			default -> {
			}
		}
		return true;
	}

	private void buildFriendRows(List<Row> list) {
		if (!addServiceState(list)) {
			return;
		}
		if (pageInput != null) {
			list.add(inputRow);
		}
		addPageMessage(list);
		List<Social.Request> incoming = Social.incoming();
		if (!incoming.isEmpty()) {
			// A single request names the player; several show only the count.
			String text = incoming.size() == 1 ? incoming.getFirst().name() + " möchte mit dir befreundet sein."
					: incoming.size() + " Spieler möchten mit dir befreundet sein.";
			list.add(new Notice("user-plus", text, -7092739).action("Anzeigen", () -> go(Shell.Page.REQUESTS)));
		}
		List<Party.Invite> partyInvites = Party.invites();
		if (!partyInvites.isEmpty()) {
			list.add(new Section("Party-Einladungen", Integer.toString(partyInvites.size())));
			list.add(new Group(partyInvites.stream().map(PartyInviteRow::new).toList()));
		}
		if (Party.active()) {
			list.add(new Group(List.of(new PartySummaryRow())));
		}
		if (Social.online()) {
			addInviteRows(list);
		}
		List<Social.Friend> friends = Social.friends();
		// Favorites are taken out first, and the online and offline lists exclude them, so each
		// friend appears in exactly one section.
		List<Social.Friend> favorites = friends.stream().filter(Social.Friend::favorite).toList();
		List<Social.Friend> online = friends.stream().filter(f -> f.online() && !f.favorite()).toList();
		List<Social.Friend> offline = friends.stream().filter(f -> !f.online() && !f.favorite()).toList();
		if (!favorites.isEmpty()) {
			list.add(new Section("Favoriten", Integer.toString(favorites.size())));
			list.add(new Group(favorites.stream().map(FriendRow::new).toList()));
		}
		if (!online.isEmpty()) {
			list.add(new Section("Online", Integer.toString(online.size())));
			list.add(new Group(online.stream().map(FriendRow::new).toList()));
		}
		if (!offline.isEmpty()) {
			list.add(new Section("Offline", Integer.toString(offline.size())));
			list.add(new Group(offline.stream().map(FriendRow::new).toList()));
		}
		// The empty state appears only while online, so connecting or error states with no friends
		// show just their notice.
		if (friends.isEmpty() && Social.state() == Social.State.ONLINE) {
			list.add(new EmptyState("friends", "Noch keine Freunde",
					"Gib oben den Namen eines Spielers ein und sende eine Anfrage. Er muss PrideRix nutzen und schon einmal damit online gewesen sein."));
		}
		if (!friends.isEmpty() && Social.friends2()) {
			list.add(new Text("Klick auf einen Freund öffnet sein Profil, Rechtsklick zeigt alle Aktionen (Party, Favorit, Spitzname …).",
					-10063482));
		}
		addSuggestionRows(list);
	}

	/** Suggested players: from the service and from playing nearby. */
	private void addSuggestionRows(List<Row> list) {
		if (!Social.online()) {
			return;
		}
		List<Row> rows = new ArrayList<>();
		// Server suggestions also need `friends2` and the player's own suggestion setting; nearby
		// ones have their own switch.
		if (Social.friends2() && Social.me().showSuggestions()) {
			for (Suggestions.Suggestion suggestion : Suggestions.server()) {
				rows.add(new SuggestionRow(suggestion.uuid(), suggestion.name(),
						suggestion.mutual() == 1 ? "1 gemeinsamer Freund" : suggestion.mutual() + " gemeinsame Freunde",
						false));
			}
		}
		if (Suggestions.nearbyEnabled()) {
			for (Suggestions.Nearby nearby : Suggestions.nearby()) {
				// Milliseconds become whole minutes; from 120 minutes on, hours are shown with
				// integer division, so 150 minutes reads "2 Std." and 90 reads "90 Min.".
				long minutes = nearby.nearMs() / 60000L;
				String time = minutes >= 120L ? minutes / 60L + " Std." : minutes + " Min.";
				rows.add(new SuggestionRow(nearby.uuid(), nearby.name(),
						time + " in deiner Nähe gespielt · " + Social.ago(nearby.lastSeen()), true));
			}
		}
		// Without any suggestion, neither the section heading nor the privacy note is added.
		if (rows.isEmpty()) {
			return;
		}
		list.add(new Section("Vorschläge", Integer.toString(rows.size())));
		list.add(new Group(rows));
		list.add(new Text("Spieler aus der Nähe merkt sich nur dieser PC (30 Tage). Ein- und ausschalten unter Privatsphäre.",
				-10063482));
	}
}
