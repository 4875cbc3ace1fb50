/*
 * Builds and draws a custom in-game pause menu. The left column holds a large resume button, a
 * grid of buttons that open other screens, and a leave button at the bottom. When the content area
 * is at least 400 wide and 170 tall, a right column adds cards for the session or shared world,
 * friends, and waypoints. initContent computes all geometry on each rebuild and stores card
 * positions in fields, and drawContent reads those fields to paint the cards beneath the widgets.
 * tick compares live state with what the last build saw and rebuilds on any change. The play-time
 * tile depends on trackSession having registered its world listeners.
 */
package dev.priderix.screen;

import dev.priderix.addon.AddonManager;
import dev.priderix.hud.Notifications;
import dev.priderix.loader.api.event.WorldEvents;
import dev.priderix.module.QuickModules;
import dev.priderix.share.WorldShare;
import dev.priderix.social.Invites;
import dev.priderix.social.Social;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;
import dev.priderix.voice.VoiceLink;
import dev.priderix.waypoint.Waypoints;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.WorldOptionsScreen;
import net.minecraft.client.gui.screens.achievement.StatsScreen;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.social.SocialInteractionsScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Eigenes Pausemenü: links die Spielknöpfe im Raster, bei breitem Fenster rechts
 * Karten für Sitzung bzw. geteilte Welt, Freunde und Wegpunkte.
 */
public class PauseMenuScreen extends ShellScreen {

    public PauseMenuScreen() {
        // The page value tells the shared shell which page this screen is.
        super(Component.literal("Pausemenü"), Shell.Page.PAUSE);
    }

    /** Beginn der aktuellen Sitzung in Millisekunden, 0 außerhalb einer Welt. */
    private static long sessionStart;

    /** Merkt sich beim Betreten einer Welt den Beginn und setzt ihn beim Verlassen zurück. */
    public static void trackSession() {
        // A second join without a leave in between keeps the first start time, because the start
        // is only written while it is 0.
        WorldEvents.JOIN.register(minecraft -> {
            if (sessionStart == 0L) {
                sessionStart = System.currentTimeMillis();
            }
        });
        WorldEvents.LEAVE.register(minecraft -> sessionStart = 0L);
    }

    /** Ein Knopf im Raster. */
    private record Entry(String label, String icon, Runnable action) {}

    /** Platz für den Knopf zum klassischen Pausemenü in der Kopfleiste. */
    @Override
    protected int toolbarActionsWidth() {
        // Must match the width of the header button built at the end of initContent, so the
        // toolbar reserves exactly that space.
        return ActionButton.widthFor("Klassisches Pausemenü", "external");
    }

    /** Der Server, auf dem gespielt wird, falls es einer ist; lokal gehostete Spiele gelten nicht. */
    private ServerData currentServer() {
        ServerData server = minecraft.getCurrentServer();
        // An integrated server, whether singleplayer or LAN-hosted, returns null here; callers use
        // null to choose the singleplayer wording and to hide the address copy button.
        return server != null && !minecraft.isLocalServer() ? server : null;
    }

    /**
     * Height of every card header; chips, tiles and list rows start just below it.
     */
    private static final int CARD_HEAD = 26;
    /** Höhe der Sitzungskarte. */
    private static final int SESSION_H = 78;
    /** Höhe der Wegpunkte-Karte. */
    private static final int WAYPOINTS_H = 52;
    /** Reihenhöhe der Schnellumschalter: Knopf 20 hoch, 4 Luft. */
    private static final int TOGGLE_ROW = 24;
    /** Höhe des Fußes unter der Freundesliste. */
    private static final int FRIENDS_FOOT = 28;
    /** Höchstens so viele Reihen Schnellumschalter. */
    private static final int MAX_QUICK_ROWS = 6;
    /**
     * Upper bound for grid button height in the two-column layout; rowsCapped reports when it is
     * reached.
     */
    private static final int MAX_ROW_H = 34;
    /** Addon, über das Mikrofon und Ton geschaltet werden. */
    private static final String VOICE_ADDON = "voicechat";
    /**
     * Kept so leave() can deactivate it and drawContent can place its hint relative to it.
     */
    private ActionButton disconnect;
    private int sideX;
    private int sideW;
    /** Oben rechts; die geteilte Welt nutzt denselben Platz. */
    private int sessionY;
    private int sessionH;
    private int friendsY;
    private int friendsH;
    private int waypointsY;
    /** Karte der Schnellumschalter links; quickH ist 0 ohne Karte. */
    private int quickX;
    private int quickW;
    private int quickY;
    private int quickH;
    /** Was die Freunde-Karte zeigt: Liste, den Hinweis, keinen einzigen zu haben, oder gar kein Dienst. */
    private enum FriendsMode { LIST, EMPTY, HINT }
    /**
     * Recomputed in each build; tick compares it with friendsMode() to detect service or
     * friend-list changes.
     */
    private FriendsMode friendsMode;
    /** Ob der Freunde-Fuß den Knopf für den Browser-Link der Voice-Gruppe trägt. */
    private boolean inviteVoice;
    /** Linker Rand des „Alle"-Knopfs der Freunde-Karte, damit der Zusatz im Kopf davor endet. */
    private int friendsHeaderRight;
    /** Ob die Voice-Reihe gebaut wurde, um Änderungen zu bemerken. */
    private boolean voiceShown;
    public static final String INVITE_BUTTON = "Freunde einladen";
    public static final String BROWSER_LINK_BUTTON = "Browser-Link für die Voice-Gruppe kopieren (24 Std.)";
    public static final String PARTY_BUTTON = "Party";
    public static final String COPY_ADDRESS_BUTTON = "Server-Adresse kopieren";
    public static final String VOICE_MIC = "Mikrofon";
    public static final String VOICE_SOUND = "Ton";
    public static final String SHARE_BUTTON = "Welt teilen";
    public static final String SHARE_COPY_BUTTON = "Adresse kopieren";
    public static final String SHARE_MANAGE_BUTTON = "Verwalten";
    /** Zustand der geteilten Welt beim letzten Aufbau, um Änderungen zu bemerken. */
    private String shareSignature;
    /** Zeigt die Karte oben rechts die geteilte Welt statt der Sitzung? */
    private boolean shareCard;
    /**
     * Shown in the waypoint card header for 5 s after waypointMessageAt, instead of the waypoint
     * count.
     */
    private String waypointMessage;
    private long waypointMessageAt;
    /** Wann die Serveradresse zuletzt in die Zwischenablage ging, zum Quittieren auf der Karte. */
    private long addressCopiedAt;
    /** Ob die Schnellumschalter einspaltig in einer Reihe unter dem Raster stehen. */
    private boolean quickRow;
    /** Freier Platz unter dem Raster in der linken Spalte. */
    private int leftGap;
    /** Ob die Rasterknöpfe ihre größte Höhe erreicht haben. */
    private boolean rowsCapped;
    /**
     * Filled by either the single-column quick row or the quick card, never both in one build;
     * cleared at the start of initContent.
     */
    private final List<ToggleChip> toggles = new ArrayList<>();
    /** Mikrofon und Ton als Schnellumschalter, wenn das Addon sie anbietet. */
    private final List<ToggleChip> voiceToggles = new ArrayList<>();
    /** Ob der Party-Streifen gezeigt wird, um Änderungen zu bemerken. */
    private boolean partyShown;

    @Override
    protected void initContent() {
        // Everything below is rebuilt from scratch, so lists and flags from the previous build
        // must be reset first.
        toggles.clear();
        voiceToggles.clear();
        voiceShown = false;
        quickH = 0;
        // Below 190 px of content height, buttons and gaps shrink: resume 24, rows 22, gap 6
        // instead of 30, 26 and 8.
        boolean small = contentH < 190;
        int bigH = small ? 24 : 30;
        int rowH = small ? 22 : 26;
        int gap = small ? 6 : 8;
        /* Ab 400 px Breite kommt rechts eine Spalte mit Karten dazu. */
        boolean twoColumns = contentW >= 400 && contentH >= 170;
        int x = contentX;
        // The left column gets 56 % of the width left after the 12 px gutter; for contentW 500
        // that is 488 * 56 / 100 = 273, which leaves a sideW of 215.
        int w = twoColumns ? (contentW - 12) * 56 / 100 : contentW;
        int y = contentY;
        ServerData server = currentServer();
        if (server != null) {
            // Starts a ping early so the Ping tile can fall back to ServerPing.result when the
            // player list has no latency yet.
            ServerPing.request(server);
        }

        // The resume button spans the whole left column; its handler is the same one onClose uses.
        addRenderableWidget(new ActionButton(x, y, w, bigH, "Zurück zum Spiel", true, this::resume)
                .withIcon("play"));
        y += bigH + gap;

        List<Entry> entries = new ArrayList<>();
        entries.add(new Entry("Fortschritte", "star",
                () -> open(() -> new AdvancementsScreen(minecraft.player.connection.getAdvancements(), this))));
        entries.add(new Entry("Statistiken", "list",
                () -> open(() -> new StatsScreen(this, minecraft.player.getStats()))));
        entries.add(new Entry("Optionen", "options", () -> open(() -> new OptionsScreen(this, minecraft.options))));
        // Hosts of an integrated world get world options and sharing; on remote servers the player
        // list takes their place.
        if (minecraft.isLocalServer()) {
            entries.add(new Entry("Welt-Optionen", "world",
                    () -> open(() -> new WorldOptionsScreen(this, minecraft.level))));
            // Uses the no-argument constructor as the supplier, unlike the INVITE mode used on the
            // share card.
            entries.add(new Entry("Welt teilen", "lan", () -> open(ShareWorldScreen::new)));
        } else {
            entries.add(new Entry("Spieler", "user", () -> open(() -> new SocialInteractionsScreen(this))));
        }
        entries.add(new Entry("Module", "modules",
                () -> open(() -> new HeldixMenuScreen(this, Shell.Page.MODULES))));
        entries.add(new Entry("HUD-Editor", "hud", () -> open(() -> new HudEditorScreen(this))));

        /* Der Raster füllt den Platz zwischen Weiterspielen und Abmelden. */
        int bottom = contentY + contentH;
        int leaveTop = bottom - rowH;
        // The gap terms cancel, so this is (leaveTop - y) / (rowH + gap), with at least one row;
        // for contentH 250, rowH 26 and gap 8, that gives 186 / 34 = 5 rows.
        int rowsAvailable = Math.max(1, (leaveTop - gap - y + gap) / (rowH + gap));
        /*
         * Einspaltig stehen die Schnellumschalter in einer Reihe unter dem Raster,
         * wenn sie passen; sonst bekommen Freunde und Wegpunkte eigene Einträge.
         */
        quickRow = false;
        if (!twoColumns) {
            // Six entries on a remote server give 3 two-column rows and seven on a local world
            // give 4; the 22 px quick row must end at least one gap above the leave button.
            int baseRows = (entries.size() + 1) / 2;
            int quickRowY = y + baseRows * (rowH + gap);
            quickRow = quickRowY + 22 <= leaveTop - gap;
            if (quickRow) {
                buildQuickRow(x, quickRowY, w);
            } else {
                entries.add(new Entry("Freunde", "friends",
                        () -> open(() -> new HeldixMenuScreen(this, Shell.Page.FRIENDS))));
                entries.add(new Entry("Wegpunkte", "pin",
                        () -> open(() -> new HeldixMenuScreen(this, Shell.Page.WAYPOINTS))));
            }
        }
        /* Drei Spalten, wenn zwei nicht reichen und die Knöpfe breit genug bleiben. */
        int columns = entries.size() > rowsAvailable * 2 && (w - 2 * gap) / 3 >= 100 ? 3 : 2;
        // In the wide layout, seven or more entries switch to three columns once a third is at
        // least 110 px; for w 441 that is (441 - 16) / 3 = 141, so three columns.
        if (twoColumns && entries.size() > 6 && (w - 2 * gap) / 3 >= 110) {
            columns = 3;
        }
        // Entries beyond the grid's capacity are dropped without any indication.
        int shown = Math.min(entries.size(), rowsAvailable * columns);
        // Ceiling division: 7 entries in 2 columns give 4 rows.
        int gridRows = (shown + columns - 1) / columns;
        int cellH = rowH;
        if (twoColumns) {
            /*
             * Voice-Reihe und Schnellumschalter-Karte werden von unten her
             * eingeplant; den Rest bekommt der Raster als Knopfhöhe.
             */
            int above = leaveTop - gap;
            int gridH = gridRows * rowH + (gridRows - 1) * gap;
            int free = above - (y + gridH + gap);
            // The 22 px voice row is only planned when it fits; it then takes its height plus one
            // gap from the free space.
            boolean voice = voiceAvailable() && free >= 22;
            if (voice) free -= 22 + gap;
            // The card needs 4 + CARD_HEAD + 4 px besides its rows; for 100 px free that gives
            // (100 - 34) / 24 = 2 rows, so up to 4 modules are requested.
            int quickRows = Math.clamp((free - 4 - CARD_HEAD - 4) / TOGGLE_ROW, 0, MAX_QUICK_ROWS);
            List<dev.priderix.module.Module> modules = quickModules(quickRows * 2);
            // Rows are recomputed from the modules actually returned, so 3 modules still make 2
            // rows, and an empty list removes the card.
            quickRows = modules.isEmpty() ? 0 : (modules.size() + 1) / 2;
            // Same formula as quickH in buildQuickCard, so the planned space and the drawn card
            // agree.
            int quickCardH = quickRows > 0 ? CARD_HEAD + quickRows * TOGGLE_ROW + 4 : 0;
            int quickTop = above - quickCardH;
            int voiceY = (quickRows > 0 ? quickTop - gap : above) - 22;
            // The grid must stop one gap above the voice row, or one gap plus 4 px above the quick
            // card, or at the leave gap when neither exists.
            int gridLimit = voice ? voiceY - gap : (quickRows > 0 ? quickTop - gap - 4 : above);
            // Rows grow to fill the space but stay between rowH and MAX_ROW_H; 200 px for 4 rows
            // with gap 8 gives (200 - 24) / 4 = 44, which is capped to 34.
            cellH = Math.clamp((gridLimit - y - (gridRows - 1) * gap) / Math.max(1, gridRows), rowH, MAX_ROW_H);
            int gridBottom = y + gridRows * cellH + (gridRows - 1) * gap;
            // The space left between the grid's bottom edge and the next element below it, exposed
            // through leftGap().
            leftGap = (voice ? voiceY : (quickRows > 0 ? quickTop : leaveTop)) - gridBottom;
            rowsCapped = cellH == MAX_ROW_H;
            if (voice) buildVoiceRow(x, voiceY, w);
            if (quickRows > 0) buildQuickCard(x, quickTop, w, modules);
        }
        int cellW = (w - (columns - 1) * gap) / columns;
        for (int i = 0; i < shown; i++) {
            Entry entry = entries.get(i);
            int column = i % columns;
            int bx = x + column * (cellW + gap);
            int by = y + (i / columns) * (cellH + gap);
            // The last column and the last entry stretch to the right edge; this absorbs division
            // remainders and lets a lone final entry span the whole row.
            int bw = column == columns - 1 || i == shown - 1 ? x + w - bx : cellW;
            addRenderableWidget(new ActionButton(bx, by, bw, cellH, entry.label(), false, entry.action())
                    .withIcon(entry.icon()));
        }

        // The label follows the server type; the action is the same leave() in both cases.
        String leave = minecraft.isLocalServer() ? "Speichern und zum Hauptmenü" : "Verbindung trennen";
        disconnect = new ActionButton(x, leaveTop, w, rowH, leave, false, this::leave)
                .withIcon("quit").withVariant(ActionButton.Variant.DANGER);
        addRenderableWidget(disconnect);

        /* Knopf zum klassischen Pausemenü in der Kopfleiste. */
        String classic = "Klassisches Pausemenü";
        int cw = ActionButton.widthFor(classic, "external");
        // The ghost button in the header hands over to the game's own pause screen through
        // Shell.openVanilla.
        addRenderableWidget(new ActionButton(headerRight() - cw, headerButtonY(), cw, 20, classic, false,
                        () -> Shell.openVanilla(minecraft, new PauseScreen(true))).withIcon("external")
                .withVariant(ActionButton.Variant.GHOST));

        // sideW stays 0 in the single-column layout; tick, drawContent and leftGap use that to
        // skip all right-column work.
        this.sideW = twoColumns ? contentW - w - 12 : 0;
        if (twoColumns) buildSide(x + w + 12, bottom);
    }

    /** Einspaltig: Schnellumschalter, Wegpunkt setzen und Freunde in einer Reihe. */
    private void buildQuickRow(int x, int y, int w) {
        // Each chip is a square of TOGGLE_ROW width with 4 px between chips; the two buttons split
        // whatever width remains.
        int chip = TOGGLE_ROW;
        int gap = 4;
        int cx = x;
        for (dev.priderix.module.Module module : quickModules(4)) {
            ToggleChip toggle = new ToggleChip(cx, y, chip, 22, shortName(module), module.icon(),
                    module::isEnabled, module::setEnabled);
            toggles.add(toggle);
            addRenderableWidget(toggle);
            cx += chip + gap;
        }
        int rest = x + w - cx - 2;
        // For w 300 with four chips, cx sits 112 px in, rest is 186 and half is 90, so both
        // buttons get 90 px with 6 px between them.
        int half = (rest - 6) / 2;
        addRenderableWidget(new ActionButton(cx + 2, y, half, 22, "Wegpunkt", false, this::setWaypoint)
                .withIcon("plus").withTooltip("Wegpunkt hier setzen"));
        // The right button takes x + w minus its left edge, so odd remainders never leave a gap at
        // the right end.
        addRenderableWidget(new ActionButton(cx + 2 + half + 6, y, x + w - (cx + 2 + half + 6), 22, "Freunde",
                false, () -> open(() -> new HeldixMenuScreen(this, Shell.Page.FRIENDS))).withIcon("friends"));
    }

    /** Mikrofon und Ton nebeneinander; geschaltet wird über das Addon, wenn der Zustand abweicht. */
    private void buildVoiceRow(int x, int y, int w) {
        voiceShown = true;
        int half = (w - 6) / 2;
        ToggleChip mic = new ToggleChip(x, y, half, 22, VOICE_MIC, "mic",
                () -> !VoiceLink.selfMuted(),
                on -> { if (on == VoiceLink.selfMuted()) AddonManager.runKey(VOICE_ADDON, "mute"); });
        ToggleChip sound = new ToggleChip(x + half + 6, y, w - half - 6, 22, VOICE_SOUND, "volume",
                () -> !VoiceLink.selfDeafened(),
                on -> { if (on == VoiceLink.selfDeafened()) AddonManager.runKey(VOICE_ADDON, "deafen"); });
        voiceToggles.add(mic);
        voiceToggles.add(sound);
        addRenderableWidget(mic);
        addRenderableWidget(sound);
    }

    /** Karte mit Schnellumschaltern in zwei Spalten und einem Alle-Knopf zum Modul-Menü. */
    private void buildQuickCard(int x, int y, int w, List<dev.priderix.module.Module> modules) {
        int rows = (modules.size() + 1) / 2;
        this.quickX = x;
        this.quickW = w;
        this.quickY = y;
        this.quickH = CARD_HEAD + rows * TOGGLE_ROW + 4;
        // Two chips per row inside 8 px padding with 6 px between; the right chip takes the
        // remainder so both together fill w - 16 exactly.
        int chipW = (w - 16 - 6) / 2;
        for (int i = 0; i < modules.size(); i++) {
            dev.priderix.module.Module module = modules.get(i);
            int cx = x + 8 + (i % 2) * (chipW + 6);
            // Chips start 2 px above the header bottom and step down by TOGGLE_ROW per row of two.
            int cy = y + CARD_HEAD - 2 + (i / 2) * TOGGLE_ROW;
            ToggleChip chip = new ToggleChip(cx, cy, i % 2 == 0 ? chipW : w - 16 - chipW - 6, 20,
                    shortName(module), module.icon(), module::isEnabled, module::setEnabled);
            toggles.add(chip);
            addRenderableWidget(chip);
        }
        String all = "Alle";
        // Trimmed by 4 px from the standard width so the button fits the 18 px header slot.
        int aw = ActionButton.widthFor(all, "chevron-right") - 4;
        addRenderableWidget(new ActionButton(x + w - 6 - aw, y + 4, aw, 18, all, false,
                        () -> open(() -> new HeldixMenuScreen(this, Shell.Page.MODULES)))
                .withIcon("chevron-right").withVariant(ActionButton.Variant.GHOST));
    }

    private static List<dev.priderix.module.Module> quickModules(int max) {
        // Both helpers delegate so the quick row and the quick card pick modules and labels the
        // same way.
        return QuickModules.list(max);
    }

    private static String shortName(dev.priderix.module.Module module) {
        return QuickModules.shortName(module);
    }

    /** Rechte Spalte: Sitzung oder geteilte Welt, Freunde, Wegpunkte. */
    private void buildSide(int sx, int bottom) {
        this.sideX = sx;
        int gap = 8;
        this.sessionY = contentY;
        this.sessionH = SESSION_H;
        // Waypoints are pinned to the bottom and the session card to the top; friends get whatever
        // lies between, minus the gaps.
        this.waypointsY = bottom - WAYPOINTS_H;
        this.friendsY = sessionY + sessionH + gap;
        this.friendsH = waypointsY - gap - friendsY;
        /* Zu wenig Platz für die Freunde: die Sitzungskarte entfällt. */
        if (friendsH < 88) {
            sessionH = 0;
            friendsY = contentY;
            friendsH = waypointsY - gap - friendsY;
        }
        // The shared world replaces the session card only while that card has space; without it,
        // sharing is not shown in this column.
        shareCard = WorldShare.active() && sessionH > 0;
        // Stored so tick can notice join requests, address changes or state changes and rebuild
        // the share card's buttons.
        shareSignature = shareSignature();
        if (shareCard) {
            buildShareCard();
        } else if (sessionH > 0 && currentServer() != null && !currentServer().isRealm()) {
            /* Realms haben keine Adresse, dort gibt es nichts zu kopieren. */
            addRenderableWidget(ActionButton.icon(sideX + sideW - 24, sessionY + 4, 18, "copy",
                            COPY_ADDRESS_BUTTON, this::copyAddress));
        }
        this.friendsMode = friendsMode();
        Runnable openFriends = () -> open(() -> new HeldixMenuScreen(this, Shell.Page.FRIENDS));
        this.partyShown = PartyWidget.hasContent();
        boolean foot = Social.online();
        // The foot reserves 30 px while the social service is online, otherwise only a 4 px
        // margin.
        int listBottom = friendsY + friendsH - (foot ? 30 : 4);
        if (friendsMode == FriendsMode.LIST) {
            // Each friend row is 32 px (30 plus 2 spacing); 170 px above the foot gives (170 - 26)
            // / 32 = 4 rows.
            int rows = Math.max(0, (listBottom - friendsY - CARD_HEAD) / 32);
            int first = 0;
            // The party strip needs at least two rows so that at least one friend row remains
            // below it.
            if (partyShown && rows > 1) {
                /* Der Party-Streifen belegt die erste Zeile, die Freunde rücken nach unten. */
                addRenderableWidget(new PartyWidget(sideX + 4, friendsY + CARD_HEAD, sideW - 8, 30,
                        () -> open(() -> new HeldixMenuScreen(this, Shell.Page.PARTY))));
                first = 1;
            }
            for (int i = first; i < rows; i++) {
                int index = i - first;
                // The widget gets a supplier instead of a fixed friend; friendAt resolves the
                // index against the current sorted list each time it is called.
                addRenderableWidget(new FriendWidget(sideX + 4, friendsY + CARD_HEAD + i * 32, sideW - 8, 30,
                        () -> friendAt(index), openFriends));
            }
        }
        String all = "Alle";
        int aw = ActionButton.widthFor(all, "chevron-right") - 4;
        int bx = sideX + sideW - 6 - aw;
        addRenderableWidget(new ActionButton(bx, friendsY + 4, aw, 18, all, false, openFriends)
                .withIcon("chevron-right").withVariant(ActionButton.Variant.GHOST));
        // drawContent ends the friends header text 4 px before this x, so the count never runs
        // under the button.
        this.friendsHeaderRight = bx;
        this.inviteVoice = Invites.browserLinkAvailable();
        if (foot) buildFriendsFoot(openFriends);

        int half = (sideW - 16 - 6) / 2;
        addRenderableWidget(new ActionButton(sideX + 8, waypointsY + CARD_HEAD - 2, half, 20, "Hier setzen", true,
                this::setWaypoint).withIcon("plus"));
        addRenderableWidget(new ActionButton(sideX + 8 + half + 6, waypointsY + CARD_HEAD - 2,
                sideW - 16 - half - 6, 20, "Verwalten", false,
                () -> open(() -> new HeldixMenuScreen(this, Shell.Page.WAYPOINTS))).withIcon("pin"));
    }

    /**
     * Fuß unter der Freundesliste: Einladen, bei Bedarf der Browser-Link der
     * Voice-Gruppe, ganz außen „Freund hinzufügen" oder die Party.
     */
    private void buildFriendsFoot(Runnable openFriends) {
        // The foot sits 2 px below the top of the last FRIENDS_FOOT pixels of the card.
        int y = friendsY + friendsH - FRIENDS_FOOT + 2;
        int x = sideX + 8;
        int right = sideX + sideW - 8;

        String server = Invites.currentServer(minecraft);
        String tooltip = server != null
                ? "Einladungslink kopieren – Freunde holen sich PrideRix und kommen direkt auf "
                + ServersScreen.shortAddress(server)
                : "Einladungslink kopieren – Freunde holen sich PrideRix, danach seid ihr befreundet";
        boolean noFriends = friendsMode == FriendsMode.EMPTY;
        // With no friends yet, the rightmost icon adds a friend instead of opening the party.
        ActionButton second = noFriends
                ? ActionButton.icon(right - 22, y, 22, "user-plus", "Freund hinzufügen", openFriends)
                : ActionButton.icon(right - 22, y, 22, "party", PARTY_BUTTON,
                        () -> open(() -> new HeldixMenuScreen(this, Shell.Page.PARTY)));
        addRenderableWidget(second.withVariant(ActionButton.Variant.SECONDARY));
        // Icons are placed from right to left, each using 22 px plus 4 px spacing; the invite
        // button then takes everything left over.
        right -= 26;
        if (inviteVoice) {
            addRenderableWidget(ActionButton.icon(right - 22, y, 22, "headphones", BROWSER_LINK_BUTTON,
                    () -> Invites.copyBrowserLink(minecraft, null)).withVariant(ActionButton.Variant.SECONDARY));
            right -= 26;
        }
        addRenderableWidget(new ActionButton(x, y, right - x, 22, INVITE_BUTTON, true,
                        () -> Invites.copyInvite(minecraft, null))
                .withIcon("user-plus").withTooltip(tooltip));
    }

    /** Knöpfe der Karte für die geteilte Welt; bei einer Beitrittsanfrage nur Erlauben und Ablehnen. */
    private void buildShareCard() {
        int x = sideX + 8;
        int w = sideW - 16;
        int row1 = sessionY + CARD_HEAD - 2;
        int row2 = row1 + 24;
        WorldShare.Knock knock = WorldShare.currentKnock();
        // A pending join request replaces all other buttons until it is answered; allow and deny
        // both rebuild right away so the card changes without waiting for tick.
        if (knock != null) {
            String name = knock.name();
            int half = (w - 6) / 2;
            addRenderableWidget(new ActionButton(x, row2, half, 20, "Erlauben", true, () -> { WorldShare.allow(name); rebuildWidgets(); })
                    .withIcon("check"));
            addRenderableWidget(new ActionButton(x + half + 6, row2, w - half - 6, 20, "Ablehnen", false, () -> { WorldShare.deny(name); rebuildWidgets(); })
                    .withIcon("close"));
            return;
        }
        // The copy icon sits at the right end of the first row and only appears once the world is
        // reachable under an address.
        if (WorldShare.address() != null && WorldShare.online()) {
            addRenderableWidget(ActionButton.icon(x + w - 18, row1 + 1, 18, "copy", SHARE_COPY_BUTTON, () -> {
                minecraft.keyboardHandler.setClipboard(WorldShare.normalizeAddress(WorldShare.address()));
                Notifications.show("welt-teilen", "Adresse kopiert", WorldShare.normalizeAddress(WorldShare.address()), null);
            }));
        }
        int stopW = ActionButton.widthFor("Beenden", "quit");
        // Two equal buttons share the width left beside the stop button, with 12 px of spacing in
        // total.
        int third = (w - stopW - 12) / 2;
        /* Zu schmal für Beschriftung: nur Symbole. */
        boolean text = third >= 64;
        if (text) {
            addRenderableWidget(new ActionButton(x, row2, third, 20, "Einladen", false,
                            () -> open(() -> new ShareWorldScreen(ShareWorldScreen.Mode.INVITE)))
                    .withIcon("user-plus").withTooltip("Freunde einladen"));
            addRenderableWidget(new ActionButton(x + third + 6, row2, third, 20, SHARE_MANAGE_BUTTON, false,
                            () -> open(ShareWorldScreen::new))
                    .withIcon("settings"));
        } else {
            addRenderableWidget(ActionButton.icon(x, row2, 20, "user-plus", "Freunde einladen",
                            () -> open(() -> new ShareWorldScreen(ShareWorldScreen.Mode.INVITE)))
                    .withVariant(ActionButton.Variant.SECONDARY));
            addRenderableWidget(ActionButton.icon(x + 24, row2, 20, "settings", SHARE_MANAGE_BUTTON,
                            () -> open(ShareWorldScreen::new))
                    .withVariant(ActionButton.Variant.SECONDARY));
        }
        addRenderableWidget(new ActionButton(x + w - stopW, row2, stopW, 20, "Beenden", false, () -> {
            WorldShare.stop();
            rebuildWidgets();
        }).withIcon("quit").withVariant(ActionButton.Variant.DANGER).withTooltip("Teilen beenden"));
    }

    private static String shareSignature() {
        WorldShare.Knock knock = WorldShare.currentKnock();
        // String concatenation renders a null address as "null", so the signature stays comparable
        // in every state, and a knock without a name simply contributes nothing.
        return WorldShare.active() + "|" + WorldShare.state() + "|"
                + WorldShare.address() + "|" + (knock == null ? "" : knock.name());
    }

    private static FriendsMode friendsMode() {
        // HINT takes priority: without the service, the friend list is not consulted at all.
        if (!Social.online()) return FriendsMode.HINT;
        return Social.friends().isEmpty() ? FriendsMode.EMPTY : FriendsMode.LIST;
    }

    @Override
    public void tick() {
        super.tick();
        // Advances the pending ping started in initContent.
        ServerPing.tick();
        /* Ändert sich etwas, das den Aufbau der rechten Spalte bestimmt, wird neu gebaut. */
        if (sideW > 0 && (friendsMode != friendsMode()
                || inviteVoice != Invites.browserLinkAvailable()
                || !shareSignature().equals(shareSignature)
                || partyShown != PartyWidget.hasContent()
                || voiceShown != voiceAvailable())) {
            rebuildWidgets();
        }
    }

    /** Freund an dieser Stelle, Online-Freunde zuerst; null ohne Dienst oder hinter dem Ende der Liste. */
    private static Social.Friend friendAt(int index) {
        if (!Social.online()) return null;
        // Sorted on a copy, so the list that Social returns keeps its own order.
        List<Social.Friend> friends = new ArrayList<>(Social.friends());
        // The key is "not online", and false sorts before true, so online friends come first;
        // List.sort is stable, so order within each group is kept.
        friends.sort(Comparator.comparing((Social.Friend f) -> !f.online()));
        return index < friends.size() ? friends.get(index) : null;
    }

    private void setWaypoint() {
        // An empty name is passed in; a null result means no waypoint was created, so no message
        // or notification is shown.
        Waypoints.Waypoint waypoint = Waypoints.add(minecraft, "");
        if (waypoint == null) return;
        waypointMessage = "„" + waypoint.name + "“ gesetzt";
        waypointMessageAt = System.currentTimeMillis();
        Notifications.show("waypoint", "Wegpunkt gesetzt", waypoint.name + " · " + waypoint.coordinates(), null);
    }

    private void copyAddress() {
        ServerData server = currentServer();
        if (server == null) return;
        // The same short address form as in the subtitle is copied, not the raw server IP.
        minecraft.keyboardHandler.setClipboard(ServersScreen.shortAddress(server.ip));
        // drawContent shows the confirmation in the session header for 3 s after this time.
        addressCopiedAt = System.currentTimeMillis();
    }

    private void open(Supplier<Screen> screen) {
        minecraft.gui.setScreen(screen.get());
    }

    private void resume() {
        // Closing the screen alone would leave the cursor free, so the mouse is grabbed again for
        // gameplay.
        minecraft.gui.setScreen(null);
        minecraft.mouseHandler.grabMouse();
    }

    /** Über draftReportHandled, damit ein offener Meldungsentwurf vor dem Trennen behandelt wird. */
    private void leave() {
        // Deactivated first so a second click cannot start another disconnect while a report draft
        // is still being handled.
        disconnect.active = false;
        minecraft.getReportingContext().draftReportHandled(minecraft, this,
                () -> minecraft.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE), true);
    }

    @Override
    protected String subtitle() {
        ServerData server = currentServer();
        if (server != null) {
            /* Die Adresse nur, wenn es eine gibt und sie sich vom Namen unterscheidet. */
            String name = ServersScreen.displayName(server);
            String address = ServersScreen.shortAddress(server.ip);
            // Realms and entries whose address matches the name, compared without regard to case
            // such as "Lobby" and "lobby", show only the name.
            if (server.isRealm() || address.isBlank() || name.equalsIgnoreCase(address)) {
                return server.isRealm() ? "Realms  ·  " + name : "Mehrspieler  ·  " + name;
            }
            return "Mehrspieler  ·  " + name + "  ·  " + address;
        }
        if (minecraft.getSingleplayerServer() != null) {
            String world = minecraft.getSingleplayerServer().getWorldData().getLevelName();
            // Sharing through the service takes precedence over the LAN suffix.
            if (WorldShare.online()) return "Einzelspieler  ·  " + world + "  ·  geteilt über den Heldix-Dienst";
            return "Einzelspieler  ·  " + world
                    + (minecraft.getSingleplayerServer().isPublished() ? "  ·  im LAN geöffnet" : "");
        }
        return "Spiel pausiert";
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        /* Einspaltig: nur ein Hinweis auf die Taste über dem Abmelden-Knopf. */
        if (sideW <= 0) {
            // The key hint needs the vertical room that the quick row would otherwise take, and it
            // sits 14 px above the leave button.
            if (!quickRow && contentH >= 190 && disconnect != null) {
                Ui.text(g, "Rechte Umschalttaste öffnet im Spiel das Heldix-Menü.",
                        contentX + 2, disconnect.getY() - 14, 0xFF667186, Ui.Font.SMALL);
            }
            return;
        }
        if (quickH > 0) {
            // In the wide layout, toggles holds only the quick card chips, so the count reads like
            // "2 von 4 an".
            long on = toggles.stream().filter(ToggleChip::isOn).count();
            card(g, quickX, quickY, quickW, quickH, "options", "Schnell umschalten",
                    on + " von " + toggles.size() + " an");
        }
        if (shareCard) {
            drawShareCard(g);
        } else if (sessionH > 0) {
            // Within 3000 ms of copyAddress the header shows a confirmation; otherwise there is no
            // extra text.
            String extra = System.currentTimeMillis() - addressCopiedAt < 3000 ? "Adresse kopiert" : null;
            /* Der Zusatz endet vor dem Kopierknopf. */
            card(g, sideX, sessionY, sideW, sessionH, "clock", "Sitzung", extra, sideX + sideW - 28);
            /* Vier Kacheln in zwei Spalten. */
            String[][] stats = sessionStats();
            int tileW = (sideW - 16 - 6) / 2;
            for (int i = 0; i < stats.length; i++) {
                int tx = sideX + 8 + (i % 2) * (tileW + 6);
                // Tiles follow the same rhythm as the quick chips: 2 columns, rows TOGGLE_ROW
                // apart below the header.
                int ty = sessionY + CARD_HEAD - 2 + (i / 2) * TOGGLE_ROW;
                stat(g, tx, ty, tileW, stats[i][0], stats[i][1], stats[i][2]);
            }
        }
        List<Social.Friend> friends = Social.online() ? Social.friends() : List.of();
        long online = friends.stream().filter(Social.Friend::online).count();
        card(g, sideX, friendsY, sideW, friendsH, "friends", "Freunde",
                friends.isEmpty() ? null : online + " von " + friends.size() + " online",
                friendsHeaderRight - 4);

        /* Hinweis statt Zeilen: kein Dienst, oder noch keine Freunde. */
        if (friendsMode != FriendsMode.LIST) {
            String text = friendsMode == FriendsMode.EMPTY
                    ? "Noch keine Freunde. Lade jemanden ein – mit dem Link holt er sich PrideRix, und ihr seid gleich befreundet."
                    : FriendWidget.serviceHint();
            if (text != null) {
                // Wrapped 16 px narrower on each side than the card's inner padding so the centred
                // text has margins.
                List<FormattedCharSequence> lines = Ui.wrap(text, sideW - 32, Ui.Font.SMALL);
                int areaTop = friendsY + CARD_HEAD;
                /* Über der Leiste, nicht über der Kartenkante. */
                int areaBottom = friendsY + friendsH - (Social.online() ? 32 : 4);
                /* Das Symbol nur, wenn neben dem Text genug Platz bleibt. */
                int iconSize = areaBottom - areaTop >= 40 + lines.size() * 10 ? 22 : 0;
                int blockH = iconSize + (iconSize > 0 ? 6 : 0) + lines.size() * 10;
                // The block is centred vertically, but never closer than 4 px to the header; 100
                // px of area with a 58 px block starts 21 px below it.
                int ty = areaTop + Math.max(4, (areaBottom - areaTop - blockH) / 2);
                int cx = sideX + sideW / 2;
                if (iconSize > 0) {
                    Ui.circle(g, cx, ty + iconSize / 2f, iconSize / 2f, 0x2B3B82F6);
                    Ui.icon(g, "friends", cx - 5.5f, ty + iconSize / 2f - 5.5f, 11, 0xFF93C5FD);
                    ty += iconSize + 6;
                }
                for (FormattedCharSequence line : lines) {
                    g.text(font, line, cx - font.width(line) / 2, ty, 0xFF9BA6B8, false);
                    ty += 10;
                }
            }
        /* Dienst steht, aber gerade ist niemand da: ein Hinweis über der Leiste. */
        } else if (online == 0 && Social.online()) {
            // Matches the list bottom from buildSide while the foot is shown, so the row count
            // below equals the rows that were built.
            int listBottom = friendsY + friendsH - FRIENDS_FOOT - 2;
            /* Unterkante der gezeichneten Zeilen. */
            int used = friendsY + CARD_HEAD
                    + Math.min(friends.size() + (partyShown ? 1 : 0),
                        Math.max(0, (listBottom - friendsY - CARD_HEAD) / 32)) * 32;
            if (listBottom - used >= 22) {
                String hint = Ui.ellipsize("Gerade ist niemand online – lade weitere Freunde ein.", sideW - 24, Ui.Font.SMALL);
                Ui.text(g, hint, sideX + (sideW - Ui.width(hint, Ui.Font.SMALL)) / 2, listBottom - 14,
                        0xFF667186, Ui.Font.SMALL);
            }
        }

        int count = Waypoints.current(minecraft).size();
        String detail = waypointMessage != null && System.currentTimeMillis() - waypointMessageAt < 5000
                ? waypointMessage
                : (count == 0 ? "noch keine" : count + " in dieser Welt");
        card(g, sideX, waypointsY, sideW, WAYPOINTS_H, "pin", "Wegpunkte", detail);
    }

    /** Karte der geteilten Welt: Spielerzahl, Beitrittsanfrage oder Adresse bzw. aktueller Stand. */
    private void drawShareCard(GuiGraphicsExtractor g) {
        WorldShare.Settings settings = WorldShare.settings();
        // Without an integrated server, the count falls back to 1; the maximum is 8 when no
        // settings exist.
        int players = minecraft.getSingleplayerServer() == null ? 1 : minecraft.getSingleplayerServer().getPlayerCount();
        String extra = WorldShare.online()
                ? players + "/" + (settings == null ? 8 : settings.maxPlayers()) + " Spieler"
                : "wird geöffnet …";
        card(g, sideX, sessionY, sideW, sessionH, "lan", "Welt geteilt", extra);

        int x = sideX + 10;
        int y = sessionY + CARD_HEAD + 4;
        int w = sideW - 20;
        WorldShare.Knock knock = WorldShare.currentKnock();
        if (knock != null) {
            Ui.text(g, Ui.ellipsize(knock.name() + " möchte beitreten", w, Ui.Font.LABEL), x, y, 0xFF93C5FD, Ui.Font.LABEL);
            return;
        }
        // Priority for the single line: service notice, then the address once online, then the
        // current step, then a default text.
        String line = WorldShare.notice() != null ? WorldShare.notice()
                : (WorldShare.online() && WorldShare.address() != null
                ? WorldShare.normalizeAddress(WorldShare.address())
                : (WorldShare.step() != null ? WorldShare.step() : "Wird geöffnet …"));
        int color = WorldShare.notice() != null ? 0xFFFBBF24
                : (WorldShare.online() ? 0xFFEEF2F8 : 0xFF9BA6B8);
        // 22 px are kept free at the right for the copy icon placed in buildShareCard.
        Ui.text(g, Ui.ellipsize(line, w - 22, Ui.Font.LABEL), x, y, color, Ui.Font.LABEL);
    }

    /** Die vier Kacheln der Sitzung, je {@code {Symbol, Bezeichnung, Wert}}. */
    private String[][] sessionStats() {
        String time = "–";
        if (sessionStart > 0) {
            long minutes = (System.currentTimeMillis() - sessionStart) / 60000;
            // Whole minutes only; 65 minutes become "1 h 05 min" because the minutes are padded to
            // two digits.
            time = minutes < 60 ? minutes + " min" : minutes / 60 + " h " + String.format("%02d", minutes % 60) + " min";
        }
        String position = minecraft.player == null ? "–"
                : minecraft.player.getBlockX() + ", " + minecraft.player.getBlockY() + ", " + minecraft.player.getBlockZ();
        String[] third;
        String[] fourth;
        // Remote connections show ping and player count; integrated worlds show dimension and game
        // mode instead.
        if (!minecraft.isLocalServer() && minecraft.getConnection() != null) {
            third = new String[] { "signal", "Ping", ping() };
            fourth = new String[] { "friends", "Spieler",
                    Integer.toString(minecraft.getConnection().getOnlinePlayers().size()) };
        } else {
            third = new String[] { "world", "Dimension",
                    Waypoints.dimensionName(Waypoints.dimension(minecraft)) };
            String mode = minecraft.gameMode == null ? "–"
                    : minecraft.gameMode.getPlayerMode().getShortDisplayName().getString();
            fourth = new String[] { "user", "Spielmodus", mode };
        }
        return new String[][] { { "clock", "Spielzeit", time }, { "compass", "Position", position }, third, fourth };
    }

    private String ping() {
        PlayerInfo info = minecraft.player == null ? null
                : minecraft.getConnection().getPlayerInfo(minecraft.player.getUUID());
        // A latency of 0 counts as unknown, so the player list is skipped and the ServerPing
        // result is tried next.
        if (info != null && info.getLatency() > 0) return info.getLatency() + " ms";
        ServerData server = currentServer();
        ServerPing.Result result = server == null ? null : ServerPing.result(server.ip);
        if (result != null && result.ok() && result.ping() > 0) return result.ping() + " ms";
        // The "measuring" text appears only while that ping is still in the PINGING state;
        // otherwise a dash is shown.
        return result != null && result.state() == ServerData.State.PINGING ? "wird gemessen …" : "–";
    }

    private void stat(GuiGraphicsExtractor g, int x, int y, int w, String icon, String label, String value) {
        // A 20 px tall tile: icon on the left, small label on top, value below, both cut to w -
        // 24.
        Ui.rect(g, x, y, w, 20, 6, 0x0AFFFFFF);
        Ui.icon(g, icon, x + 6, y + 5.5f, 9, 0xFF667186);
        Ui.text(g, Ui.ellipsize(label, w - 24, Ui.Font.SMALL), x + 20, y + 2, 0xFF667186, Ui.Font.SMALL);
        Ui.text(g, Ui.ellipsize(value, w - 24, Ui.Font.SMALL), x + 20, y + 11, 0xFFEEF2F8, Ui.Font.SMALL);
    }

    /** Karte mit Symbol und Titel im Kopf; {@code extra} steht klein dahinter. */
    private void card(GuiGraphicsExtractor g, int x, int y, int w, int h, String icon, String title, String extra) {
        // By default the extra text must end 50 px before the right edge of the card.
        card(g, x, y, w, h, icon, title, extra, x + w - 50);
    }

    private void card(GuiGraphicsExtractor g, int x, int y, int w, int h, String icon, String title,
                      String extra, int extraRight) {
        Ui.rect(g, x, y, w, h, 10, 0x0DFFFFFF);
        Ui.outline(g, x, y, w, h, 10, 0x16FFFFFF);
        Ui.rect(g, x + 8, y + 6, 14, 14, 4, 0x2B3B82F6);
        Ui.icon(g, icon, x + 10.5f, y + 8.5f, 9, 0xFF93C5FD);
        Ui.text(g, title, x + 28, y + 9, 0xFFEEF2F8, Ui.Font.LABEL);
        if (extra != null) {
            /* Der Zusatz wird gekürzt und entfällt, wenn kaum Platz bleibt. */
            int ex = x + 34 + Ui.width(title, Ui.Font.LABEL);
            // The extra starts 6 px after the title and is left out entirely when 12 px or less
            // would remain.
            if (extraRight - ex > 12) {
                Ui.text(g, Ui.ellipsize(extra, extraRight - ex, Ui.Font.SMALL), ex, y + 10, 0xFF667186, Ui.Font.SMALL);
            }
        }
    }

    /**
     * Both return the live lists, which are refilled on each rebuild.
     */
    public List<ToggleChip> toggles() { return toggles; }
    public List<ToggleChip> voiceToggles() { return voiceToggles; }

    /** Freier Platz in Pixeln unter dem Raster der linken Spalte, -1 ohne rechte Spalte. */
    public int leftGap() { return sideW > 0 ? leftGap : -1; }
    public boolean rowsCapped() { return rowsCapped; }

    /** Voice-Reihe nur mit verbundenem Voice-Chat. */
    private static boolean voiceAvailable() { return VoiceLink.status() == VoiceLink.Status.CONNECTED
            /* Nur wenn das Addon beide Tasten anbietet. */
            && AddonManager.hasKey(VOICE_ADDON, "mute") && AddonManager.hasKey(VOICE_ADDON, "deafen"); }

    @Override
    public void onClose() {
        // Closing, for example with Escape, behaves like the resume button and grabs the mouse.
        resume();
    }
}
