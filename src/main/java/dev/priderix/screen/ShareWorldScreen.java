/*
 * Builds the in-game screen for opening a singleplayer world to friends through WorldShare, with
 * five views: setup, status, invite, members and settings. Each rebuild runs initContent, which
 * clears the collected labels and wrapped text lines and lets one build method add widgets and
 * text for the current mode; drawContent then paints the collected text. The settings view edits a
 * local draft that only start or apply send on. Service calls finish asynchronously and rebuild
 * only while this screen is still shown. On each tick, signature compares the observed sharing
 * state with the last build and rebuilds the screen when it has changed.
 */
package dev.priderix.screen;

import dev.priderix.share.WorldService;
import dev.priderix.share.WorldShare;
import dev.priderix.social.Social;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.GameType;

public class ShareWorldScreen extends ShellScreen {

	/**
	 * The constructor and syncMode choose the view from the sharing state; show switches between
	 * views, and back returns from the three sub-views to STATUS.
	 */
	public enum Mode { SETUP, STATUS, INVITE, MEMBERS, SETTINGS }

	public static final String START_LABEL = "Teilen starten";
	public static final String STOP_LABEL = "Teilen beenden";
	public static final String COPY_LABEL = "Adresse kopieren";
	public static final String INVITE_LABEL = "Freunde einladen";
	public static final String MEMBERS_LABEL = "Mitglieder";
	public static final String SETTINGS_LABEL = "Einstellungen";
	public static final String ALLOW_LABEL = "Erlauben";
	public static final String DENY_LABEL = "Ablehnen";
	public static final String APPLY_LABEL = "Übernehmen";

	/**
	 * Order in which next(GameType) cycles the world game mode; it wraps from SPECTATOR back to
	 * SURVIVAL.
	 */
	private static final GameType[] MODES = {
		GameType.SURVIVAL, GameType.CREATIVE, GameType.ADVENTURE, GameType.SPECTATOR
	};

	/**
	 * Height of one settings row; each row advances y by ROW plus the gap chosen in buildSettings.
	 */
	private static final int ROW = 24;
	private static final int GAP = 4;

	/**
	 * Current view; syncMode can still override it at build time to match WorldShare.active() and
	 * online().
	 */
	private Mode mode;
	/** Entwurf der Einstellungen: wird erst mit Übernehmen oder Teilen starten angewandt. */
	private WorldShare.Settings draft;
	/**
	 * Set once loadExisting has sent its request, so the service is asked at most once per screen
	 * instance even though initContent runs on every rebuild.
	 */
	private boolean draftFromService;
	/**
	 * Text collected during a build and drawn each frame; w is the width the text is ellipsized
	 * to.
	 */
	private record Label(int x, int y, int w, String text, int color, Ui.Font font) { }

	private final List<Label> labels = new ArrayList<>();
	/**
	 * UUIDs of friends ticked in the invite view; kept as a field so selections survive the
	 * rebuild each toggle triggers.
	 */
	private final Set<UUID> selected = new HashSet<>();
	/**
	 * Index of the first visible list row; rowsShown and rowsTotal come from the last build and
	 * drive the scroll hint and mouseScrolled.
	 */
	private int scroll;
	private int rowsShown;
	private int rowsTotal;
	/**
	 * Last feedback text; messageAt is its timestamp, and it stops being drawn 8000 ms after note
	 * was called.
	 */
	private String message;
	private boolean messageError;
	private long messageAt;
	/**
	 * True while start, apply or sendInvites waits for its result; it disables the matching
	 * button.
	 */
	private boolean busy;
	private SearchField nameField;
	/**
	 * Text of the member name field, kept outside the widget because every rebuild creates a new
	 * SearchField from this value.
	 */
	private String nameValue = "";
	private String signature;
	/**
	 * Top of the address card, or -1 so drawContent skips the card in views that don't build it.
	 */
	private int cardY = -1;
	private int cardH;

	public ShareWorldScreen() {
		this(null);
	}

	public ShareWorldScreen(Mode mode) {
		super(Component.literal("Welt teilen"), Shell.Page.PAUSE);
		// With no requested view, a running share opens on STATUS and otherwise on SETUP.
		this.mode = mode != null ? mode : (WorldShare.active() ? Mode.STATUS : Mode.SETUP);
	}

	public Mode mode() {
		return mode;
	}

	private void show(Mode next) {
		// Scroll is reset because each view lists different rows.
		mode = next;
		scroll = 0;
		if (next == Mode.SETTINGS) {
			// Entering SETTINGS reloads the draft from the live settings, dropping edits that were
			// never applied.
			draft = WorldShare.settings();
		}
		if (next == Mode.MEMBERS) {
			// Member list refresh is requested on entry; the new list reaches the screen through
			// the signature check in tick.
			WorldShare.refreshMembers();
		}
		rebuildWidgets();
	}

	protected boolean detailHeader() {
		return true;
	}

	protected Component headerTitle() {
		return Component.literal(switch (mode) {
			case SETUP, STATUS -> "Welt teilen";
			case INVITE -> "Freunde einladen";
			case MEMBERS -> "Mitglieder";
			case SETTINGS -> "Einstellungen der geteilten Welt";
		});
	}

	protected String headerIcon() {
		return switch (mode) {
			case INVITE -> "user-plus";
			case MEMBERS -> "friends";
			case SETTINGS -> "settings";
			default -> "lan";
		};
	}

	protected String subtitle() {
		// Without an integrated server there is no world name, so no subtitle is shown.
		if (minecraft == null || minecraft.getSingleplayerServer() == null) {
			return null;
		}
		String world = minecraft.getSingleplayerServer().getWorldData().getLevelName();
		// SETUP while active means the share is still being opened and has no address yet.
		if (mode == Mode.SETUP) {
			return WorldShare.active() ? world + "  ·  wird geöffnet …"
				: world + "  ·  für Freunde öffnen, ohne Portfreigabe";
		}
		String address = WorldShare.address();
		return world + (address != null ? "  ·  " + WorldShare.normalizeAddress(address) : "");
	}

	/** Passt die Ansicht an den aktuellen Zustand der Freigabe an. */
	private void syncMode() {
		// Moves to STATUS only once the share is also online, so the starting view stays up while
		// it connects; if sharing ends from elsewhere, the second check drops every view back to
		// SETUP.
		if (WorldShare.active() && mode == Mode.SETUP && WorldShare.online()) {
			mode = Mode.STATUS;
		}
		if (!WorldShare.active() && mode != Mode.SETUP) {
			mode = Mode.SETUP;
		}
	}

	@Override protected int toolbarActionsWidth() {
		// Syncs first so the reserved width matches the primary button that initContent will place
		// left of Zurück with a 6-pixel gap.
		syncMode();
		String primary = primaryLabel();
		return ActionButton.widthFor("Zurück", "back")
			+ (primary != null ? ActionButton.widthFor(primary, "play") + 6 : 0);
	}

	/** Beschriftung des Hauptknopfs der aktuellen Ansicht, oder null, wenn es keinen gibt. */
	private String primaryLabel() {
		if (mode == Mode.SETTINGS) {
			return APPLY_LABEL;
		}
		// While the share is starting, SETUP shows the cancel view instead, which has no primary
		// button.
		if (mode == Mode.SETUP && !WorldShare.active()) {
			return START_LABEL;
		}
		return null;
	}

	@Override protected void initContent() {
		// Everything collected by the previous build is discarded, and cardY and the row counts
		// are reset so no stale card or scroll hint is drawn.
		labels.clear();
		wrapped.clear();
		cardY = -1;
		rowsShown = 0;
		rowsTotal = 0;
		syncMode();
		// The draft is created only on the first build; an active share starts from its live
		// settings, otherwise from defaults that loadExisting may overwrite later.
		if (draft == null) {
			draft = WorldShare.active() ? WorldShare.settings() : WorldShare.defaults(minecraft);
			if (!WorldShare.active()) {
				loadExisting();
			}
		}

		int bw = ActionButton.widthFor("Zurück", "back");
		addRenderableWidget(new ActionButton(headerRight() - bw, headerButtonY(), bw, 20,
			"Zurück", false, this::back).withIcon("back").withVariant(ActionButton.Variant.GHOST));

		switch (mode) {
			case SETUP -> { if (WorldShare.active()) buildStarting(); else buildSettings(false); }
			case STATUS -> buildStatus();
			case INVITE -> buildInvite();
			case MEMBERS -> buildMembers();
			case SETTINGS -> buildSettings(true);
		}
		signature = signature();
	}

	/** Übernimmt einmalig die Einstellungen einer beim Dienst bereits angelegten Welt in den Entwurf. */
	private void loadExisting() {
		if (draftFromService) {
			return;
		}
		draftFromService = true;
		// The reply is handed back to the client thread via minecraft.execute; it is dropped if
		// there is none, if sharing began meanwhile, or if the view left SETUP. Only access,
		// default role and player limit are taken over, so game mode and cheats keep their draft
		// values.
		WorldShare.existing(minecraft).thenAccept(world -> minecraft.execute(() -> {
			if (world == null || WorldShare.active() || mode != Mode.SETUP) {
				return;
			}
			draft = draft.withAccess(world.access()).withDefaultRole(world.defaultRole())
				.withMaxPlayers(world.maxPlayers());
			rebuildWidgets();
		}));
	}

	private int controlW() {
		// Half the content width, clamped to 120–230: contentW 200 gives 120, 300 gives 150, 600
		// gives 230.
		return Math.min(230, Math.max(120, contentW / 2));
	}

	private int row(int y, String label, String hint) {
		int cw = controlW();
		int lw = contentW - cw - 10;
		// Without a hint the label sits 8 pixels down to line up with the control; with one it
		// moves up to 3 and the hint goes at 14. The return value is the x where the control
		// starts at the right edge.
		labels.add(new Label(contentX, y + (hint == null ? 8 : 3), lw, label, Ui.TEXT, Ui.Font.LABEL));
		if (hint != null) {
			labels.add(new Label(contentX, y + 14, lw, hint, Ui.FAINT, Ui.Font.SMALL));
		}
		return contentX + contentW - cw;
	}

	private void buildSettings(boolean live) {
		// Short content areas (under 200 pixels) use a 2-pixel gap so all five rows fit.
		int gap = contentH < 200 ? 2 : GAP;
		int y = contentY;
		int cw = controlW();
		WorldShare.Settings s = draft;

		int x = row(y, "Wer darf rein", "Andere klopfen an – du entscheidest");
		// Cycle callbacks only swap the draft; cycle itself rebuilds afterwards so the button
		// shows the new value.
		addRenderableWidget(cycle(x, y, cw, s.access().label, "shield",
			() -> draft = draft.withAccess(next(draft.access()))));
		y += ROW + gap;

		x = row(y, "Rolle für Neue", s.defaultRole().hint);
		addRenderableWidget(cycle(x, y, cw, s.defaultRole().label, "user",
			() -> draft = draft.withDefaultRole(draft.defaultRole().next())));
		y += ROW + gap;

		x = row(y, "Höchstspieler", "mit dir, höchstens 20");
		int players = minecraft.getSingleplayerServer() == null ? 1 : minecraft.getSingleplayerServer().getPlayerCount();
		ActionButton minus = ActionButton.icon(x, y + 2, 20, "chevron-left", "Weniger",
			() -> { draft = draft.withMaxPlayers(draft.maxPlayers() - 1); rebuildWidgets(); });
		// The limit can't drop below 2 or below the players already in the world: with 5 players
		// and a limit of 5, minus is disabled.
		minus.active = s.maxPlayers() > Math.max(2, players);
		addRenderableWidget(minus);
		ActionButton plus = ActionButton.icon(x + cw - 20, y + 2, 20, "chevron-right", "Mehr",
			() -> { draft = draft.withMaxPlayers(draft.maxPlayers() + 1); rebuildWidgets(); });
		plus.active = s.maxPlayers() < 20;
		addRenderableWidget(plus);
		labels.add(new Label(x + cw / 2 - Ui.width(s.maxPlayers() + " Spieler", Ui.Font.LABEL) / 2, y + 8,
			cw, s.maxPlayers() + " Spieler", Ui.TEXT, Ui.Font.LABEL));
		y += ROW + gap;

		// In hardcore worlds the game mode button is disabled, so the draft keeps its mode.
		boolean hardcore = minecraft.getSingleplayerServer() != null && minecraft.getSingleplayerServer().isHardcore();
		x = row(y, "Spielmodus der Welt", hardcore ? "Hardcore bleibt Hardcore" : "für Mitspieler und Operatoren");
		ActionButton gameMode = cycle(x, y, cw, s.gameMode().getShortDisplayName().getString(), "cube",
			() -> draft = draft.withGameMode(next(draft.gameMode())));
		gameMode.active = !hardcore;
		addRenderableWidget(gameMode);
		y += ROW + gap;

		x = row(y, "Cheats", "Befehle in der Welt (Gastgeber und Operatoren haben sie immer)");
		addRenderableWidget(new ToggleChip(x, y + 2, cw, 20, "Cheats erlauben", "terminal",
			() -> draft.cheats(), on -> { draft = draft.withCheats(on); rebuildWidgets(); }));
		// Normal spacing adds 4 extra pixels before the status text.
		y += ROW + gap + (gap == GAP ? 4 : 0);

		String problem = WorldShare.problem(minecraft);
		String primary = live ? APPLY_LABEL : START_LABEL;
		int pw = ActionButton.widthFor(primary, "play");
		int bw = ActionButton.widthFor("Zurück", "back");
		// Placed in the header left of Zurück, matching the width toolbarActionsWidth reserved.
		ActionButton go = new ActionButton(headerRight() - bw - 6 - pw, headerButtonY(), pw, 20,
			primary, true, live ? this::apply : this::start).withIcon(live ? "check" : "play");
		// Starting is blocked by a reported problem; applying to a running share ignores it.
		go.active = !busy && (live || problem == null);
		addRenderableWidget(go);

		// Error text in priority order: a recent error note (under 8000 ms), then the current
		// problem, then, in setup only, the last WorldShare error.
		String error = message != null && messageError && System.currentTimeMillis() - messageAt < 8000
			? message : problem != null ? problem : (live ? null : WorldShare.error());
		if (error != null) {
			y = paragraph(y, error, Ui.DANGER) + 2;
		} else {
			// A non-error message is drawn at y without advancing it, so the info text below is
			// pushed 12 pixels down instead.
			drawMessage(contentX, y, contentW);
		}
		String info = live
			? "Änderungen gelten sofort, auch für Spieler, die gerade in der Welt sind."
			: "Vorher legt PrideRix eine Sicherung der Welt an (die letzten 5 bleiben). "
				+ "Freunde treten über eine feste Adresse bei – auch ohne PrideRix, mit derselben Minecraft-Version.";
		paragraph(error == null && message != null ? y + 12 : y, info, Ui.MUTED);
	}

	/**
	 * Shown in SETUP while the share is already active but not yet online; Abbrechen stops it and
	 * leaves for the pause menu.
	 */
	private void buildStarting() {
		int y = contentY + 10;
		String step = WorldShare.step();
		labels.add(new Label(contentX, y, contentW, step != null ? step : "Wird geöffnet …",
			Ui.TEXT, Ui.Font.LABEL));
		y += 16;
		paragraph(y, "Gleich bekommt deine Welt ihre Adresse. Du kannst solange weiterspielen.", Ui.MUTED);

		int bottom = contentY + contentH;
		int sw = ActionButton.widthFor("Abbrechen", "close") + 12;
		addRenderableWidget(new ActionButton(contentX + contentW - sw, bottom - 24, sw, 24,
			"Abbrechen", false, this::stop).withIcon("close").withVariant(ActionButton.Variant.DANGER));
	}

	private void buildStatus() {
		int y = contentY;
		// Adresskarte
		cardY = y;
		cardH = 46;
		String address = WorldShare.address();
		int copyW = ActionButton.widthFor(COPY_LABEL, "copy");
		// The text-labelled copy button is used only if at least 160 pixels remain for the
		// address; otherwise a 20-pixel icon button takes its place.
		boolean roomy = contentW - 24 - copyW > 160;
		ActionButton copy = roomy
			? new ActionButton(contentX + contentW - 10 - copyW, y + 13, copyW, 20, COPY_LABEL,
				true, this::copyAddress).withIcon("copy")
			: ActionButton.icon(contentX + contentW - 30, y + 13, 20, "copy", COPY_LABEL, this::copyAddress)
				.withVariant(ActionButton.Variant.PRIMARY);
		copy.active = address != null;
		addRenderableWidget(copy);
		int textW = contentW - 30 - (roomy ? copyW : 20);
		labels.add(new Label(contentX + 12, y + 9, textW,
			address != null ? WorldShare.normalizeAddress(address) : "Adresse kommt gleich …",
			Ui.TEXT, Ui.Font.TITLE));
		// A service notice replaces the usual state line and is drawn in the warning color.
		String state = WorldShare.notice() != null ? WorldShare.notice() : stateLine();
		labels.add(new Label(contentX + 12, y + 27, textW, state,
			WorldShare.notice() != null ? Ui.WARNING : Ui.MUTED, Ui.Font.SMALL));
		y += cardH + 8;

		// Lowest y for list rows, keeping the 24-pixel footer plus 8 pixels free.
		int bottom = contentY + contentH - 24 - 8;
		// Anklopfende Spieler
		for (WorldShare.Knock knock : WorldShare.knocks()) {
			if (y + ROW > bottom) {
				break;
			}
			int aw = ActionButton.widthFor(ALLOW_LABEL, "check");
			int dw = ActionButton.widthFor(DENY_LABEL, "close");
			// The name is captured so the allow and deny callbacks act on this exact knock.
			String name = knock.name();
			addRenderableWidget(new ActionButton(contentX + contentW - aw - dw - 6, y + 2, aw, 20,
				ALLOW_LABEL, true, () -> { WorldShare.allow(name); rebuildWidgets(); }).withIcon("check"));
			addRenderableWidget(new ActionButton(contentX + contentW - dw, y + 2, dw, 20,
				DENY_LABEL, false, () -> { WorldShare.deny(name); rebuildWidgets(); }).withIcon("close"));
			labels.add(new Label(contentX + 4, y + 8, contentW - aw - dw - 20,
				name + " möchte beitreten", Ui.ACCENT_TEXT, Ui.Font.LABEL));
			y += 28;
		}

		// Spielerliste
		List<WorldShare.Player> players = WorldShare.players(minecraft);
		labels.add(new Label(contentX, y + 2, contentW, "Spieler in der Welt (" + players.size() + ")",
			Ui.FAINT, Ui.Font.SMALL));
		y += 14;
		// Rows are 26 pixels. For example, 110 free pixels give room 4; with 10 players and scroll
		// 8, scroll clamps to 6 and rows 7–10 are shown. The upper clamp bound is never below 0,
		// so Math.clamp gets a valid range.
		int room = Math.max(0, (bottom - y) / 26);
		rowsTotal = players.size();
		scroll = Math.clamp(scroll, 0, Math.max(0, rowsTotal - room));
		rowsShown = Math.min(room, rowsTotal - scroll);
		int rw = Math.min(140, controlW());
		for (int i = 0; i < rowsShown; i++) {
			WorldShare.Player player = players.get(scroll + i);
			labels.add(new Label(contentX + 4, y + 8, contentW - rw - 16,
				player.name() + (player.host() ? "  ·  Gastgeber" : ""), Ui.TEXT, Ui.Font.BODY));
			// The host gets a fixed text instead of a role button.
			if (player.host()) {
				labels.add(new Label(contentX + contentW - rw, y + 8, rw, "Alle Rechte", Ui.FAINT, Ui.Font.SMALL));
			} else {
				WorldService.Role role = player.role();
				addRenderableWidget(cycle(contentX + contentW - rw, y, rw, role.label, "user",
					() -> changeRole(player.name(), role.next())));
			}
			y += 26;
		}

		// Fußleiste
		int by = contentY + contentH - 24;
		String[] names = {INVITE_LABEL, MEMBERS_LABEL, SETTINGS_LABEL};
		String[] icons = {"user-plus", "friends", "settings"};
		Mode[] targets = {Mode.INVITE, Mode.MEMBERS, Mode.SETTINGS};
		int stopW = ActionButton.widthFor(STOP_LABEL, "quit");
		int x = contentX;
		// The three sub-view buttons share what is left after the stop button, an 8-pixel margin
		// and 18 pixels of spacing; under 70 pixels each they shrink to 24-pixel icons. With
		// contentW 400 and stopW 110, each is 88, so text is used.
		int each = (contentW - stopW - 8 - 18) / 3;
		boolean text = each >= 70;
		for (int i = 0; i < 3; i++) {
			Mode target = targets[i];
			int w = text ? Math.min(each, ActionButton.widthFor(names[i], icons[i])) : 24;
			ActionButton button = text
				? new ActionButton(x, by, w, 24, names[i], false, () -> show(target)).withIcon(icons[i])
				: ActionButton.icon(x, by, 24, icons[i], names[i], () -> show(target)).withVariant(ActionButton.Variant.SECONDARY);
			// Sub-views need a world id, and invites also need the social service to be online.
			button.active = WorldShare.worldId() != null && (target != Mode.INVITE || Social.online());
			addRenderableWidget(button);
			x += w + 6;
		}
		addRenderableWidget(new ActionButton(contentX + contentW - stopW, by, stopW, 24,
			STOP_LABEL, false, this::stop).withIcon("quit").withVariant(ActionButton.Variant.DANGER));
		drawMessage(contentX, by - 14, contentW);
	}

	private void buildInvite() {
		int y = contentY;
		List<Social.Friend> friends = new ArrayList<>(Social.friends());
		// Online friends come first, then names in case-insensitive order.
		friends.sort((a, b) -> a.online() != b.online()
			? (a.online() ? -1 : 1) : a.name().compareToIgnoreCase(b.name()));
		if (friends.isEmpty()) {
			paragraph(y + 10, Social.online()
				? "Noch keine Freunde. Füge zuerst Freunde hinzu (Profil → Freunde)."
				: "Nicht mit dem Heldix-Dienst verbunden.", Ui.MUTED);
		}

		int bottom = contentY + contentH - 24 - 8;
		int room = Math.max(0, (bottom - y) / 26);
		rowsTotal = friends.size();
		scroll = Math.clamp(scroll, 0, Math.max(0, rowsTotal - room));
		rowsShown = Math.min(room, rowsTotal - scroll);
		for (int i = 0; i < rowsShown; i++) {
			Social.Friend friend = friends.get(scroll + i);
			// A friend counts as already entered if the UUID or, ignoring case, the name matches a
			// member.
			boolean member = WorldShare.members().stream()
				.anyMatch(m -> friend.uuid().equals(m.uuid()) || m.name().equalsIgnoreCase(friend.name()));
			String label = friend.name()
				+ (member ? "  ·  schon eingetragen" : friend.online() ? "  ·  online" : "");
			addRenderableWidget(new ToggleChip(contentX, y, contentW, 22, label, "user",
				() -> selected.contains(friend.uuid()), on -> {
					if (on) {
						selected.add(friend.uuid());
					} else {
						selected.remove(friend.uuid());
					}
					rebuildWidgets();
				}));
			y += 26;
		}

		int by = contentY + contentH - 24;
		// The invite label includes the selection count once something is ticked, e.g. "Einladen
		// (3)".
		String go = selected.isEmpty() ? "Einladen" : "Einladen (" + selected.size() + ")";
		int gw = ActionButton.widthFor(go, "send") + 12;
		ActionButton invite = new ActionButton(contentX + contentW - gw, by, gw, 24, go, true,
			this::sendInvites).withIcon("send");
		invite.active = !selected.isEmpty() && !busy;
		addRenderableWidget(invite);
		drawMessage(contentX, by + 8, contentW - gw - 10);
	}

	private void buildMembers() {
		int y = contentY;
		int addW = ActionButton.widthFor("Hinzufügen", "plus");
		// The field is rebuilt each time; setValue restores the typed text, and the responder
		// keeps nameValue current for the next rebuild.
		nameField = new SearchField(contentX, y + 2, contentW - addW - 8, 20, "Spielername")
			.withIcon("user-plus").withMaxLength(16).keepOnEscape();
		nameField.setValue(nameValue);
		nameField.setResponder(value -> nameValue = value);
		nameField.setOnEnter(this::addMember);
		addRenderableWidget(nameField);
		addRenderableWidget(new ActionButton(contentX + contentW - addW, y + 2, addW, 20,
			"Hinzufügen", true, this::addMember).withIcon("plus"));
		y += 30;

		List<WorldService.Member> members = WorldShare.members();
		if (members.isEmpty()) {
			paragraph(y + 6, "Noch niemand eingetragen. Eingeladene Freunde und erlaubte Spieler stehen hier.",
				Ui.MUTED);
		}
		// No footer here, so rows may run to 16 pixels above the bottom, leaving room for the
		// message line.
		int bottom = contentY + contentH - 16;
		int room = Math.max(0, (bottom - y) / 26);
		rowsTotal = members.size();
		scroll = Math.clamp(scroll, 0, Math.max(0, rowsTotal - room));
		rowsShown = Math.min(room, rowsTotal - scroll);
		int rw = Math.min(140, controlW());
		for (int i = 0; i < rowsShown; i++) {
			WorldService.Member member = members.get(scroll + i);
			labels.add(new Label(contentX + 4, y + 8, contentW - rw - 40,
				member.name(), Ui.TEXT, Ui.Font.BODY));
			addRenderableWidget(cycle(contentX + contentW - rw - 24, y, rw, member.role().label, "user",
				() -> changeRole(member.name(), member.role().next())));
			addRenderableWidget(ActionButton.icon(contentX + contentW - 20, y + 2, 20, "trash",
				"Entfernen", () -> removeMember(member.name())));
			y += 26;
		}
		drawMessage(contentX, contentY + contentH - 10, contentW);
	}

	/** Knopf, der den aktuellen Wert zeigt und ihn per Klick weiterschaltet. */
	private ActionButton cycle(int x, int y, int w, String value, String icon, Runnable change) {
		return new ActionButton(x, y + 2, w, 20, value, false, () -> {
			change.run();
			rebuildWidgets();
		}).withIcon(icon).withTooltip("Klicken zum Ändern");
	}

	private int paragraph(int y, String text, int color) {
		for (var line : Ui.wrap(text, contentW, Ui.Font.SMALL)) {
			if (y + 9 > contentY + contentH) {
				break;
			}
			// Entry layout is line, x, y, color; drawContent and describe cast by these positions,
			// so the order must stay as is.
			wrapped.add(new Object[] { line, contentX, y, color });
			y += 10;
		}
		return y;
	}

	private final List<Object[]> wrapped = new ArrayList<>();

	private void drawMessage(int x, int y, int w) {
		// Messages expire after 8000 ms; signature adds a marker at that point so the next tick
		// rebuilds without them.
		if (message == null || System.currentTimeMillis() - messageAt > 8000) {
			return;
		}
		labels.add(new Label(x, y, w, message, messageError ? Ui.DANGER : Ui.SUCCESS, Ui.Font.SMALL));
	}

	private void note(String text, boolean error) {
		message = text;
		messageError = error;
		messageAt = System.currentTimeMillis();
	}

	private String stateLine() {
		WorldShare.Settings settings = WorldShare.settings();
		int players = minecraft.getSingleplayerServer() == null ? 1 : minecraft.getSingleplayerServer().getPlayerCount();
		String state = switch (WorldShare.state()) {
			case ONLINE -> "Geöffnet";
			case RECONNECTING -> "Verbindet neu";
			case CONNECTING -> "Verbindet …";
			default -> "Wird geöffnet …";
		};
		// Without settings, the line falls back to a limit of 8 and an empty access label.
		return state + "  ·  " + players + "/" + (settings == null ? 8 : settings.maxPlayers()) + " Spieler"
			+ "  ·  " + (settings == null ? "" : settings.access().label);
	}

	private static WorldService.Access next(WorldService.Access access) {
		// Steps to the next Access constant by ordinal and wraps to the first after the last.
		return WorldService.Access.values()[(access.ordinal() + 1) % WorldService.Access.values().length];
	}

	private static GameType next(GameType mode) {
		for (int i = 0; i < MODES.length; i++) {
			if (MODES[i] == mode) {
				return MODES[(i + 1) % MODES.length];
			}
		}
		// A mode outside MODES restarts the cycle at SURVIVAL.
		return GameType.SURVIVAL;
	}

	private void start() {
		busy = true;
		// The old error is cleared so buildSettings doesn't show it while the new start runs.
		WorldShare.clearError();
		WorldShare.start(minecraft, draft, error -> {
			busy = false;
			if (error != null) {
				note(error, true);
			}
			// The callback may arrive after the player left this screen; rebuilding only applies
			// to the shown screen.
			if (minecraft.gui.screen() == this) {
				rebuildWidgets();
			}
		});
		// Immediate rebuild so the start button picks up busy and is disabled.
		rebuildWidgets();
	}

	private void stop() {
		WorldShare.stop();
		minecraft.gui.setScreen(new PauseMenuScreen());
	}

	private void apply() {
		busy = true;
		WorldShare.update(minecraft, draft).whenComplete((ignored, error) -> minecraft.execute(() -> {
			busy = false;
			if (error != null) {
				note(WorldService.message(error), true);
			} else {
				note("Gespeichert", false);
				// Success switches straight to STATUS; scroll is kept, and buildStatus clamps it.
				mode = Mode.STATUS;
			}
			if (minecraft.gui.screen() == this) {
				rebuildWidgets();
			}
		}));
		rebuildWidgets();
	}

	private void copyAddress() {
		String address = WorldShare.address();
		if (address == null) {
			return;
		}
		// The normalized form is copied, the same text the card shows.
		minecraft.keyboardHandler.setClipboard(WorldShare.normalizeAddress(address));
		note("Adresse kopiert – Freunde geben sie bei Mehrspieler als Server ein", false);
		rebuildWidgets();
	}

	private void sendInvites() {
		if (selected.isEmpty()) {
			return;
		}
		busy = true;
		// The count is taken now because a successful invite clears the selection before the note
		// is written.
		int count = selected.size();
		// A copy is sent, so ticking friends while the request runs doesn't change it.
		WorldShare.invite(new ArrayList<>(selected)).whenComplete((ignored, error) -> minecraft.execute(() -> {
			busy = false;
			if (error != null) {
				note(WorldService.message(error), true);
			} else {
				selected.clear();
				note(count == 1 ? "Einladung verschickt" : count + " Einladungen verschickt", false);
			}
			if (minecraft.gui.screen() == this) {
				rebuildWidgets();
			}
		}));
		rebuildWidgets();
	}

	private void addMember() {
		String name = nameValue.strip();
		// Names must have 3 to 16 letters, digits or underscores; the rebuild shows the error
		// note.
		if (!name.matches("^[A-Za-z0-9_]{3,16}$")) {
			note("Spielernamen haben 3 bis 16 Zeichen (Buchstaben, Ziffern, _)", true);
			rebuildWidgets();
			return;
		}
		WorldShare.Settings settings = WorldShare.settings();
		// New members get the share's default role, or PLAYER when no settings exist.
		WorldShare.putMember(name, settings == null ? WorldService.Role.PLAYER : settings.defaultRole())
			.whenComplete((ignored, error) -> minecraft.execute(() -> {
				if (error != null) {
					note(WorldService.message(error), true);
				} else {
					note(name + " ist eingetragen", false);
					nameValue = "";
				}
				if (minecraft.gui.screen() == this) {
					rebuildWidgets();
				}
			}));
	}

	private void changeRole(String name, WorldService.Role role) {
		WorldShare.putMember(name, role).whenComplete((ignored, error) -> minecraft.execute(() -> {
			// One note holds either the service error or the confirmation, with the error flag set
			// to match.
			note(error != null ? WorldService.message(error) : name + " ist jetzt " + role.label, error != null);
			if (minecraft.gui.screen() == this) {
				rebuildWidgets();
			}
		}));
	}

	private void removeMember(String name) {
		WorldShare.removeMember(name).whenComplete((ignored, error) -> minecraft.execute(() -> {
			note(error != null ? WorldService.message(error) : name + " ist nicht mehr eingetragen", error != null);
			if (minecraft.gui.screen() == this) {
				rebuildWidgets();
			}
		}));
	}

	/** Aus Unteransichten zurück zum Status, sonst zurück ins Pausenmenü. */
	private void back() {
		if (mode == Mode.INVITE || mode == Mode.MEMBERS || mode == Mode.SETTINGS) {
			show(Mode.STATUS);
		} else {
			minecraft.gui.setScreen(new PauseMenuScreen());
		}
	}

	/**
	 * Closing the screen follows back, so it returns to STATUS from sub-views instead of closing.
	 */
	public void onClose() {
		back();
	}

	/** Zustand, dessen Änderung im Tick einen Neuaufbau auslöst. */
	private String signature() {
		// Joins everything a rebuild depends on into one string; players are only read in STATUS,
		// members only in MEMBERS and INVITE, and the friend count only in INVITE.
		StringBuilder text = new StringBuilder()
			.append(WorldShare.state()).append('|').append(WorldShare.address()).append('|')
			.append(WorldShare.step()).append('|').append(WorldShare.notice()).append('|')
			.append(WorldShare.error()).append('|');
		for (WorldShare.Knock knock : WorldShare.knocks()) {
			text.append(knock.name()).append(',');
		}
		text.append('|');
		if (mode == Mode.STATUS) {
			for (WorldShare.Player player : WorldShare.players(minecraft)) {
				text.append(player.name()).append(player.role()).append(',');
			}
		}
		if (mode == Mode.MEMBERS || mode == Mode.INVITE) {
			for (WorldService.Member member : WorldShare.members()) {
				text.append(member.name()).append(member.role()).append(',');
			}
		}
		if (mode == Mode.INVITE) {
			text.append(Social.friends().size());
		}
		// The marker changes the string once a message expires, causing the rebuild that removes
		// it.
		if (message != null && System.currentTimeMillis() - messageAt > 8000) {
			text.append("alt");
		}
		return text.toString();
	}

	@Override public void tick() {
		super.tick();
		if (!signature().equals(signature)) {
			if (nameField != null) {
				// The typed name is saved before the rebuild replaces the field.
				nameValue = nameField.getValue();
			}
			rebuildWidgets();
		}
	}

	@Override protected void drawContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		if (cardY >= 0) {
			Ui.rect(g, contentX, cardY, contentW, cardH, 10, Ui.SURFACE);
			// The card border uses the accent line only while the share is ONLINE.
			Ui.outline(g, contentX, cardY, contentW, cardH, 10,
				WorldShare.state() == WorldShare.State.ONLINE ? Ui.ACCENT_LINE : Ui.LINE);
		}
		for (Label label : labels) {
			if (label.text() == null) {
				continue;
			}
			// Every label is ellipsized to its width, at least 10 pixels.
			Ui.text(g, Ui.ellipsize(label.text(), Math.max(10, label.w()), label.font()),
				label.x(), label.y(), label.color(), label.font());
		}
		for (Object[] line : wrapped) {
			g.text(font, (FormattedCharSequence) line[0], (int) line[1], (int) line[2], (int) line[3], false);
		}
		// Hint for lists longer than the visible rows, e.g. scroll 6, 4 shown, 10 total gives
		// "7–10 von 10"; it sits above the footer, or at the bottom in MEMBERS, which has none.
		if (rowsTotal > rowsShown && rowsShown > 0) {
			String more = (scroll + 1) + "–" + (scroll + rowsShown) + " von " + rowsTotal + " · Mausrad blättert";
			Ui.textRight(g, more, contentX + contentW, contentY + contentH - (mode == Mode.MEMBERS ? 10 : 38),
				Ui.FAINT, Ui.Font.SMALL);
		}
	}

	@Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (rowsTotal > rowsShown) {
			int before = scroll;
			// Each wheel step moves one row; scrolling up (positive scrollY) lowers the index. The
			// guard keeps the clamp's upper bound above 0.
			scroll = Math.clamp(scroll - (int) Math.signum(scrollY), 0, rowsTotal - rowsShown);
			if (scroll != before) {
				rebuildWidgets();
			}
			// The event is consumed even at a list end, so it doesn't reach the parent while a
			// list overflows.
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override public boolean keyPressed(KeyEvent event) {
		// This key goes back unless the member name field has focus, so typing there isn't
		// interrupted.
		if (event.key() == 41 && (nameField == null || !nameField.isFocused())) {
			back();
			return true;
		}
		return super.keyPressed(event);
	}

	/** Alle Texte, die gerade auf dem Bildschirm stehen. */
	public List<String> describe() {
		// Label texts come first, then each wrapped line rebuilt from its code points.
		List<String> list = new ArrayList<>();
		for (Label label : labels) {
			if (label.text() != null) {
				list.add(label.text());
			}
		}
		for (Object[] line : wrapped) {
			StringBuilder text = new StringBuilder();
			((FormattedCharSequence) line[0]).accept((index, style, codePoint) -> {
				text.appendCodePoint(codePoint);
				return true;
			});
			list.add(text.toString());
		}
		return list;
	}
}
