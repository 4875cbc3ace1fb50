/*
 * Renders a scrollable list of saved multiplayer servers inside the shell layout and pings each
 * entry the first time it is drawn. Each row shows the server's icon, MOTD, player count and
 * latency. initContent loads the ServerList once and places the header buttons; drawContent walks
 * every entry, calls ping, and hands rows that overlap the viewport to drawRow. The mouse, wheel
 * and key handlers share the scroll offset and the selected entry with drawing, and they use the
 * same row geometry and rowButtons rectangles. Add, edit, delete and direct-join open dialogs
 * whose callbacks save the list and replace this screen with a fresh ServersScreen; removed stops
 * pings and closes icon textures.
 */
package dev.priderix.screen;

import com.mojang.blaze3d.platform.NativeImage;

import dev.priderix.config.HeldixConfig;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DirectJoinServerScreen;
import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.gui.screens.ManageServerScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;
import net.minecraft.util.FormattedCharSequence;

/** Multiplayer-Seite: Serverliste mit Live-Ping, MOTD und Server-Icon. */
public class ServersScreen extends ShellScreen {

    /**
     * Row height and spacing together give a 52-pixel pitch, so row i starts i * 52 pixels below
     * the list top before the scroll offset is subtracted.
     */
    private static final int ROW_H = 46;
    private static final int GAP = 6;

    /**
     * The pool is static and shared by every instance: up to five daemon threads run ping
     * submissions, so pinging never blocks rendering and these threads never keep the JVM alive.
     */
    private static final java.util.concurrent.ExecutorService PING_POOL =
            java.util.concurrent.Executors.newFixedThreadPool(5, r -> {
                Thread t = new Thread(r, "Heldix Server-Ping");
                t.setDaemon(true);
                return t;
            });

    private final ServerStatusPinger pinger = new ServerStatusPinger();
    private ServerList servers;
    /**
     * Holds the favicon texture for each entry next to the bytes last uploaded into it, so icon()
     * re-uploads only when an entry's icon bytes change.
     */
    private final Map<ServerData, FaviconTexture> icons = new HashMap<>();
    private final Map<ServerData, byte[]> iconBytes = new HashMap<>();

    private ServerData selected;
    /**
     * Pixel offset into the list, clamped to 0..maxScroll() by drawContent, mouseScrolled and the
     * arrow-key handler.
     */
    private double scroll;
    /**
     * Time and entry of the previous row click, which mouseClicked compares against to detect a
     * double click.
     */
    private long lastClickAt;
    private ServerData lastClick;

    public ServersScreen() {
        super(Component.literal("Mehrspieler"), Shell.Page.SERVERS);
    }

    /**
     * Returns 0 before initContent has loaded the list, so the layout helpers and handlers work on
     * an uninitialised screen.
     */
    public int serverCount() {
        return servers == null ? 0 : servers.size();
    }

    @Override
    protected int toolbarActionsWidth() {
        // This must match the header buttons in initContent: the add button (full width when
        // content is at least 340 wide, else 20) plus 48 for the two 20-wide icon buttons placed
        // 24 and 48 pixels to its left.
        return (contentW >= 340 ? ActionButton.widthFor("Server hinzufügen", "plus") : 20) + 48;
    }

    @Override
    protected void initContent() {
        // The list is loaded only once per instance, so a re-init on resize keeps the list and the
        // selection; the first entry is preselected when the list is not empty.
        if (servers == null) {
            servers = new ServerList(minecraft);
            servers.load();
            if (servers.size() > 0) selected = servers.get(0);
        }

        String addLabel = "Server hinzufügen";
        boolean roomy = contentW >= 340;
        int addW = roomy ? ActionButton.widthFor(addLabel, "plus") : 20;
        // The header buttons are laid out from the right edge leftward in 24-pixel steps, which is
        // a 20-pixel button plus a 4-pixel gap.
        int rx = headerRight() - addW;
        addRenderableWidget(roomy
                ? new ActionButton(rx, headerButtonY(), addW, 20, addLabel, true, this::addServer).withIcon("plus")
                : ActionButton.icon(rx, headerButtonY(), 20, "plus", addLabel, this::addServer)
                        .withVariant(ActionButton.Variant.PRIMARY));
        rx -= 24;
        addRenderableWidget(ActionButton.icon(rx, headerButtonY(), 20, "connect", "Direkt verbinden", this::directJoin)
                .withVariant(ActionButton.Variant.SECONDARY));
        rx -= 24;
        addRenderableWidget(ActionButton.icon(rx, headerButtonY(), 20, "refresh", "Aktualisieren", this::refresh)
                .withVariant(ActionButton.Variant.SECONDARY));

        String vanillaLabel = "LAN & klassische Ansicht";
        int vanillaW = ActionButton.widthFor(vanillaLabel, "lan");
        // This ghost button sits at the bottom-right of the content area and opens the vanilla
        // multiplayer screen with this screen as its parent.
        addRenderableWidget(new ActionButton(
                contentX + contentW - vanillaW, contentY + contentH - 18, vanillaW, 18,
                vanillaLabel, false, () -> Shell.openVanilla(minecraft, new JoinMultiplayerScreen(this)))
                .withIcon("lan").withVariant(ActionButton.Variant.GHOST));
    }

    @Override
    protected String subtitle() {
        // Returns null until the list is loaded. Only SUCCESSFUL entries count as reachable and
        // add players: 5 servers, 3 reachable with 1200 players gives "5 Server · 3 erreichbar ·
        // 1.200 Spieler online", because the German locale groups digits with a dot.
        if (servers == null) return null;
        long online = 0;
        long players = 0;
        for (int i = 0; i < servers.size(); i++) {
            ServerData s = servers.get(i);
            if (s.state() == ServerData.State.SUCCESSFUL) {
                online++;
                if (s.players != null) players += s.players.online();
            }
        }
        String base = servers.size() + " Server  ·  " + online + " erreichbar";
        return players > 0
                ? base + "  ·  " + String.format(java.util.Locale.GERMANY, "%,d", players) + " Spieler online"
                : base;
    }

    private int listY() {
        return contentY;
    }

    private int listH() {
        // The list stops 24 pixels above the content bottom, which leaves room for the hint line
        // and the LAN button.
        return (contentY + contentH - 24) - listY();
    }

    private int maxScroll() {
        // Example: 10 rows span 10 * 52 - 6 = 514 pixels, so with listH 300 the maximum scroll is
        // 214; when the rows fit, the result is 0.
        return Math.max(0, serverCount() * (ROW_H + GAP) - GAP - listH());
    }

    /**
     * Returns the delete, edit and join rectangles as {x, y, w, h}. They start 22 pixels below the
     * row top, so their bottoms sit 6 pixels above the row's bottom edge. Join is right-aligned 10
     * pixels inside the content area, and the edit and delete squares step left by 22. drawRow and
     * mouseClicked both use this, so the hit tests match the drawing.
     */
    private int[][] rowButtons(int rowY) {
        int y = rowY + ROW_H - 24;
        int right = contentX + contentW - 10;
        int joinW = ActionButton.widthFor("Beitreten", "play");
        int[] join = {right - joinW, y, joinW, 18};
        int[] edit = {join[0] - 22, y, 18, 18};
        int[] delete = {edit[0] - 22, y, 18, 18};
        return new int[][] {delete, edit, join};
    }

    private void ping(ServerData entry) {
        // drawContent calls this every frame for every entry, so the state moves to PINGING before
        // the task is submitted, and an entry is submitted only while it is INITIAL.
        if (entry.state() != ServerData.State.INITIAL) return;
        entry.setState(ServerData.State.PINGING);
        entry.motd = CommonComponents.EMPTY;
        entry.status = CommonComponents.EMPTY;
        // pingServer runs on a pool thread; its completion callback marks the entry SUCCESSFUL
        // only when the reported protocol equals the client's, and INCOMPATIBLE otherwise.
        PING_POOL.submit(() -> {
            try {
                pinger.pingServer(entry, () -> minecraft.execute(() -> {
                }), () -> entry.setState(entry.protocol == SharedConstants.getProtocolVersion()
                        ? ServerData.State.SUCCESSFUL : ServerData.State.INCOMPATIBLE),
                        EventLoopGroupHolder.remote(minecraft.options.useNativeTransport()));
            } catch (UnknownHostException unknown) {
                entry.setState(ServerData.State.UNREACHABLE);
                entry.motd = Component.literal("Adresse nicht gefunden");
            } catch (Exception e) {
                entry.setState(ServerData.State.UNREACHABLE);
                entry.motd = Component.literal("Keine Verbindung");
            }
        });
    }

    private void refresh() {
        // Refreshing replaces the screen with a new instance, which loads its own ServerList and
        // pings its entries again.
        minecraft.gui.setScreen(new ServersScreen());
    }

    @Override
    public void tick() {
        super.tick();
        // Advances the pinger's open status connections once per client tick.
        pinger.tick();
    }

    private FaviconTexture icon(ServerData server) {
        // Returns null when the server has no icon. Otherwise it compares the contents with the
        // last uploaded bytes. On a change it fetches or creates the texture, named from the
        // address, and uploads the decoded image, clearing the texture if decoding throws.
        byte[] bytes = server.getIconBytes();
        if (bytes == null) return null;
        if (!Arrays.equals(bytes, iconBytes.get(server))) {
            FaviconTexture texture = icons.computeIfAbsent(server,
                    s -> FaviconTexture.forServer(minecraft.getTextureManager(), s.ip));
            try {
                texture.upload(NativeImage.read(bytes));
            } catch (Exception ignored) {
                texture.clear();
            }
            // The bytes are recorded even after a failed decode, so a bad image is not decoded
            // again every frame.
            iconBytes.put(server, bytes);
        }
        return icons.get(server);
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = contentX;
        int w = contentW;

        // The empty-state hint is drawn over the list area; the row loop below then runs zero
        // times, and the bottom hint line is still drawn.
        if (serverCount() == 0) {
            int cy = listY() + listH() / 2 - 26;
            Ui.rect(g, x + w / 2f - 16, cy, 32, 32, 10, 0x2B3B82F6);
            Ui.icon(g, "server", x + w / 2f - 8, cy + 8, 16, 0xFF93C5FD);
            Ui.textCentered(g, "Noch keine Server", x + w / 2, cy + 42, 0xFFEEF2F8, Ui.Font.LABEL);
            Ui.textCentered(g, "Füge mit „Server hinzufügen“ oben rechts deinen ersten Server hinzu.",
                    x + w / 2, cy + 55, 0xFF9BA6B8, Ui.Font.SMALL);
        }

        // The offset is re-clamped every frame because the list height or the entry count can
        // change between frames.
        scroll = Math.clamp(scroll, 0, maxScroll());
        // The scissor extends 2 pixels past each side so that row outlines at the content edges
        // are not clipped.
        g.enableScissor(x - 2, listY(), x + w + 2, listY() + listH());
        // When the pointer is outside the viewport, rows receive -1000 coordinates, so a row
        // clipped under the pointer shows no hover or tooltip.
        boolean hovered = Ui.inside(mouseX, mouseY, x, listY(), w, listH());
        for (int i = 0; i < serverCount(); i++) {
            int y = listY() + i * (ROW_H + GAP) - (int) scroll;
            ServerData server = servers.get(i);
            // The ping runs before the visibility test, so off-screen entries are pinged too.
            ping(server);
            // Skips rows entirely outside the viewport: with listY 40, listH 300 and scroll 0, row
            // 7 starts at y 404 > 340 and is skipped.
            if (y + ROW_H < listY() || y > listY() + listH()) continue;
            drawRow(g, server, x, y, w, hovered ? mouseX : -1000, hovered ? mouseY : -1000);
        }
        g.disableScissor();

        Ui.scrollbar(g, x + w + 3, listY(), listH(), scroll, maxScroll());
        Ui.text(g, Ui.ellipsize("Doppelklick tritt bei · Entf löscht · Pfeiltasten wählen",
                        w - 150, Ui.Font.SMALL),
                x + 2, contentY + contentH - 12, 0xFF667186, Ui.Font.SMALL);
    }

    private void drawRow(GuiGraphicsExtractor g, ServerData server, int x, int y, int w, int mouseX, int mouseY) {
        boolean isSelected = server == selected;
        boolean hover = Ui.inside(mouseX, mouseY, x, y, w, ROW_H);
        Ui.rect(g, x, y, w, ROW_H, 9, isSelected ? 0x1F3B82F6 : hover ? 0x18FFFFFF : 0x0DFFFFFF);
        Ui.outline(g, x, y, w, ROW_H, 9, isSelected ? 0x993B82F6 : 0x16FFFFFF);

        int iconX = x + 7;
        int iconY = y + 7;
        int iconSize = 32;
        FaviconTexture icon = icon(server);
        if (icon != null) {
            // The 64x64 favicon texture is drawn scaled into the 32-pixel icon square.
            g.blit(RenderPipelines.GUI_TEXTURED, icon.textureLocation(),
                    iconX, iconY, 0, 0, iconSize, iconSize, 64, 64, 64, 64);
        } else {
            Ui.rect(g, iconX, iconY, iconSize, iconSize, 8, 0x1AFFFFFF);
            Ui.icon(g, "server", iconX + 9, iconY + 9, 14, 0xFF9BA6B8);
        }

        // ── rechts: Signal -Balken + Spielerzahl/Ping ──
        String right = statusText(server);
        int rightW = Ui.width(right, Ui.Font.SMALL);
        // The signal bars occupy 15 pixels ending 10 pixels from the row's right edge, and the
        // status text is right-aligned 6 pixels to their left.
        int barsX = x + w - 10 - 15;
        drawSignal(g, server, barsX, y + 8);
        Ui.text(g, right, barsX - 6 - rightW, y + 9, statusColor(server), Ui.Font.SMALL);
        // The tooltip zone spans the text and the bars: rightW + 26 covers the 6-pixel gap, the
        // 15-pixel bars and a small margin.
        if (Ui.inside(mouseX, mouseY, barsX - 6 - rightW, y + 4, rightW + 26, 16)) {
            String tip = playersTooltip(server);
            if (tip != null) Ui.requestTooltip(tip, mouseX, mouseY);
        }

        // ── links: Name + MOTD(s) + Adresse ──
        int textX = iconX + iconSize + 10;
        // The server name is ellipsized to end 12 pixels before the status text.
        int textRight = barsX - 12 - rightW;
        Ui.text(g, Ui.ellipsize(displayName(server), textRight - textX, Ui.Font.LABEL),
                textX, y + 8, 0xFFEEF2F8, Ui.Font.LABEL);

        // A selected row stops the MOTD 8 pixels left of the delete button and shows the address
        // in place of a second MOTD line; other rows use the full width and show up to two MOTD
        // lines.
        int motdRight = isSelected ? (rowButtons(y)[0][0] - 8) : (x + w - 10);
        Component motd = server.motd == null ? Component.empty() : Ui.styled(server.motd, Ui.Font.SMALL);
        // The wrap width is floored at 10 so that a narrow layout never splits at a zero or
        // negative width.
        java.util.List<FormattedCharSequence> lines = font.split(motd, Math.max(10, motdRight - textX));
        if (!lines.isEmpty()) {
            g.text(font, lines.getFirst(), textX, y + 21, 0xFF9BA6B8, false);
        }
        if (lines.size() > 1 && !isSelected) {
            g.text(font, lines.get(1), textX, y + 31, 0xFF9BA6B8, false);
        }
        if (isSelected) {
            Ui.text(g, Ui.ellipsize(server.ip, motdRight - textX, Ui.Font.SMALL),
                    textX, y + 32, 0xFF667186, Ui.Font.SMALL);
        }

        if (isSelected) {
            int[][] buttons = rowButtons(y);
            String[] icons = {"trash", "edit"};
            String[] tips = {"Löschen", "Bearbeiten"};
            // Index 0 is delete, which turns red on hover, and index 1 is edit; join at index 2 is
            // drawn afterwards as the filled primary button with a label.
            for (int i = 0; i < 2; i++) {
                int[] b = buttons[i];
                boolean over = Ui.inside(mouseX, mouseY, b[0], b[1], b[2], b[3]);
                Ui.rect(g, b[0], b[1], b[2], b[3], 6, over
                        ? (i == 0 ? 0x40F87171 : 0x22FFFFFF) : 0x12FFFFFF);
                Ui.icon(g, icons[i], b[0] + 4, b[1] + 4, 10,
                        over && i == 0 ? 0xFFFCA5A5 : over ? 0xFFEEF2F8 : 0xFF9BA6B8);
                if (over) Ui.requestTooltip(tips[i], mouseX, mouseY);
            }
            int[] b = buttons[2];
            boolean over = Ui.inside(mouseX, mouseY, b[0], b[1], b[2], b[3]);
            Ui.rect(g, b[0], b[1], b[2], b[3], 6, over ? 0xFF5A97F8 : 0xFF3B82F6);
            Ui.icon(g, "play", b[0] + 8, b[1] + 4, 10, 0xFFFFFFFF);
            Ui.text(g, "Beitreten", b[0] + 23, b[1] + 5, 0xFFFFFFFF, Ui.Font.LABEL);
        }
    }

    private static String statusText(ServerData server) {
        // SUCCESSFUL reads, for example, "12/100 · 45 ms", with "?" in place of the counts when
        // the server sent no player data; INCOMPATIBLE shows the server's version text when there
        // is one.
        return switch (server.state()) {
            case INITIAL, PINGING -> "pingt …";
            case UNREACHABLE -> "nicht erreichbar";
            case INCOMPATIBLE -> server.version != null ? server.version.getString() : "andere Version";
            case SUCCESSFUL -> (server.players != null
                    ? server.players.online() + "/" + server.players.max() : "?")
                    + "  ·  " + server.ping + " ms";
        };
    }

    private static int statusColor(ServerData server) {
        return switch (server.state()) {
            case UNREACHABLE -> 0xFFFCA5A5;
            case INCOMPATIBLE -> 0xFFFDE68A;
            case SUCCESSFUL -> 0xFF9BA6B8;
            default -> 0xFF667186;
        };
    }

    private static void drawSignal(GuiGraphicsExtractor g, ServerData server, int x, int y) {
        int bars = 0;
        int color = 0xFF34D399;
        if (server.state() == ServerData.State.SUCCESSFUL) {
            long ping = server.ping;
            // Example mappings: ping 45 gives 4 green bars, 200 gives 3 green, 450 gives 2 amber,
            // 800 gives 1 red, and a negative ping gives 0. Any state other than SUCCESSFUL leaves
            // all four bars dim.
            bars = ping < 0 ? 0 : ping < 150 ? 4 : ping < 300 ? 3 : ping < 600 ? 2 : 1;
            if (bars <= 1) {
                color = 0xFFF87171;
            } else if (bars == 2) {
                color = 0xFFFBBF24;
            }
        }
        for (int i = 0; i < 4; i++) {
            // Bar i is 3 + 2.5i pixels tall and sits 4 pixels to the right of the previous one,
            // with all bottoms aligned at y + 10.
            float bh = 3 + i * 2.5f;
            Ui.rect(g, x + i * 4, y + 10 - bh, 2.5f, bh, 1.2f, i < bars ? color : 0x33FFFFFF);
        }
    }

    // ── Actions ──

    public void join(ServerData server) {
        // Returns without action for null, which the Enter key can pass when nothing is selected;
        // otherwise the stored address string is parsed and the connection starts with this screen
        // as parent.
        if (server == null) return;
        ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(server.ip), server, false, null);
    }

    private void addServer() {
        // The dialog fills in this blank entry. On confirm, a hidden list entry with the same
        // address is unhidden and takes the new name and icon; otherwise the entry is appended.
        // Either way a fresh screen is opened afterwards.
        ServerData entry = new ServerData(I18n.get("selectServer.defaultName"), "", ServerData.Type.OTHER);
        minecraft.gui.setScreen(new ManageServerScreen(this, Component.translatable("manageServer.add.title"),
                confirmed -> {
                    if (confirmed) {
                        ServerData hidden = servers.unhide(entry.ip);
                        if (hidden != null) {
                            hidden.copyNameIconFrom(entry);
                        } else {
                            servers.add(entry, false);
                        }
                        servers.save();
                    }
                    minecraft.gui.setScreen(new ServersScreen());
                }, entry));
    }

    private void edit(ServerData server) {
        // Editing works on a copy, so cancelling leaves the stored entry untouched; only on
        // confirm are the name, address and other fields copied back and saved.
        ServerData editing = new ServerData(server.name, server.ip, ServerData.Type.OTHER);
        editing.copyFrom(server);
        minecraft.gui.setScreen(new ManageServerScreen(this, Component.translatable("manageServer.edit.title"),
                confirmed -> {
                    if (confirmed) {
                        server.name = editing.name;
                        server.ip = editing.ip;
                        server.copyFrom(editing);
                        servers.save();
                    }
                    minecraft.gui.setScreen(new ServersScreen());
                }, editing));
    }

    private void delete(ServerData server) {
        // Removes and saves only when the dialog is confirmed, then reopens a fresh screen in both
        // cases.
        minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                servers.remove(server);
                servers.save();
            }
            minecraft.gui.setScreen(new ServersScreen());
        }, Component.translatable("selectServer.deleteQuestion"),
                Component.translatable("selectServer.deleteWarning", server.name),
                Component.translatable("selectServer.deleteButton"), CommonComponents.GUI_CANCEL));
    }

    private void directJoin() {
        ServerData entry = new ServerData(I18n.get("selectServer.defaultName"), "", ServerData.Type.OTHER);
        minecraft.gui.setScreen(new DirectJoinServerScreen(this, confirmed -> {
            // Cancelling returns to a fresh list screen. Confirming reuses a hidden entry with the
            // same address, or adds the entry with add's flag set to true (unlike addServer). The
            // list is saved and a connection starts instead of returning to the list.
            if (!confirmed) {
                minecraft.gui.setScreen(new ServersScreen());
                return;
            }
            ServerData existing = servers.unhide(entry.ip);
            if (existing != null) {
                existing.copyNameIconFrom(entry);
                servers.save();
                join(existing);
            } else {
                servers.add(entry, true);
                servers.save();
                join(entry);
            }
        }, entry));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Shell widgets get the first chance at the click; only button 1 reaches the row logic
        // below.
        if (super.mouseClicked(click, doubled)) return true;
        if (click.button() != 1) return false;
        double mx = click.x();
        double my = click.y();
        // Only clicks inside the list viewport are tested, so rows scrolled past the clipped edges
        // cannot be hit.
        if (!Ui.inside(mx, my, contentX, listY(), contentW, listH())) return false;
        for (int i = 0; i < serverCount(); i++) {
            int y = listY() + i * (ROW_H + GAP) - (int) scroll;
            if (!Ui.inside(mx, my, contentX, y, contentW, ROW_H)) continue;
            ServerData server = servers.get(i);
            // Action buttons exist only on the selected row, so the first click selects a row and
            // a later click can act on its buttons; they are tested in the order join, edit,
            // delete.
            if (server == selected) {
                int[][] buttons = rowButtons(y);
                if (Ui.inside(mx, my, buttons[2][0], buttons[2][1], buttons[2][2], buttons[2][3])) {
                    join(server);
                    return true;
                }
                if (Ui.inside(mx, my, buttons[1][0], buttons[1][1], buttons[1][2], buttons[1][3])) {
                    edit(server);
                    return true;
                }
                if (Ui.inside(mx, my, buttons[0][0], buttons[0][1], buttons[0][2], buttons[0][3])) {
                    delete(server);
                    return true;
                }
            }
            // Any other click on a row selects it, and a second click on the same entry within 350
            // ms joins it.
            long now = System.currentTimeMillis();
            boolean doubleClick = server == lastClick && now - lastClickAt < 350;
            selected = server;
            lastClick = server;
            lastClickAt = now;
            if (doubleClick) join(server);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel is consumed only when the list can scroll and the pointer is over it, at 20
        // pixels per unit; a positive scrollY lowers the offset.
        if (maxScroll() > 0 && Ui.inside(mouseX, mouseY, contentX, listY(), contentW, listH())) {
            scroll = Math.clamp(scroll - scrollY * 20, 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        if (serverCount() > 0 && !widgetKeyFocus()) {
            // Falls back to index 0 when the selection is missing from the list.
            int index = 0;
            for (int i = 0; i < serverCount(); i++) {
                if (servers.get(i) == selected) index = i;
            }
            switch (key.key()) {
                case 81, 82 -> { // ↓ ↑
                    // The index is clamped at both ends. The offset then follows the selection:
                    // moving to row 5 (top 260) with scroll 0 and listH 200 sets scroll to 260 +
                    // 46 - 200 = 106.
                    int next = Math.clamp(index + (key.key() == 81 ? 1 : -1), 0, serverCount() - 1);
                    selected = servers.get(next);
                    int top = next * (ROW_H + GAP);
                    if (top < scroll) scroll = top;
                    if (top + ROW_H > scroll + listH()) scroll = top + ROW_H - listH();
                    return true;
                }
                case 40 -> { // Enter
                    join(selected);
                    return true;
                }
                case 76 -> { // Entf
                    if (selected != null) delete(selected);
                    return true;
                }
                default -> {
                }
            }
        }
        return super.keyPressed(key);
    }

    @Override
    public void removed() {
        // Stops outstanding pings and closes every favicon texture, then clears the texture map
        // before the shell teardown.
        pinger.removeAll();
        for (FaviconTexture texture : icons.values()) texture.close();
        icons.clear();
        super.removed();
    }

    // ── Static helpers ──

    public static String displayName(ServerData server) {
        // Blank names, the translated default name and case-insensitive variants such as
        // "Minecraft Server" or "minecraft-server" are replaced by the shortened address.
        String name = server.name == null ? "" : server.name.trim();
        String generic = Component.translatable("selectServer.defaultName").getString();
        if (name.isEmpty() || name.equalsIgnoreCase(generic) || name.matches("(?i)minecraft[ -]?server")) {
            return shortAddress(server.ip);
        }
        return name;
    }

    public static String shortAddress(String ip) {
        // Removes only the default port at the end: "host:25565" becomes "host", while
        // "host:25566" is returned unchanged apart from trimming.
        return ip == null ? "" : ip.trim().replaceFirst(":25565$", "");
    }

    private static String playersTooltip(ServerData server) {
        // Returns null unless the server answered and sent a non-empty player sample. Otherwise it
        // shows up to 8 non-blank names, and an ellipsis is added when the sample or the online
        // count is larger: 12 online with 5 sampled names gives "a, b, c, d, e …".
        if (server.state() != ServerData.State.SUCCESSFUL
                || server.playerList == null || server.playerList.isEmpty()) {
            return null;
        }
        java.util.List<String> names = server.playerList.stream()
                .map(Component::getString)
                .filter(s -> !s.isBlank())
                .limit(8)
                .toList();
        if (names.isEmpty()) return null;
        String joined = String.join(", ", names);
        boolean truncated = server.playerList.size() > names.size()
                || (server.players != null && server.players.online() > names.size());
        return truncated ? joined + " …" : joined;
    }

    public static ServerData lastServer(Minecraft minecraft) {
        // Loads a fresh list independent of any screen. It matches the configured last address
        // case-insensitively; with no match it builds an entry named after the stored name, or
        // after the address when no name is stored. With no stored address it returns the first
        // saved server, or null when the list is empty.
        ServerList servers = new ServerList(minecraft);
        servers.load();
        String last = HeldixConfig.get().lastServerIp;
        if (last != null) {
            for (int i = 0; i < servers.size(); i++) {
                if (servers.get(i).ip.equalsIgnoreCase(last)) return servers.get(i);
            }
            String name = HeldixConfig.get().lastServerName;
            return new ServerData(name == null ? last : name, last, ServerData.Type.OTHER);
        }
        return servers.size() > 0 ? servers.get(0) : null;
    }
}
