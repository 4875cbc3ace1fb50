/*
 * Builds and paints a replacement title menu: a large "continue" card, four tiles, a row of status
 * pills, icon buttons at the top right, and either a sidebar with recent entries and friends or a
 * narrow friends strip. The constructor loads the server list, puts the last server first, and
 * starts icon loads, a ping and an asynchronous world scan. The scan's callback runs on the client
 * thread and replaces the volatile worlds and recent lists. Widget suppliers read those fields at
 * draw time, so cards update without a rebuild. createWidgets computes one Layout that
 * extractDecorations reuses, and extractBackground must run first in a frame because it refreshes
 * the fade alpha that the later drawing reads.
 */
package dev.priderix.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.realmsclient.RealmsMainScreen;

import dev.priderix.PrideRix;
import dev.priderix.account.AccountSwitcher;
import dev.priderix.config.HeldixConfig;
import dev.priderix.loader.HeldixLoader;
import dev.priderix.share.WorldInvites;
import dev.priderix.social.Social;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Tips;
import dev.priderix.ui.Ui;
import dev.priderix.ui.WidgetStyle;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.CreditsAndAttributionScreen;
import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.SafetyScreen;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;

/**
 * Heldix START - ersetzt das Mojang-Hauptmenue. "Weiterspielen" ist das mit Abstand
 * groesste Ziel, daneben Kacheln, Server und Freunde.
 */
public class HeldixTitle {

    /**
     * Spacing in pixels between tiles, pills and sidebar rows, and the width the tile and pill
     * formulas subtract per gap.
     */
    private static final int GAP = 6;
    /**
     * Horizontal gap between the main column and the sidebar or the figure beside it.
     */
    private static final int SIDE_GAP = 14;

    /**
     * Height of one sidebar row; rows are stacked ROW_H + 2 apart below a PANEL_HEAD-high panel
     * header.
     */
    private static final int ROW_H = 34;
    private static final int PANEL_HEAD = 30;
    /**
     * ARGB accent colours handed to the start cards; the Heldix colour is shared by the hero card
     * and the Heldix worlds tile.
     */
    private static final int REALMS = 0xff8b5cf6;
    private static final int SERVERS = 0xff22d3ee;
    private static final int WORLDS = 0xff34d399;
    private static final int HELDIX_WORLDS = 0xff3b82f6;

    private final Minecraft minecraft;
    /**
     * Start timestamp that Shell.frame turns into the fade factor on every background pass.
     */
    private final long openedAt = Shell.openedAt();
    /**
     * Picked once per instance, so the tip stays the same across resizes.
     */
    private final Tips.Tip tip = Tips.random();
    /**
     * Reused list: createWidgets clears and refills it, and extractDecorations walks it every
     * frame to apply fade and visibility.
     */
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /**
     * Alpha multiplier for everything drawn; it starts at 1 and is overwritten by
     * extractBackground each frame.
     */
    private float fade = 1f;
    /**
     * Null until createWidgets runs, in which case extractDecorations computes a temporary layout
     * of its own.
     */
    private Layout layout;
    /**
     * Parent screen for the safety warning in joinServer; it stays null until createWidgets has
     * been called.
     */
    private Screen screen;

    /** Alles was createWidgets rechnet, rechnet extractDecorations spiegelbildlich.
     *  Steht es einmal hier, gibt es genau einen Satz Zahlen dafuer. */
    private record Layout(int edge, int columnX, int columnW, boolean compact,
                          int greetY, int heroY, int heroH,
                          int tilesY, int tileH,
                          int pillsY, int pillH,
                          int tipY, int stripY,
                          int sideX, int sideW, int recentY, int recentH,
                          int friendsY, int friendsH,
                          int figX, int figY, int figW, int figH,
                          boolean centeredTiles, boolean stackedPills,
                          boolean figBeside) {}

    /**
     * Order matches the four tiles left to right; the array length drives the tile width and the
     * centering test in layout.
     */
    private static final String[] TILE_LABELS = {"Einzelspieler", "Mehrspieler", "Heldix-Welten", "Realms"};

    /** Breite der Statuspillen ohne Ausgleich. */
    private static int pillsInlineWidth() {
        // Each pill takes its label width plus 30 pixels for icon and padding, plus one GAP
        // between neighbours; five pills therefore add 4 * 6 = 24 pixels of gaps.
        int total = (PILLS.length - 1) * GAP;
        for (String[] pill : PILLS) total += Ui.width(pill[0], Ui.Font.LABEL) + 30;
        return total;
    }
    /**
     * Label and icon name pairs; index i must match PILL_PAGES[i], because createWidgets pairs
     * them by position.
     */
    private static final String[][] PILLS = {
            {"Module", "modules"}, {"Cosmetics", "sparkles"}, {"Grafik", "shader"},
            {"HUD-Editor", "hud"}, {"Einstellungen", "settings"}};
    private static final Shell.Page[] PILL_PAGES = {
            Shell.Page.MODULES, Shell.Page.COSMETICS, Shell.Page.SHADER,
            Shell.Page.HUD, Shell.Page.SETTINGS};

    /**
     * The last played server or null; serverIsNewer decides whether it beats the newest world.
     */
    private final ServerData lastServer;
    /**
     * Saved servers with lastServer moved to the front; the first three get icons and the leading
     * ones feed buildRecent.
     */
    private final List<ServerData> servers = new ArrayList<>();
    /**
     * Texture ids keyed "world:<levelId>" or "server:<ip>"; a missing key means no icon loaded,
     * and lookups then pass null to the cards.
     */
    private final Map<String, Identifier> images = new HashMap<>();
    /**
     * Sorted newest first and only ever replaced whole on the client thread, so readers see either
     * the old or the new list.
     */
    private volatile List<LevelSummary> worlds = List.of();
    /** -1 bis geladen, danach die echte Zahl. */
    private volatile int worldCount = -1;
    /**
     * At most four entries, replaced as a whole list by buildRecent; sidebar rows fetch them by
     * index.
     */
    private volatile List<RecentRow.Entry> recent = List.of();
    /**
     * Created lazily the first time the nametag is drawn, then reused every frame.
     */
    private Supplier<PlayerSkin> skin;
    /** Der Nametag rechts ist gleichzeitig der Eingang zu "Konto wechseln". */
    private ProfileButton chipButton;
    /**
     * Null when the sidebar is shown or the strip would not fit above the bottom margin.
     */
    private FriendsStrip friendsStrip;

    public HeldixTitle(Minecraft minecraft) {
        this.minecraft = minecraft;

        // Reads the saved server list synchronously while the constructor runs.
        ServerList list = new ServerList(minecraft);
        list.load();
        for (int i = 0; i < list.size(); i++) servers.add(list.get(i));
        // Der zuletzt gespielte Server steht immer vorne, auch wenn er nicht in der Liste war.
        lastServer = ServersScreen.lastServer(minecraft);
        if (lastServer != null) {
            // Drops any saved copy whose address matches ignoring case, so the last server appears
            // once, at index 0.
            servers.removeIf(s -> s.ip.equalsIgnoreCase(lastServer.ip));
            servers.addFirst(lastServer);
        }
        // Nur die ersten drei bekommen ein Bild.
        for (ServerData server : servers.subList(0, Math.min(3, servers.size()))) loadServerIcon(server);
        // Ping jetzt anstossen, damit die Startkarte frueh ihren Spielerzaehler hat.
        if (lastServer != null && minecraft.allowsMultiplayer()) ServerPing.request(lastServer);
        // First pass runs with worlds still empty, so servers fill the recent slots until the
        // world scan finishes and calls buildRecent again.
        buildRecent();
        loadWorlds();
    }

    /**
     * False for a null client, when the widget style is disabled, or in the demo.
     */
    public static boolean shouldReplace(Minecraft minecraft) {
        return minecraft != null && WidgetStyle.enabled() && !minecraft.isDemo();
    }

    /**
     * Starts the async world scan; worldCount stays -1 until it ends, which the tiles and hero
     * card show as loading.
     */
    private void loadWorlds() {
        try {
            LevelStorageSource.LevelCandidates candidates = minecraft.getLevelSource().findLevelCandidates();
            // No candidates means no callback will come, so the count is set to 0 here and worlds
            // stays empty.
            if (candidates.isEmpty()) { worldCount = 0; return; }
            // The error argument is ignored; a null list just becomes an empty one. execute moves
            // the texture uploads and field writes onto the client thread.
            minecraft.getLevelSource().loadLevelSummaries(candidates).whenComplete((list, err) ->
                    minecraft.execute(() -> {
                        List<LevelSummary> sorted = list == null ? List.<LevelSummary>of()
                                : list.stream().sorted(Comparator.comparingLong(LevelSummary::getLastPlayed).reversed()).toList();
                        // Only the three newest worlds get an icon, matching the server side.
                        for (LevelSummary summary : sorted.subList(0, Math.min(3, sorted.size()))) loadWorldIcon(summary);
                        worlds = sorted;
                        // Set after worlds, so a reader that sees the final count also finds the
                        // list filled.
                        worldCount = sorted.size();
                        buildRecent();
                    }));
        } catch (Exception ignored) {
            // Any failure while finding candidates is reported as zero worlds rather than leaving
            // the loading state forever.
            worldCount = 0;
        }
    }

    private void loadWorldIcon(LevelSummary summary) {
        Path file = summary.getIcon();
        // Worlds without an icon file are skipped and end up with no images entry.
        if (file == null || !Files.isRegularFile(file)) return;
        FaviconTexture texture = FaviconTexture.forWorld(minecraft.getTextureManager(), summary.getLevelId());
        try (InputStream in = Files.newInputStream(file)) {
            // On a read or upload failure the texture is closed and no key is stored, so the entry
            // simply shows no image.
            texture.upload(NativeImage.read(in));
            images.put("world:" + summary.getLevelId(), texture.textureLocation());
        } catch (Exception ignored) {
            texture.close();
        }
    }

    private void loadServerIcon(ServerData server) {
        byte[] bytes = server.getIconBytes();
        // Servers that never sent an icon have no bytes and keep no image.
        if (bytes == null) return;
        FaviconTexture texture = FaviconTexture.forServer(minecraft.getTextureManager(), server.ip);
        try {
            texture.upload(NativeImage.read(bytes));
            images.put("server:" + server.ip, texture.textureLocation());
        } catch (Exception ignored) {
            texture.close();
        }
    }

    /** Welten und Server teilen sich vier Plaetze; Server bekommen mindestens zwei,
     *  gesperrte Welten zaehlen nicht. */
    private void buildRecent() {
        // Locked worlds are left out, so they neither take a slot nor reduce the server share.
        List<LevelSummary> startable = worlds.stream().filter(w -> !w.isLocked()).toList();
        // Example: 1 startable world and 5 servers give min(5, max(2, 3)) = 3 servers and min(1,
        // 1) = 1 world; 6 worlds and 5 servers give 2 and 2; 6 worlds and no servers give 0 and 4.
        // The total never exceeds four.
        int forServers = Math.min(servers.size(), Math.max(2, 4 - startable.size()));
        int forWorlds = Math.min(startable.size(), 4 - forServers);

        // Worlds come before servers in the list; the sidebar rows show them in this order.
        List<RecentRow.Entry> rows = new ArrayList<>();
        for (LevelSummary world : startable.subList(0, forWorlds)) {
            rows.add(new RecentRow.Entry(world.getLevelName(),
                    "Einzelspieler \u00b7 " + ago(world.getLastPlayed()), "world",
                    images.get("world:" + world.getLevelId()), () -> playWorld(world)));
        }
        for (ServerData server : servers.subList(0, forServers)) {
            rows.add(new RecentRow.Entry(ServersScreen.displayName(server),
                    "Server \u00b7 " + ServersScreen.shortAddress(server.ip), "server",
                    images.get("server:" + server.ip), () -> joinServer(server)));
        }
        // Assigned in one step so the row suppliers never see a half-built list.
        recent = rows;
    }

    /**
     * Pure size calculation. Example 854x480: edge 16, not compact, columnW min(822, max(330,
     * min(470, 341))) = 341, sidebar min(300, 467) = 300, total 655, columnX 99.
     */
    private static Layout layout(int width, int height) {
        // The wide edge needs both at least 520 wide and 300 high; otherwise the margin shrinks to
        // 8.
        int edge = width >= 520 && height >= 300 ? 16 : 8;
        boolean compact = height < 330;
        // Column aims for 40% of the width, held between 330 and 470, but never wider than the
        // space inside the edges.
        int columnW = Math.min(width - edge * 2, Math.max(330, Math.min(470, width * 40 / 100)));
        // Seitenleiste nur bei voller Hoehe und genug Platz rechts.
        int sideW = !compact && width - edge * 2 >= columnW + SIDE_GAP + 250
                ? Math.min(300, width - edge * 2 - columnW - SIDE_GAP) : 0;
        // Ohne Seitenleiste steht die Figur im kompakten Stand neben dem Startbereich;
        // die Spalte gibt dafuer notfalls Breite ab.
        int besideW = 0;
        // Compact and no sidebar: room is made for a 62-wide figure. Example width 420: edge 8,
        // columnW 330, free 74 < 76, so columnW shrinks to 328, free becomes 76 and besideW 62.
        if (compact && sideW == 0) {
            int want = 62;
            int free = width - edge * 2 - columnW;
            if (free < want + SIDE_GAP) columnW = Math.max(300, columnW - (want + SIDE_GAP - free));
            free = width - edge * 2 - columnW;
            // Below 58 free pixels the figure is dropped rather than squeezed.
            if (free >= 58) besideW = Math.min(want, free - SIDE_GAP);
        }
        // Width of everything laid side by side, used to center the group horizontally.
        int total = columnW + (sideW > 0 ? SIDE_GAP + sideW : besideW > 0 ? SIDE_GAP + besideW : 0);
        int columnX = (width - total) / 2;

        // Same formula as the tile width in createWidgets, so the centering test measures the real
        // tile size.
        int tileW = (columnW - 3 * GAP) / 4;
        // Passt das breiteste Label nicht neben sein Symbol, werden die Kacheln zentriert.
        int inline = 0;
        for (String label : TILE_LABELS) inline = Math.max(inline, StartCard.inlineWidth(label));
        boolean centeredTiles = tileW < inline;
        boolean stackedPills = pillsInlineWidth() > columnW;

        int greetH = compact ? 14 : 34;
        int greetGap = compact ? 8 : 10;
        int heroH = compact ? 36 : 46;
        // Centered compact tiles get 10 extra pixels, since label and icon then sit on separate
        // lines.
        int tileH = compact ? (centeredTiles ? 50 : 40) : 64;
        int pillH = stackedPills ? 30 : 20;
        int tipH = compact ? 0 : 22;
        int stripH = compact && sideW == 0 ? 26 : 0;

        // Sum of every band's height plus the gaps, including the 2 extra pixels under hero and
        // tiles. For 854x480 this is 34+10+46+8+64+8+20+22 = 212.
        int blockH = greetH + greetGap + heroH + GAP + 2 + tileH + GAP + 2
                + pillH + tipH + stripH;
        int top = edge + 28;
        int bottom = height - edge - 16;
        // Der Block sitzt etwas ueber der Mitte des freien Raums.
        int y = top + Math.max(0, (bottom - top - blockH) * 45 / 100);

        int greetY = y;
        int heroY = y + greetH + greetGap;
        int tilesY = heroY + heroH + GAP + 2;
        int pillsY = tilesY + tileH + GAP + 2;
        // Im kompakten Stand gibt es keinen Tip.
        int tipY = compact ? -1 : pillsY + pillH + 12;
        // The friends strip starts 5 pixels above the tip line when a tip row exists, otherwise 8
        // pixels under the pills.
        int stripY = tipY >= 0 ? tipY - 5 : pillsY + pillH + 8;
        int sideX = columnX + columnW + SIDE_GAP;

        // Die Seitenleiste teilt sich in zwei Panels: "Zuletzt gespielt" und "Freunde".
        int sideBottom = tipY >= 0 ? tipY + 10 : pillsY + pillH;
        // Each panel gets half of the height minus one GAP. Example 854x480: tipY 332, sideBottom
        // 342, half (342 - 130 - 6) / 2 = 103; the friends panel takes the remainder, so any odd
        // pixel goes to it.
        int half = (sideBottom - y - GAP) / 2;
        // Figur: neben dem Startbereich oder ueber der Startkarte rechts; zu klein faellt sie weg.
        int figH = besideW > 0
                ? Math.min(Math.round(besideW / 0.62f), tilesY + tileH - y)
                : Math.min(112, heroY + 4 - (top + 4));
        // Only the position above the hero card is dropped under 40 pixels; beside the column,
        // besideW > 0 already guarantees the size.
        if (besideW == 0 && figH < 40) figH = 0;
        int figW = Math.round(figH * 0.62f);
        int figX = besideW > 0
                ? columnX + columnW + SIDE_GAP + (besideW - figW) / 2
                : columnX + columnW - figW - 6;
        // Beside: bottom-aligned with the tiles. Above: its feet sit 4 pixels below the hero
        // card's top edge, right-aligned 6 pixels inside the column.
        int figY = besideW > 0 ? tilesY + tileH - figH : heroY + 4 - figH;
        return new Layout(edge, columnX, columnW, compact, greetY, heroY, heroH,
                tilesY, tileH, pillsY, pillH, tipY, stripY, sideX, sideW, y, half,
                y + half + GAP, sideBottom - y - half - GAP,
                figX, figY, figW, figH, centeredTiles, stackedPills, besideW > 0);
    }

    /**
     * Rebuilds every widget for the given size and records target as the parent for later screens;
     * it must run before extractDecorations for the shared layout to exist.
     */
    public List<AbstractWidget> createWidgets(Screen target, int width, int height) {
        this.screen = target;
        widgets.clear();
        layout = layout(width, height);
        Layout l = layout;

        widgets.add(new StartCard(l.columnX(), l.heroY(), l.columnW(), l.heroH(), StartCard.Style.HERO,
                "Weiterspielen", "play", HELDIX_WORLDS,
                this::heroContent, this::continuePlaying));

        // Integer division leaves up to three pixels unused; the Realms tile absorbs them.
        int tileW = (l.columnW() - (TILE_LABELS.length - 1) * GAP) / TILE_LABELS.length;

        boolean centered = l.centeredTiles();
        // Content suppliers run at draw time, so the world count changes from loading to its
        // number once the scan ends, without a rebuild.
        widgets.add(new StartCard(l.columnX(), l.tilesY(), tileW, l.tileH(),
                StartCard.Style.TILE, "Einzelspieler", "world", WORLDS,
                () -> new StartCard.Content("Einzelspieler",
                        worldCount < 0 ? "L\u00e4dt \u2026" : count(worldCount, "Welt", "Welten"), true),
                () -> minecraft.gui.setScreen(new WorldsScreen())).centered(centered));
        widgets.add(new StartCard(l.columnX() + tileW + GAP, l.tilesY(), tileW, l.tileH(),
                StartCard.Style.TILE, "Mehrspieler", "server", SERVERS,
                this::serversContent,
                () -> Shell.open(minecraft, Shell.Page.SERVERS, target)).centered(centered));
        widgets.add(new StartCard(l.columnX() + 2 * (tileW + GAP), l.tilesY(), tileW, l.tileH(),
                StartCard.Style.TILE, "Heldix-Welten", "lan", HELDIX_WORLDS,
                () -> heldixWorldsContent(centered),
                () -> Shell.open(minecraft, Shell.Page.HELDIX_WORLDS, target)).centered(centered));
        // Realms nimmt die Breite auf, die bei den anderen Kacheln abgerundet wurde.
        widgets.add(new StartCard(l.columnX() + 3 * (tileW + GAP), l.tilesY(), l.columnW() - 3 * (tileW + GAP), l.tileH(),
                StartCard.Style.TILE, "Realms", "realms", REALMS,
                () -> new StartCard.Content("Realms", centered ? "Mojang" : "Welten von Mojang", true),
                () -> minecraft.gui.setScreen(new RealmsMainScreen(target))).centered(centered));

        // Only added when the layout kept a figure; it opens the cape page.
        if (l.figH() > 0) widgets.add(new FigureWidget(l.figX(), l.figY(), l.figW(), l.figH(),
                () -> Shell.open(minecraft, Shell.Page.CAPE, target)));

        // Statuspillen: jede oeffnet eine bestimmte Unterseite; der Restplatz wird gleich verteilt.
        int sum = pillsInlineWidth();
        // Spare width is shared equally. Example: inline sum 300 in a 341 column gives each pill
        // 41 / 5 = 8 extra pixels.
        int extra = l.stackedPills() ? 0 : (l.columnW() - sum) / PILLS.length;
        int px = l.columnX();
        for (int i = 0; i < PILLS.length; i++) {
            // Copied into a local so each lambda captures its own page, not the loop index.
            Shell.Page page = PILL_PAGES[i];
            int w = l.stackedPills()
                    ? (l.columnW() - (PILLS.length - 1) * GAP) / PILLS.length
                    : Ui.width(PILLS[i][0], Ui.Font.LABEL) + 30 + extra;
            // The last pill stretches to the column's right edge, taking the remainder lost to
            // integer division.
            if (i == PILLS.length - 1) w = l.columnX() + l.columnW() - px;
            ActionButton pill = new ActionButton(px, l.pillsY(), w, l.pillH(), PILLS[i][0], false,
                    () -> Shell.open(minecraft, page, target))
                    .withIcon(PILLS[i][1]).withVariant(ActionButton.Variant.SOLID);
            if (l.stackedPills()) pill.withStackedLabel();
            px += w + GAP;
            widgets.add(pill);
        }

        // Ohne Seitenleiste zeigt ein schmaler Streifen die Freunde.
        friendsStrip = null;
        // The strip (18 high) is added only if it ends at least 12 pixels above the bottom margin.
        if (l.sideW() == 0 && l.stripY() + 18 <= height - l.edge() - 12) {
            friendsStrip = new FriendsStrip(l.columnX(), l.stripY(), l.columnW(), 18,
                    () -> Shell.open(minecraft, Shell.Page.FRIENDS, target));
            widgets.add(friendsStrip);
        }

        if (l.sideW() > 0) {
            // Rows that fit under the header, held between 1 and 3. With recentH 103: (103 - 34 -
            // 4) / 36 = 1 row.
            int recentRows = Math.clamp((l.recentH() - PANEL_HEAD - 4) / (ROW_H + 2), 1, 3);
            for (int i = 0; i < recentRows; i++) {
                int index = i;
                // The supplier returns null for slots beyond the current recent list, which can
                // grow once worlds finish loading.
                widgets.add(new RecentRow(l.sideX() + 6, l.recentY() + PANEL_HEAD + i * (ROW_H + 2),
                        l.sideW() - 12, ROW_H, () -> index < recent.size() ? recent.get(index) : null));
            }

            int friendRows = Math.clamp((l.friendsH() - PANEL_HEAD - 4) / (ROW_H + 2), 1, 3);
            // Die Party-Zeile belegt, solange sie Inhalt hat, die erste Freundeszeile.
            boolean partyRow = friendRows >= 2;
            if (partyRow)
                widgets.add(new PartyWidget(l.sideX() + 6, l.friendsY() + PANEL_HEAD, l.sideW() - 12, ROW_H,
                        () -> Shell.open(minecraft, Shell.Page.PARTY, target)));
            for (int i = 0; i < friendRows; i++) {
                int index = i;
                widgets.add(new FriendWidget(l.sideX() + 6, l.friendsY() + PANEL_HEAD + i * (ROW_H + 2),
                        l.sideW() - 12, ROW_H,
                        () -> friendAt(partyRow && PartyWidget.hasContent() ? index - 1 : index),
                        () -> Shell.open(minecraft, Shell.Page.FRIENDS, target)));
            }
            String all = "Alle";
            // Right-aligned 8 pixels inside the panel, on the header line.
            int aw = ActionButton.widthFor(all, "chevron-right") - 4;
            widgets.add(new ActionButton(l.sideX() + l.sideW() - 8 - aw, l.friendsY() + 6, aw, 18, all, false,
                    () -> Shell.open(minecraft, Shell.Page.FRIENDS, target))
                    .withIcon("chevron-right").withVariant(ActionButton.Variant.GHOST));
        }

        // Icon buttons are laid right to left, each 20 wide with 4 between; afterwards bx is the
        // left edge of the options button.
        int bx = width - l.edge() - 20;
        int by = l.edge();
        widgets.add(ActionButton.icon(bx, by, 20, "quit", "Beenden", minecraft::stop)
                .withVariant(ActionButton.Variant.GHOST));
        bx -= 20 + 4;
        widgets.add(ActionButton.icon(bx, by, 20, "accessibility", "Barrierefreiheit",
                () -> minecraft.gui.setScreen(new AccessibilityOptionsScreen(target, minecraft.options))));
        bx -= 20 + 4;
        widgets.add(ActionButton.icon(bx, by, 20, "language", "Sprache",
                () -> minecraft.gui.setScreen(new LanguageSelectScreen(target, minecraft.options,
                        minecraft.getLanguageManager()))));
        bx -= 20 + 4;
        widgets.add(ActionButton.icon(bx, by, 20, "options", "Optionen",
                () -> minecraft.gui.setScreen(new OptionsScreen(target, minecraft.options))));

        // Lage und Breite setzt extractDecorations, sobald der Nametag gezeichnet wird.
        chipButton = new ProfileButton(bx - 4, by, 0, 20, 10, () -> Shell.open(minecraft, Shell.Page.ACCOUNTS, target));
        chipButton.visible = false; // erst sinnvoll, wenn der Nametag darunter steht
        widgets.add(chipButton);

        String copyright = "Copyright Mojang AB. Do not distribute!";
        int cw = Ui.width(copyright, Ui.Font.SMALL);
        // Right-aligned on the bottom line, sized to the measured text.
        widgets.add(new TextLink(width - l.edge() - cw, height - l.edge() - 9, cw, 10, copyright,
                () -> minecraft.gui.setScreen(new CreditsAndAttributionScreen(target))));
        return widgets;
    }

    /** Liefert einen Freundes-Eintrag - nur bei verbundenem Dienst. */
    private static Social.Friend friendAt(int index) {
        // Offline service or a negative index both yield null; an index past the end also yields
        // null.
        if (!Social.online() || index < 0) return null;
        List<Social.Friend> friends = Social.friends();
        return index < friends.size() ? friends.get(index) : null;
    }

    /**
     * Example: count(1, "Welt", "Welten") gives "1 Welt"; 0 and 2 take the plural.
     */
    private static String count(int n, String one, String many) {
        return n + " " + (n == 1 ? one : many);
    }

    /** Die zuletzt gespielte Welt, oder null. */
    private LevelSummary lastWorld() {
        List<LevelSummary> w = worlds;
        // Index 0 is the most recently played world, because loadWorlds sorts newest first.
        return w.isEmpty() ? null : w.getFirst();
    }

    /** Der letzte Server zaehlt nur, wenn er juenger ist als die letzte Welt. */
    private boolean serverIsNewer() {
        // Both the last server and its stored address must exist; then the server wins if no world
        // exists or its stored timestamp is later than the newest world's last play time.
        HeldixConfig.Data cfg = HeldixConfig.get();
        if (lastServer == null || cfg.lastServerIp == null) return false;
        LevelSummary world = lastWorld();
        return world == null || cfg.lastServerAt > world.getLastPlayed();
    }

    private StartCard.Content heroContent() {
        // Priority: newer server, then loading, then no world, then locked world, then the newest
        // world.
        if (serverIsNewer())
            return new StartCard.Content(ServersScreen.displayName(lastServer),
                    serverDetail(lastServer),
                    minecraft.allowsMultiplayer(), null,
                    images.get("server:" + lastServer.ip));
        // Disabled placeholder while the scan is running, unless a newer server already decided
        // the card.
        if (worldCount < 0) return new StartCard.Content("L\u00e4dt \u2026", "", false);
        LevelSummary world = lastWorld();
        if (world == null)
            return new StartCard.Content("Erste Welt erstellen", "\u00dcberleben, Kreativ oder Hardcore", true, "plus");
        // A locked world is shown but disabled, since another window has it open.
        if (world.isLocked())
            return new StartCard.Content(world.getLevelName(), "Gerade in einem anderen Fenster ge\u00f6ffnet", false);
        return new StartCard.Content(world.getLevelName(),
                "Einzelspieler  \u00b7  zuletzt " + ago(world.getLastPlayed()),
                true, null, images.get("world:" + world.getLevelId()));
    }

    /** Adresse und, sobald bekannt, der aktuelle Ping-Stand. */
    static String serverDetail(ServerData server) {
        String detail = ServersScreen.shortAddress(server.ip);
        // Ohne Namen steht die Adresse schon in der Ueberschrift.
        String kind = ServersScreen.displayName(server).equalsIgnoreCase(detail)
                ? "Mehrspieler" : "Mehrspieler  \u00b7  " + detail;
        ServerPing.Result result = ServerPing.result(server.ip);
        if (result == null || result.state() == ServerData.State.PINGING) return kind;
        if (result.state() == ServerData.State.UNREACHABLE) return kind + "  \u00b7  gerade nicht erreichbar";
        String summary = ServerPing.summary(result);
        // Without a ping summary the line stays at the kind text.
        return summary == null ? kind : kind + "  \u00b7  " + summary;
    }

    /** Offene Einladungen, sonst ein Hinweis je nach Dienststatus. */
    private StartCard.Content heldixWorldsContent(boolean compact) {
        // Pending invites take precedence; otherwise the hint depends on the service state and
        // gets shorter on centered tiles.
        int invites = WorldInvites.recent().size();
        if (invites > 0) return new StartCard.Content("Heldix-Welten", count(invites, "Einladung", "Einladungen"), true);
        String hint = Social.online()
                ? (compact ? "Von Freunden" : "Welten von Freunden")
                : (compact ? "Heldix-Dienst" : "Mit Heldix-Dienst");
        return new StartCard.Content("Heldix-Welten", hint, true);
    }

    /** Ein gesperrtes Konto hat keinen Mehrspieler-Zugang. */
    private StartCard.Content serversContent() {
        // Blocked multiplayer shows a disabled tile; otherwise the count, or a prompt when the
        // list is empty.
        if (!minecraft.allowsMultiplayer()) return new StartCard.Content("Mehrspieler", "F\u00fcr dieses Konto gesperrt", false);
        return new StartCard.Content("Mehrspieler",
                servers.isEmpty() ? "Server hinzuf\u00fcgen" : count(servers.size(), "Server", "Server"), true);
    }

    /**
     * Whole minutes since last play, rounded down at each step. Example: 90 minutes gives "vor 1
     * Stunde", 150 gives "vor 2 Stunden", 50 hours gives "vor 2 Tagen".
     */
    private static String ago(long lastPlayed) {
        // A timestamp of zero or less means never played.
        if (lastPlayed <= 0) return "noch nie";
        long minutes = (System.currentTimeMillis() - lastPlayed) / 60000;
        // A timestamp in the future gives negative minutes and also lands here.
        if (minutes < 1) return "gerade eben";
        if (minutes < 60) return "vor " + minutes + " Min.";
        long hours = minutes / 60;
        if (hours < 24) return "vor " + hours + (hours == 1 ? " Stunde" : " Stunden");
        long days = hours / 24;
        return "vor " + days + (days == 1 ? " Tag" : " Tagen");
    }

    /**
     * Follows the same decision as heroContent, so the click matches what the card shows.
     */
    private void continuePlaying() {
        if (serverIsNewer()) { joinServer(lastServer); return; }
        LevelSummary world = lastWorld();
        if (world == null) {
            // With no world, world creation opens; its callback returns to the world list.
            CreateWorldScreen.openFresh(minecraft, () -> minecraft.gui.setScreen(new WorldsScreen()));
            return;
        }
        playWorld(world);
    }

    private void playWorld(LevelSummary world) {
        // The list screen is shown first, then asked to start the world, so it is the active
        // screen during that call.
        WorldsScreen list = new WorldsScreen();
        minecraft.gui.setScreen(list);
        list.play(world);
    }

    private void joinServer(ServerData server) {
        // When the warning is not yet dismissed, the safety screen opens instead and no connection
        // starts.
        if (!minecraft.options.skipMultiplayerWarning) {
            minecraft.gui.setScreen(new SafetyScreen(screen));
            return;
        }
        // A fresh server screen is the parent the connect screen returns to.
        ConnectScreen.startConnecting(new ServersScreen(), minecraft, ServerAddress.parseString(server.ip), server, false, null);
    }

    public void extractBackground(GuiGraphicsExtractor g, int width, int height) {
        // Refreshed here each frame; extractDecorations and the widgets then draw with this value.
        fade = Shell.frame(openedAt);

        // The custom background is optional; the darkening gradient below is always drawn.
        if (HeldixConfig.get().heldixBackground) Ui.background(g, width, height, 1f);
        // Abdunkelnder Verlauf, damit der Inhalt auf jedem Hintergrund lesbar bleibt.
        g.fillGradient(0, 0, width, height,
                Ui.withAlpha(0x59060a13, fade), Ui.withAlpha(0xc7060a13, fade));
    }

    public void extractDecorations(GuiGraphicsExtractor g, Font font, int width, int height) {
        // Applies the current fade to every widget; the party widget shows only with content, and
        // friend rows are forced visible.
        for (AbstractWidget widget : widgets) {
            widget.setAlpha(fade);
            if (widget instanceof PartyWidget)
                widget.visible = PartyWidget.hasContent();
            else if (widget instanceof FriendWidget)
                widget.visible = true;
        }
        // Fallback when drawing happens before createWidgets; that temporary layout is not stored.
        Layout l = layout != null ? layout : layout(width, height);
        int edge = l.edge();

        // Called once per decorated frame.
        ServerPing.tick();

        // Marke oben links.
        Ui.logo(g, edge, edge + 1, 18, fade);
        Ui.text(g, "Heldix", edge + 18 + 6, edge + 6, Ui.withAlpha(0xffeef2f8, fade), Ui.Font.LABEL);
        Ui.text(g, "Client", edge + 18 + 6 + Ui.width("Heldix ", Ui.Font.LABEL), edge + 6,
                Ui.withAlpha(0xff93c5fd, fade), Ui.Font.LABEL);

        // Nametag links neben den Knoepfen oben rechts, nur wenn Platz ist.
        String name = minecraft.getUser().getName();
        int nameW = Ui.width(name, Ui.Font.LABEL);
        boolean switchable = AccountSwitcher.available();
        // Chip width is the name plus 32 pixels for face and padding, and 10 more for the chevron
        // when switching is available.
        int chipW = nameW + (switchable ? 42 : 32);
        // The chip's right edge lands at width - edge - 100, while the options button starts at
        // width - edge - 92.
        int chipX = width - edge - 96 - 4 - chipW;
        // Hidden unless its left edge stays more than 110 pixels from the margin, which keeps it
        // clear of the brand.
        boolean chipShown = chipX > edge + 110;
        if (chipShown) {
            Ui.rect(g, chipX, edge, chipW, 20, 10, Ui.withAlpha(0xcc0f1420, fade));
            Ui.outline(g, chipX, edge, chipW, 20, 10, Ui.withAlpha(0x2affffff, fade));
            // The skin lookup is built once and queried every frame.
            if (skin == null) skin = minecraft.getSkinManager().createLookup(minecraft.getGameProfile(), false);
            PlayerFaceExtractor.extractRenderState(g, skin.get(), chipX + 5, edge + 4, 12);
            Ui.text(g, name, chipX + 20 + 2, edge + 6, Ui.withAlpha(0xffeef2f8, fade), Ui.Font.LABEL);
            if (switchable) {
                Ui.icon(g, "chevron-down", chipX + chipW - 17, edge + 6, 8, Ui.withAlpha(0xff9ba6b8, fade));
            }
        }
        // Der Knopf folgt dem Nametag.
        if (chipButton != null) {
            // Moves and shows the click target with the chip, so a hidden chip also cannot be
            // clicked.
            chipButton.setX(chipX);
            chipButton.setWidth(chipW);
            chipButton.visible = chipShown;
        }

        // Gruss und Name; eine Figur ueber der Startkarte kuerzt den Platz fuer den Namen.
        int hour = LocalTime.now().getHour();
        // Hours 0 to 4 night, 5 to 10 morning, 11 to 17 a plain hello, 18 to 23 evening.
        String greeting = hour < 5 ? "Gute Nacht" : hour < 11 ? "Guten Morgen" : hour < 18 ? "Hallo" : "Guten Abend";
        boolean figureRight = l.figH() > 0 && !l.figBeside();
        // A figure above the hero card takes its width plus 14 pixels from the space for the name.
        int figureW = figureRight ? l.figW() + 14 : 0;
        // Compact puts greeting and name on one TITLE line; otherwise the greeting sits above a
        // larger HERO name 11 pixels lower.
        if (l.compact()) {
            int greetW = Ui.width(greeting + ", ", Ui.Font.TITLE);
            int maxW = l.columnW() - greetW - figureW;
            Ui.text(g, greeting + ", ", l.columnX(), l.greetY(), Ui.withAlpha(0xff9ba6b8, fade), Ui.Font.TITLE);
            Ui.text(g, Ui.ellipsize(name, maxW, Ui.Font.TITLE),
                    l.columnX() + greetW, l.greetY(), Ui.withAlpha(0xffeef2f8, fade), Ui.Font.TITLE);
        } else {
            int maxW = l.columnW() - figureW;
            Ui.text(g, greeting + ",", l.columnX() + 1, l.greetY(), Ui.withAlpha(0xff9ba6b8, fade), Ui.Font.BODY);
            Ui.text(g, Ui.ellipsize(name, maxW, Ui.Font.HERO),
                    l.columnX(), l.greetY() + 11, Ui.withAlpha(0xffeef2f8, fade), Ui.Font.HERO);
        }

        // Seitenleiste: "Zuletzt gespielt" und "Freunde".
        if (l.sideW() > 0) {
            // Panel frames are drawn here; the row widgets created in createWidgets draw on top of
            // them.
            panel(g, l, l.recentY(), l.recentH(), "clock", "Zuletzt gespielt", null);
            if (recent.isEmpty()) {
                // The empty text distinguishes a running world scan from a finished one with
                // nothing to show.
                String empty = worldCount < 0 ? "L\u00e4dt \u2026" : "Deine Welten und Server erscheinen hier.";
                Ui.text(g, Ui.ellipsize(empty, l.sideW() - 24, Ui.Font.SMALL),
                        l.sideX() + 12, l.recentY() + PANEL_HEAD + 8, Ui.withAlpha(0xff667186, fade), Ui.Font.SMALL);
            }

            // Offline means an empty list, which also removes the "x von y online" detail.
            List<Social.Friend> friends = Social.online() ? Social.friends() : List.of();
            long nowOnline = friends.stream().filter(Social.Friend::online).count();
            panel(g, l, l.friendsY(), l.friendsH(), "friends", "Freunde",
                    friends.isEmpty() ? null : nowOnline + " von " + friends.size() + " online");
            // A service hint wins; without one and without friends, an invitation to add friends
            // is shown.
            String hint = FriendWidget.serviceHint();
            if (hint == null && friends.isEmpty())
                hint = "Noch keine Freunde \u2013 unter \u201eAlle\u201c f\u00fcgst du welche hinzu.";
            if (hint != null) {
                int ty = l.friendsY()
                        + PANEL_HEAD
                        + 8;
                // Wrapped to the panel width minus 24, one line every 10 pixels.
                for (FormattedCharSequence line
                        : Ui.wrap(hint, l.sideW() - 24, Ui.Font.SMALL)) {
                    g.text(font, line, l.sideX() + 12,
                            ty, Ui.withAlpha(0xff667186, fade), false);
                    ty += 10;
                }
            }
        }

        // Der Freundes-Streifen verdraengt den Tip.
        boolean strip = friendsStrip != null && FriendsStrip.hasContent();
        if (friendsStrip != null)
            friendsStrip.visible = strip;
        // The tip also needs its line to end above the bottom band reserved for the version text.
        if (!strip && l.tipY() >= 0 && l.tipY() + 10 < height - edge - 16) {
            String text = Ui.ellipsize(tip.text(), l.columnW() - 20, Ui.Font.SMALL);
            int tw = Ui.width(text, Ui.Font.SMALL) + 14;
            // The icon and text together are centered in the column; the 14 pixels hold the icon
            // and its gap.
            int tx = l.columnX() + (l.columnW() - tw) / 2;
            Ui.icon(g, tip.icon(), tx, l.tipY() - 1, 9, Ui.withAlpha(0xfffbbf24, fade));
            Ui.text(g, text, tx + 14, l.tipY(), Ui.withAlpha(0xff9ba6b8, fade), Ui.Font.SMALL);
        }

        // Versionszeile unten links.
        String version = "Minecraft " + SharedConstants.getCurrentVersion().name()
                + "  \u00b7  PrideRix " + PrideRix.version
                + "  \u00b7  Heldix Loader " + HeldixLoader.version();
        Ui.text(g, version, edge,
                height - edge - 9, Ui.withAlpha(0xff667186, fade), Ui.Font.SMALL);
    }

    /**
     * Draws the frame one sidebar panel needs: shadow, rounded body, outline, icon badge and
     * title, plus an optional grey detail placed 6 pixels after the title.
     */
    private void panel(GuiGraphicsExtractor g, Layout l, int y, int h, String icon, String title, String detail) {
        Ui.shadow(g, l.sideX(), y, l.sideW(), h, 0.30f * fade);
        Ui.rect(g, l.sideX(), y, l.sideW(), h, 12, Ui.withAlpha(0xd90f1420, fade));
        Ui.outline(g, l.sideX(), y, l.sideW(), h, 12, Ui.withAlpha(0x2affffff, fade));
        Ui.rect(g, l.sideX() + 10, y + 8, 16, 16, 5, Ui.withAlpha(0x2b3b82f6, fade));
        Ui.icon(g, icon, l.sideX() + 13, y + 11, 10, Ui.withAlpha(0xff93c5fd, fade));
        Ui.text(g, title, l.sideX() + 32, y + 12, Ui.withAlpha(0xffeef2f8, fade), Ui.Font.LABEL);
        if (detail != null) Ui.text(g, detail, l.sideX() + 32 + Ui.width(title, Ui.Font.LABEL) + 6,
                y + 13, Ui.withAlpha(0xff667186, fade), Ui.Font.SMALL);
    }

    /**
     * Tooltips are drawn after everything else so they lie on top.
     */
    public void afterRender(GuiGraphicsExtractor g, int width, int height) {
        Ui.drawTooltip(g, width, height);
    }

    /** Kleiner Textlink, beim Hovern unterstrichen. */
    private static final class TextLink extends AbstractButton {

        private final Runnable action;

        TextLink(int x, int y, int width, int height, String text, Runnable action) {
            super(x, y, width, height, Component.literal(text));
            this.action = action;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            action.run();
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            // Highlight colour on hover or focus, grey otherwise; the widget alpha set from fade
            // is applied as well.
            int color = isHoveredOrFocused() ? 0xffeef2f8 : 0xff667186;
            Ui.text(g, getMessage().getString(), getX(), getY() + 1, Ui.withAlpha(color, alpha), Ui.Font.SMALL);
            if (isHoveredOrFocused())
                Ui.hline(g, getX(), getX() + getWidth(), getY() + 10, Ui.withAlpha(color, alpha));
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Uses the standard button narration, built from the message text.
            defaultButtonNarrationText(output);
        }
    }
}
