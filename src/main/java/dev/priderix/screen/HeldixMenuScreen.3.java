package dev.priderix.screen;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.Blaze3D;
import dev.priderix.cosmetic.Capes;
import dev.priderix.module.HudModule;
import dev.priderix.module.ModuleManager;
import dev.priderix.share.WorldShare;
import dev.priderix.social.Messages;
import dev.priderix.social.Party;
import dev.priderix.social.Social;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;
import dev.priderix.waypoint.Waypoints;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Predicate;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class HeldixMenuScreen extends ShellScreen {
	private final Screen parent;
	private dev.priderix.module.Module openModule;
	private double scroll;
	private SearchField search;
	/** Which slice the modules page shows. */
	private Filter filter = Filter.ALL;
	/** Which part of the cape page is showing. */
	private CapeTab capeTab = CapeTab.HELDIX;
	/** Which part of the Waypoints page is showing. */
	private WaypointTab waypointTab = WaypointTab.LIST;
	/** Which part of the Cosmetics page is showing. */
	private CosmeticTab cosmeticTab = CosmeticTab.HEAD;
	/** Field + button for the page's quick action (friend request, new waypoint). */
	private SearchField pageInput;
	private String pageInputText = "";
	private String pageMessage;
	private boolean pageMessageOk;
	private long pageMessageAt;
	/** The friend whose chat is open. */
	private UUID openChat;
	/** Name the chat had when it was opened, for when the friend has since gone. */
	private String openChatName;
	/** Wrapped message bubbles by message id. */
	private final Map<Long, List<FormattedCharSequence>> bubbleLines =
			new HashMap<>();
	/** The message being answered to, if any. */
	private Messages.Message replyTo;
	/** Whose profile is open. */
	private UUID openProfile;
	/** When a draft last changed, for the delayed save (0: nothing pending). */
	private long draftChangedAt;
	/** The address awaiting a second click while in a world, and when it was first clicked. */
	private String confirmAddress;
	private long confirmAddressAt;

	private static final int HEAD_X = 18;

	/** Message of a failed call, unwrapped from its CompletionException. */
	private static String errorText(Throwable error) {
		// Unwraps one level of CompletionException so the service's own message shows, not the
		// wrapper's. Falls back to a fixed text when the message is null.
		Throwable detail = error instanceof CompletionException
				&& error.getCause() != null ? error.getCause() : error;
		return detail.getMessage() != null ? detail.getMessage() : "Dienst nicht erreichbar";
	}

	/** Whether the current page shows the quick-action input. */
	private boolean wantsPageInput() {
		// Detail pages never show the input. On Friends and Requests it also needs a social state
		// other than disabled, offline account or off.
		if (openModule != null || openChat != null || openProfile != null) {
			return false;
		}
		return switch (page) {
			case WAYPOINTS -> minecraft.level != null;
			case PARTY -> Party.active();
			case FRIENDS, REQUESTS -> {
				var s = Social.state();
				yield s != Social.State.DISABLED
						&& s != Social.State.OFFLINE_ACCOUNT && s != Social.State.OFF;
			}
			default -> false;
		};
	}

	@Override
	public void tick() {
		super.tick();
		// Rebuild when the page input should appear or vanish.
		if (openChat == null && wantsPageInput() != (pageInput != null)) {
			rebuildWidgets();
		}
		// Clearing drops every wrapped bubble, so any bubble still shown is wrapped again when
		// needed. The 2000 entries only cap the map's size.
		if (bubbleLines.size() > 2000) {
			bubbleLines.clear(); // keeps the cache bounded
		}
		// A changed draft is saved once typing pauses.
		if (draftChangedAt > 0 && System.currentTimeMillis() - draftChangedAt > 1200L) {
			saveProfileDrafts();
		}
		// A poll dropping the friendship must not leave the editor drafting a
		// profile no one can see.
		if (openProfile != null && friendOf(openProfile) == null && Social.online()) {
			closeProfile();
		}
	}

	@Override
	protected List<ShellTab.Spec> subTabs() {
		if (openModule != null || openChat != null || openProfile != null) {
			return List.of(); // detail pages have no sub tabs
		}
		List<ShellTab.Spec> tabs = new ArrayList<>();
		switch (page) {
			case MODULES -> {
				for (Filter f : filters()) {
					tabs.add(new ShellTab.Spec("filter:" + f.name(), f.label, f.icon,
							() -> Long.toString(ModuleManager.all().stream().filter(f::matches).count()), false,
							() -> filter == f, () -> {
								filter = f;
								scroll = 0;
							}));
				}
			}
			case CAPE -> {
				for (CapeTab t : CapeTab.values()) {
					tabs.add(new ShellTab.Spec("cape:" + t.name(), t.label, t.icon,
							t == CapeTab.CUSTOM
									? (() -> Capes.custom().isEmpty() ? null : Integer.toString(Capes.custom().size()))
									: null, false,
							() -> capeTab == t, () -> {
								capeTab = t;
								scroll = 0;
							}));
				}
			}
			case COSMETICS -> {
				for (CosmeticTab t : CosmeticTab.values()) {
					tabs.add(new ShellTab.Spec("cosmetics:" + t.name(), t.label, t.icon, null, false,
							() -> cosmeticTab == t, () -> {
								cosmeticTab = t;
								scroll = 0;
							}));
				}
			}
			case WAYPOINTS -> {
				for (WaypointTab t : WaypointTab.values()) {
					tabs.add(new ShellTab.Spec("waypoints:" + t.name(), t.label, t.icon,
							t == WaypointTab.LIST && minecraft.level != null
									? () -> {
							int n = Waypoints.current(minecraft).size();
							return n == 0 ? null : Integer.toString(n);
						}
									: null,
							false, () -> waypointTab == t, () -> {
								waypointTab = t;
								scroll = 0;
							}));
				}
			}
			case FRIENDS, MESSAGES, PARTY, REQUESTS, PRIVACY -> {
				var frame = Social.state();
				// Social pages drop the page tabs when the service is disabled or the account is
				// offline, leaving the strip empty.
				if (frame != Social.State.DISABLED && frame != Social.State.OFFLINE_ACCOUNT) {
					tabs.addAll(pageTabs(this::go));
				}
			}
			default -> tabs.addAll(pageTabs(this::go));
		}
		return tabs;
	}

	private void go(Shell.Page target) {
		// Switches page by opening a new screen with the same parent, so this screen's state
		// (filter, scroll, open chat) is not carried over.
		minecraft.gui.setScreen(new HeldixMenuScreen(parent, target));
	}

	/** Modules page filters; addons appear only when some module comes from an addon. */
	private enum Filter {
		ALL("Alle", "modules"),
		HUD("HUD", "hud"),
		FEATURES("Funktionen", "sparkles"),
		ADDONS("Addons", "addons");

		final String label;
		final String icon;

		Filter(String label, String icon) {
			this.label = label;
			this.icon = icon;
		}

		boolean matches(dev.priderix.module.Module m) {
			return switch (this) {
				case ALL -> true;
				// HUD and FEATURES exclude addon modules, so each module falls under exactly one
				// of HUD, FEATURES or ADDONS, and ALL covers all of them.
				case HUD -> m instanceof HudModule && m.source() == null;
				case FEATURES -> !(m instanceof HudModule) && m.source() == null;
				case ADDONS -> m.source() != null;
			};
		}
	}

	private List<Filter> filters() {
		// A mutable copy, because ADDONS may be appended below.
		List<Filter> filters = new ArrayList<>(List.of(Filter.ALL, Filter.HUD, Filter.FEATURES));
		if (ModuleManager.all().stream().anyMatch(m -> m.source() != null)) {
			filters.add(Filter.ADDONS);
		}
		return filters;
	}

	/** Adds the page's input field and its button, hidden until laid out. */
	private void addPageInput(String button, String buttonIcon, String hint, String fieldIcon, Runnable action) {
		int buttonWidth = ActionButton.widthFor(button, buttonIcon);
		// Created at 0,0 and hidden, so nothing draws before the layout places it.
		pageButton = new ActionButton(0, 0, buttonWidth, 20, button, true, action).withIcon(buttonIcon);
		pageButton.visible = false;
		addRenderableWidget(pageButton);
		pageInput = new SearchField(0, 0, 120, 20, hint).withIcon(fieldIcon);
		pageInput.visible = false;
		// Restores the text kept in pageInputText, so typing survives a rebuild. Enter runs the
		// same action as the button.
		pageInput.setValue(pageInputText);
		pageInput.setResponder(text -> pageInputText = text);
		pageInput.setOnEnter(action);
		addRenderableWidget(pageInput);
	}

	private enum CapeTab {
		HELDIX("Heldix-Capes", "cape"),
		CUSTOM("Eigene Capes", "image"),
		OPTIONS("Optionen", "options");

		final String label;
		final String icon;

		CapeTab(String label, String icon) {
			this.label = label;
			this.icon = icon;
		}
	}

	private enum CosmeticTab {
		HEAD("Kopf", "star", "head"),
		BACK("Rücken", "cape", "back"),
		AURA("Aura", "sparkles", "aura"),
		COMPANION("Begleiter", "user", "companion"),
		OPTIONS("Optionen", "options", null);

		final String label;
		final String icon;
		final String slot; // null for the options tab

		CosmeticTab(String label, String icon, String slot) {
			this.label = label;
			this.icon = icon;
			this.slot = slot;
		}
	}

	private enum WaypointTab {
		LIST("Wegpunkte", "pin"),
		DISPLAY("Anzeige", "eye");

		final String label;
		final String icon;

		WaypointTab(String label, String icon) {
			this.label = label;
			this.icon = icon;
		}
	}

	/** A row of the hub's content list. */
	private interface Row {
		int height(int width);

		default int gapAfter() {
			return 6;
		}

		void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);

		default boolean click(double mouseX, double mouseY, int x, int y, int w) {
			return false;
		}

		/** Right click; false when not handled. */
		default boolean secondaryClick(double mouseX, double mouseY, int x, int y, int w) {
			return false;
		}

		/** Bounds of the part that matches, relative to the row; null when none does. */
		default int[] find(Predicate<Row> match, int w) {
			return match.test(this) ? new int[] { 0, 0, w, height(w) } : null;
		}
	}

	/** Rows that can be drawn as part of a group. */
	private interface Groupable {
		void grouped();
	}

	/** Connects to the server a friend is playing on. */
	private void joinFriend(Social.Friend friend) {
		String address = friend.server();
		// A null or unparsable address falls through to the notice. Any open world is left first,
		// and the title screen becomes the screen to return to from the connect screen.
		if (address != null && ServerAddress.isValidAddress(address)) {
			ServerData data = new ServerData(address, address, ServerData.Type.OTHER);
			if (minecraft.level != null) {
				minecraft.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
			}
			ConnectScreen.startConnecting(new TitleScreen(), minecraft, ServerAddress.parseString(address), data, false,
					null);
			return;
		}
		pageMessage("Die Server-Adresse von " + friend.name() + " ist ungültig.", false);
	}

	/** Sends where the player is now as a card into the open chat. */
	private void shareLocation() {
		if (openChat == null) {
			return;
		}
		Messages.Card card = locationCard();
		if (card == null) {
			pageMessage("Du bist gerade auf keinem Server und in keiner geteilten Welt.", false);
			return;
		}
		String text = switch (card.kind()) {
			// While the own world is shared online, the full normalized address is sent. Otherwise
			// the card's target is sent.
			case "world" -> "Komm in " + (card.title() != null ? "meine Welt „" + card.title() + "“" : "meine Welt")
					+ ": " + (WorldShare.address() != null && WorldShare.online()
							? WorldShare.normalizeAddress(WorldShare.address()) : card.target());
			default -> "Komm auf " + card.target();
		};
		click();
		// A reply id of 0 means the message answers nothing. replyTo is then cleared, so only this
		// message is a reply.
		sendText(text, replyTo != null ? replyTo.id() : 0L, card);
		replyTo = null;
	}

	/** The card for the shared world or server the player is on, or null. */
	private Messages.Card locationCard() {
		if (minecraft.level == null) {
			return null;
		}
		// The player's own shared world takes precedence over the server they are connected to.
		String own = WorldShare.online() ? WorldShare.address() : null;
		if (own != null && WorldShare.isWorldAddress(own)) {
			String title = minecraft.getSingleplayerServer() != null
					? minecraft.getSingleplayerServer().getWorldData().getLevelName() : null;
			// Titles are cut to 60 characters, so a 75-character world name keeps its first 60.
			return new Messages.Card("world", worldCode(own),
					title == null ? null : title.length() > 60 ? title.substring(0, 60) : title);
		}
		ServerData server = minecraft.getCurrentServer();
		// Only remote servers qualify: the integrated server, LAN and Realms give no card.
		if (!minecraft.isLocalServer() && server != null && !server.isLan() && !server.isRealm() && server.ip != null) {
			String address = WorldShare.normalizeAddress(server.ip);
			if (WorldShare.isWorldAddress(address)) {
				return new Messages.Card("world", worldCode(address), null);
			}
			// The default server name is left out as a title.
			String title = server.name != null && !server.name.isBlank()
					&& !server.name.equals(I18n.get("selectServer.defaultName")) ? server.name.strip()
					: null;
			if (title != null && title.length() > 60) {
				title = title.substring(0, 60);
			}
			return new Messages.Card("server", address, title);
		}
		return null;
	}

	/** The part of a world address before its first dot. */
	private static String worldCode(String address) {
		String clean = WorldShare.normalizeAddress(address);
		// Expects at least one dot after normalization. For example, "abc.host" gives "abc".
		return clean.substring(0, clean.indexOf('.'));
	}

	/** Acts on a card in a chat: joins a server or world, or accepts an invite. */
	private void useCard(Messages.Card card) {
		switch (card.kind()) {
			case "server" -> joinAddress(card.target(), card.shownTitle());
			case "world" -> {
				// Keys carry a kind prefix ("welt:" or "server:"), so a click on a world card
				// never confirms a pending server join with the same text.
				if (!confirmLeave("welt:" + card.target())) {
					return;
				}
				Social.request("GET", "/v1/public/worlds/" + card.target(), null, false)
						.whenComplete((json, error) -> minecraft.execute(() -> {
							// The address stays null on an error, a non-object reply or a reply
							// without "address". Each of these ends in the notice below.
							String address = error == null && json.isJsonObject() && json.getAsJsonObject().has("address")
									? json.getAsJsonObject().get("address").getAsString() : null;
							if (address == null) {
								pageMessage(error != null ? errorText(error) : "Diese Welt gibt es nicht (mehr).", false);
								return;
							}
							boolean open = json.getAsJsonObject().has("online")
									&& json.getAsJsonObject().get("online").getAsBoolean();
							if (!open) {
								pageMessage("Die Welt ist gerade nicht geöffnet.", false);
								return;
							}
							Party.join(minecraft, new Party.Location("world", card.target(), address, card.shownTitle()));
						}));
			}
			case "invite" -> Social.request("POST", "/v1/invites/" + card.target() + "/accept", new JsonObject(), true)
					.whenComplete((json, error) -> minecraft.execute(() -> {
						if (error != null) {
							pageMessage(errorText(error), false);
							return;
						}
						String friend = json.isJsonObject() && json.getAsJsonObject().has("friend")
								? json.getAsJsonObject().get("friend").getAsString() : "";
						String message = switch (friend) {
							case "new" -> "Einladung angenommen – ihr seid jetzt befreundet.";
							case "already" -> "Ihr seid schon befreundet.";
							case "self" -> "Das ist deine eigene Einladung.";
							case "limit" -> "Deine Freundesliste ist voll.";
							default -> "Einladung angenommen.";
						};
						// Only "limit" is reported as a failure. Every other answer, including
						// unknown ones, counts as success.
						pageMessage(message, !"limit".equals(friend));
					}));
			default -> {
			}
		}
	}

	/** In a world, leaving needs a second click on the same target within four seconds. */
	private boolean confirmLeave(String key) {
		// Outside a world there is nothing to leave, so the action runs at once.
		if (minecraft.level == null) {
			return true;
		}
		// The second click must hit the same key within 4000 ms. It then clears the key, so a
		// third click asks again. A different key restarts the wait.
		if (key.equals(confirmAddress) && System.currentTimeMillis() - confirmAddressAt < 4000L) {
			confirmAddress = null;
			return true;
		}
		confirmAddress = key;
		confirmAddressAt = System.currentTimeMillis();
		pageMessage("Nochmal klicken: Du verlässt dafür deine Welt.", true);
		return false;
	}

	private void joinAddress(String address, String title) {
		if (address != null && ServerAddress.isValidAddress(address)) {
			if (!confirmLeave("server:" + address)) {
				return;
			}
			Party.join(minecraft,
					new Party.Location(WorldShare.isWorldAddress(address) ? "world" : "server", address, address,
							title == null ? address : title));
			return;
		}
		pageMessage("Die Adresse ist ungültig.", false);
	}

	/** Whether a friend plays multiplayer on a server other than the current one. */
	private boolean joinable(Social.Friend friend) {
		if (friend.online() && "multiplayer".equals(friend.state()) && friend.server() != null) {
			ServerData current = minecraft.getCurrentServer();
			if (current != null && !minecraft.isLocalServer()) {
				// Lowercases and strips the default port before comparing, so "Play.Host:25565"
				// matches "play.host". On the integrated server or with no server, any friend on
				// multiplayer is joinable.
				String own = current.ip.trim().toLowerCase(Locale.ROOT).replaceFirst(":25565$", "");
				return !own.equals(friend.server());
			}
			return true;
		}
		return false;
	}

	/** A news entry: headline and a fragment of the text; opens the news page. */
	private final class NewsRow implements Row, Groupable {
		private final Social.News news;

		NewsRow(Social.News news) {
			this.news = news;
		}

		@Override
		public void grouped() {
		}

		@Override
		public int height(int width) {
			return 40;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			boolean hovered = Ui.inside(mouseX, mouseY, x, y, w, 40);
			if (hovered) {
				Ui.rect(g, x + 3, y + 2, w - 6, 36, 7, 0x0DFFFFFF);
			}
			// Entries with no time (at <= 0) show no date. Dates use the system time zone.
			String date = news.at() > 0
					? DateTimeFormatter.ofPattern("dd.MM.yyyy")
							.format(Instant.ofEpochMilli(news.at()).atZone(ZoneId.systemDefault()))
					: "";
			int dateWidth = Ui.width(date, Ui.Font.SMALL);
			// The title leaves room for the right-aligned date plus margins: 36 px and the date's
			// width.
			Ui.text(g, Ui.ellipsize(Messages.clean(news.title()), w - 36 - dateWidth, Ui.Font.LABEL),
					x + 12, y + 8, 0xFFEEF2F8, Ui.Font.LABEL);
			Ui.textRight(g, date, x + w - 12, y + 9, 0xFF667186, Ui.Font.SMALL);
			// Whitespace, line breaks included, is collapsed, so the body fits one ellipsized
			// line.
			String body = Messages.clean(news.text()).replaceAll("\\s+", " ");
			Ui.text(g, Ui.ellipsize(body, w - 24, Ui.Font.SMALL), x + 12, y + 23, 0xFF9BA6B8, Ui.Font.SMALL);
		}

		@Override
		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			HeldixMenuScreen.this.click();
			openWebsite("neuigkeiten");
			return true;
		}
	}

	private void openWebsite(String file) {
		String base = Social.websiteUrl();
		// Without a website URL the click does nothing.
		if (base != null) {
			Blaze3D.openUri(URI.create(base + "/" + file));
		}
	}

	/** Reserves room for the page's input field and its button. */
	private final class InputRow implements Row {
		@Override
		public int height(int width) {
			return 22;
		}

		@Override
		public int gapAfter() {
			return 10;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			// The input widgets draw themselves; this row only holds their space.
		}
	}

	private final InputRow inputRow = new InputRow();
	private ActionButton pageButton;
	public static final String AUTO_FOLLOW_LABEL = "Automatisch folgen";
	public static final String LEAVE_PARTY_LABEL = "Party verlassen";
	public static final String INVITE_LABEL = "Freunde einladen";
	public static final String BROWSER_LINK_LABEL = "Browser-Link für die Voice-Gruppe";
	public static final String DND_LABEL = "Nicht stören";
	public static final String ONLINE_NOTIFY_LABEL = "„Ist online“-Einblendungen";
	public static final String NEARBY_LABEL = "Spieler in der Nähe merken";
	private static final String MINECRAFT_CHIP = "Greift in Minecraft ein";

	/** Menu entries. */
	public static final String MENU_PROFILE = "Profil anzeigen";
	public static final String MENU_PARTY_INVITE = "In Party einladen";
	public static final String MENU_FAVORITE = "Als Favorit markieren";

	private String confirmLeave;
	private long confirmLeaveAt;

	private void pageMessage(String text, boolean ok) {
		pageMessage = text;
		pageMessageOk = ok;
		pageMessageAt = System.currentTimeMillis();
	}

	private void addPageMessage(List<Row> rows) {
		// A notice stays on the page for 8000 ms after it was set.
		if (pageMessage != null && System.currentTimeMillis() - pageMessageAt < 8000) {
			rows.add(new Notice(pageMessageOk ? "check" : "warning", pageMessage,
					pageMessageOk ? 0xFF34D399 : 0xFFFBBF24));
		}
	}

	/** Runs a social call and reports what happens in the page's notice slot. */
	private void report(CompletableFuture<Void> future, String ok) {
		future.whenComplete((ignored, error) -> minecraft.execute(() -> {
			if (error == null) {
				pageMessage(ok, true);
			} else {
				pageMessage(error instanceof CompletionException && error.getCause() != null
						? error.getCause().getMessage() : error.getMessage(), false);
			}
		}));
	}

	/** Friendship request for the name in the field, plus a short confirmation. */
	private void sendFriendRequest() {
		String name = pageInputText.strip();
		// Accepts 1–16 letters, digits or underscores after stripping. Invalid input stays in the
		// field so it can be corrected.
		if (!name.matches("[A-Za-z0-9_]{1,16}")) {
			pageMessage("Bitte einen Minecraft-Namen eingeben (1–16 Zeichen, Buchstaben, Zahlen und _).", false);
			return;
		}
		click();
		report(Social.sendRequest(name), "Anfrage an " + name + " gesendet");
		// The field is cleared as soon as the request is sent, before the reply arrives.
		pageInputText = "";
		if (pageInput != null) {
			pageInput.setValue("");
		}
	}

	/** Adds a waypoint at the player's position. */
	private void addWaypointHere() {
		var added = Waypoints.add(minecraft, pageInputText);
		// A null result leaves the field and any notice unchanged.
		if (added == null) {
			return;
		}
		click();
		pageMessage("„" + added.name + "“ gesetzt bei " + added.coordinates(), true);
		pageInputText = "";
		if (pageInput != null) {
			pageInput.setValue("");
		}
	}

	@Override
	protected boolean detailHeader() {
		return openModule != null || openChat != null || openProfile != null;
	}

	/** Width the toolbar's actions take on the current page. */
	@Override
	protected int toolbarActionsWidth() {
		int back = ActionButton.widthFor("Zurück", "back");
		if (openProfile != null) {
			return back;
		}
		if (openChat != null) {
			Social.Friend chat = friendOf(openChat);
			int room = 6; // gap after the back button
			// The join button only counts when the friend is joinable and the content is at least
			// 360 px wide.
			if (chat != null && joinable(chat) && contentW >= 360) {
				room += ActionButton.widthFor("Beitreten", "play") + 6;
			}
			return back + room + 44;
		}
		if (openModule != null) {
			return back;
		}
		if (page == Shell.Page.MODULES) {
			// Search plus, on wide windows, the HUD editor button.
			int searchWidth = Math.min(150, contentW / 3);
			return contentW >= 300
					? searchWidth + 6 + ActionButton.widthFor("HUD-Editor", "hud")
					: searchWidth;
		}
		return 0;
	}

	@Override
	protected Component headerTitle() {
		if (openChat != null) {
			Social.Friend chat = friendOf(openChat);
			// openChatName keeps the header titled after the friend drops off the list.
			return Component.literal(chat != null ? chat.shownName() : openChatName);
		}
		if (openProfile != null) {
			Social.Friend person = friendOf(openProfile);
			return Component.literal(person != null ? person.shownName() : "Profil");
		}
		return openModule != null ? Component.literal(openModule.name()) : super.headerTitle();
	}

	@Override
	protected boolean drawHeaderImage(GuiGraphicsExtractor g, int x, int y, int size) {
		// An open chat takes precedence over an open profile.
		UUID who = openChat != null ? openChat : openProfile;
		if (who == null) {
			return false;
		}
		Social.Friend chat = friendOf(who);
		FriendWidget.face(g, who, chat != null ? chat.name() : openChatName, x, y, size, fade);
		if (chat != null && chat.online()) {
			// A 4 px dark disc behind the 3 px green dot keeps the online mark visible against the
			// face.
			Ui.circle(g, x + size, y + size, 4, Ui.withAlpha(0xFF0F1420, fade)); // mark against the surface
			Ui.circle(g, x + size, y + size, 3, Ui.withAlpha(0xFF34D399, fade));
		}
		return true;
	}

	@Override
	protected String headerIcon() {
		if (openChat != null) {
			return "chat";
		}
		if (openProfile != null) {
			return "user";
		}
		return openModule != null ? openModule.icon() : super.headerIcon();
	}

}
