/*
 * Renders the Heldix Worlds page of the shell: a main list with two tabs (friends' open worlds
 * plus standing invitations, or the player's own shared worlds) and three detail views (typing an
 * address, editing a world's members, restoring local backups). Every view is rebuilt from scratch
 * by initContent, which fills the label, wrapped-line, card, face and icon lists that drawContent
 * then paints, so any state change must be followed by rebuildWidgets to become visible. Network
 * and disk results arrive on other threads and are handed back through Minecraft.execute before
 * they touch screen state. tick drives the 30-second reload, picks up invitation changes and
 * expires status messages.
 */
package dev.priderix.screen;

import dev.priderix.share.WorldBackups;
import dev.priderix.share.WorldInvites;
import dev.priderix.share.WorldService;
import dev.priderix.share.WorldService.FriendWorld;
import dev.priderix.share.WorldService.Listing;
import dev.priderix.share.WorldService.Member;
import dev.priderix.share.WorldService.Role;
import dev.priderix.share.WorldService.World;
import dev.priderix.share.WorldShare;
import dev.priderix.social.Social;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;
import dev.priderix.ui.Ui.Font;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.DirectoryLock;
import net.minecraft.util.FormattedCharSequence;

/**
 * Heldix Worlds: worlds friends have open, your own shared worlds with their members and backups,
 * and joining a world or server by typing its address.
 */
public class HeldixWorldsScreen extends ShellScreen {
    /**
     * Public constants, so other code can match the header button and join button by their visible
     * text.
     */
    public static final String ADDRESS_LABEL = "Adresse eingeben";
    public static final String JOIN_LABEL = "Beitreten";

    /**
     * FRIENDS and MINE are the two sub-tabs of the main list. A Detail other than NONE replaces
     * the list, hides the sub-tabs and shows a back button instead.
     */
    private enum Tab { FRIENDS, MINE }
    private enum Detail { NONE, ADDRESS, MEMBERS, BACKUPS }

    /** Remembered across visits. */
    private static Tab lastTab = Tab.FRIENDS;

    /**
     * Starts on the tab the last instance of this screen left open, because openTab writes both
     * this field and the static lastTab.
     */
    private Tab tab = lastTab;
    private Detail detail = Detail.NONE;
    /**
     * The world whose members or backups are shown; it is null for the address view, and reload
     * resets it against each fresh listing.
     */
    private World current;
    /**
     * These are written from the client thread inside execute callbacks but declared volatile,
     * since loaded() and describe() may be read from outside the screen's own rendering flow.
     */
    private volatile Listing listing;
    private volatile String loadError;
    private volatile boolean loading;
    private volatile List<Member> members = List.of();
    private List<WorldBackups.Backup> backups = List.of();
    /**
     * Folder of the current world on this PC as found by WorldBackups.findWorld; null means the
     * world isn't stored here, and the backups view then shows only an explanation.
     */
    private Path localWorld;

    private final List<Label> labels = new ArrayList<>();
    /**
     * Each entry is {FormattedCharSequence line, x, y, color}, drawn unchanged by drawContent;
     * cards holds {x, y, w, h} rectangles.
     */
    private final List<Object[]> wrapped = new ArrayList<>();
    private final List<int[]> cards = new ArrayList<>();
    private String message;
    private boolean messageError;
    private long messageAt;
    private int scroll;
    private int rowsShown, rowsTotal;
    private SearchField field;
    private String fieldValue = "";
    private long loadedAt;
    /**
     * Changes counter of WorldInvites at the last rebuild; tick compares it against the live value
     * to notice a background refresh.
     */
    private int seenChanges = WorldInvites.changes();

    /**
     * A single-line text drawn by drawContent and ellipsized to w, so long names never spill into
     * the buttons beside them.
     */
    private record Label(int x, int y, int w, String text, int color, Font font) {}

    public HeldixWorldsScreen() {
        super(Component.literal("Heldix-Welten"), Shell.Page.HELDIX_WORLDS);
        // Starts the first fetch before the screen is shown, so the list may already be there when
        // initContent first runs.
        reload();
    }

    /**
     * Fetches the listing unless a fetch is already running. When not online it only sets
     * loadError and leaves loading false, so a later call can try again.
     */
    private void reload() {
        if (loading) return;
        if (!Social.online()) {
            loadError = Social.state() == Social.State.OFFLINE_ACCOUNT
                    ? "Heldix-Welten gibt es nur mit einem Microsoft-Konto."
                    : Social.baseUrl().isEmpty() ? "Kein Heldix-Dienst eingetragen." : "Nicht mit dem Heldix-Dienst verbunden.";
            return;
        }
        loading = true;
        loadedAt = System.currentTimeMillis();
        // The completion runs on the client thread via execute. It uses Minecraft.getInstance()
        // because the screen's minecraft field is only set once the screen is shown.
        WorldService.list().whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
            loading = false;
            if (error != null) {
                loadError = WorldService.message(error);
            } else {
                listing = result;
                loadError = null;
                // What the friend endpoint says now wins over anything a tick ever heard.
                WorldInvites.syncOpen(result.friends());
                // Taking the counter after syncOpen keeps tick from rebuilding a second time for
                // the change this fetch just caused.
                seenChanges = WorldInvites.changes();
                if (current != null)
                    current = result.mine().stream().filter(w -> w.id().equals(current.id())).findFirst().orElse(null);
                if (current == null && detail != Detail.ADDRESS) detail = Detail.NONE;
            }
            // Only rebuilds while this screen is the one on display; otherwise the new data waits
            // for the next initContent.
            if (minecraft != null && minecraft.gui.screen() == this) rebuildWidgets();
        }));
    }

    @Override
    protected List<ShellTab.Spec> subTabs() {
        if (detail != Detail.NONE) return List.of();
        int friends = friendEntries().size();
        int mine = listing == null ? 0 : listing.mine().size();
        return List.of(
                new ShellTab.Spec("welten:freunde", "Von Freunden", "friends",
                        () -> friends > 0 ? Integer.toString(friends) : null, false, () -> tab == Tab.FRIENDS, () -> openTab(Tab.FRIENDS)),
                new ShellTab.Spec("welten:eigene", "Deine Welten", "world",
                        () -> mine > 0 ? Integer.toString(mine) : null, false, () -> tab == Tab.MINE, () -> openTab(Tab.MINE)));
    }

    @Override protected boolean detailHeader() { return detail != Detail.NONE; }

    @Override
    protected Component headerTitle() {
        return Component.literal(switch (detail) {
            case NONE -> "Heldix-Welten";
            case ADDRESS -> "Adresse eingeben";
            case MEMBERS -> "Mitglieder · " + (current == null ? "" : current.name());
            case BACKUPS -> "Sicherungen · " + (current == null ? "" : current.name());
        });
    }

    @Override
    protected String headerIcon() {
        return switch (detail) {
            case NONE -> "lan";
            case ADDRESS -> "connect";
            case MEMBERS -> "friends";
            case BACKUPS -> "clock";
        };
    }

    @Override
    protected String subtitle() {
        return switch (detail) {
            case NONE -> null;
            case ADDRESS -> "Adresse einer Heldix-Welt (z. B. abc234.welt.example) oder eines Servers";
            case MEMBERS -> current == null ? null : WorldShare.normalizeAddress(current.address());
            case BACKUPS -> localWorld == null ? "nicht auf diesem PC" : "die letzten 5 vor jedem Teilen";
        };
    }

    /**
     * The main view reserves the address button plus 24 px for the 20 px refresh icon and its 4 px
     * gap, matching where initContent places both.
     */
    @Override protected int toolbarActionsWidth() {
        return detail != Detail.NONE
                ? ActionButton.widthFor("Zurück", "back")
                : ActionButton.widthFor("Adresse eingeben", "connect") + 24;
    }

    /**
     * Resets scroll, because the row offset of one tab has no meaning in the other.
     */
    private void openTab(Tab next) { tab = next; lastTab = next; scroll = 0; rebuildWidgets(); }

    /**
     * Clears the typed text and the scroll position so nothing from the previous view carries
     * over. The members list is emptied first so the old world's members never show while the new
     * fetch runs.
     */
    private void openDetail(Detail next, World world) {
        detail = next; current = world; scroll = 0; fieldValue = "";
        if (next == Detail.MEMBERS && world != null) { members = List.of(); loadMembers(); }
        if (next == Detail.BACKUPS && world != null) {
            // Backups are looked up synchronously on the client thread from the saves folder; when
            // the world isn't found the list stays empty and buildBackups explains why.
            localWorld = WorldBackups.findWorld(minecraft.getLevelSource().getBaseDir(), world.id());
            backups = localWorld == null ? List.of()
                    : WorldBackups.list(minecraft.gameDirectory.toPath(), localWorld.getFileName().toString());
        }
        rebuildWidgets();
    }

    /**
     * Captures the world at call time and applies the answer only if the members view is still
     * open on that same id, so a late reply for another world is dropped. Errors are noted either
     * way.
     */
    private void loadMembers() {
        World world = current;
        if (world == null) return;
        WorldService.members(world.id()).whenComplete((list, error) -> minecraft.execute(() -> {
            if (error != null) note(WorldService.message(error), true);
            else if (detail == Detail.MEMBERS && current != null && current.id().equals(world.id())) members = list;
            if (minecraft.gui.screen() == this) rebuildWidgets();
        }));
    }

    @Override
    protected void initContent() {
        // Every rebuild starts from empty lists, because widgets and drawn items are all
        // recreated. emptyIconY of -1 means no empty-state icon is drawn.
        labels.clear(); wrapped.clear(); cards.clear(); faces.clear(); icons.clear(); emptyIconY = -1;
        // rowsShown and rowsTotal are reset so views without paging don't show the pager or react
        // to the mouse wheel.
        field = null; rowsShown = 0; rowsTotal = 0;

        if (detail != Detail.NONE) {
            int bw = ActionButton.widthFor("Zurück", "back");
            addRenderableWidget(new ActionButton(headerRight() - bw, headerButtonY(), bw, 20, "Zurück", false, () -> { detail = Detail.NONE; rebuildWidgets(); }).withIcon("back").withVariant(ActionButton.Variant.GHOST));
        } else {
            int aw = ActionButton.widthFor("Adresse eingeben", "connect");
            addRenderableWidget(new ActionButton(headerRight() - aw, headerButtonY(), aw, 20, "Adresse eingeben", true, () -> openDetail(Detail.ADDRESS, null)).withIcon("connect"));
            // The refresh icon sits 24 px left of the address button: 20 px wide plus a 4 px gap.
            addRenderableWidget(ActionButton.icon(headerRight() - aw - 24, headerButtonY(), 20, "refresh", "Aktualisieren", this::reload).withVariant(ActionButton.Variant.SECONDARY));
        }

        switch (detail) {
            case NONE -> { if (tab == Tab.FRIENDS) buildFriends(); else buildMine(); }
            case ADDRESS -> buildAddress();
            case MEMBERS -> buildMembers();
            case BACKUPS -> buildBackups();
        }

        // The status line stays for 8 seconds after note; tick clears the message afterwards and
        // rebuilds to remove it.
        if (message != null && System.currentTimeMillis() - messageAt < 8000)
            labels.add(new Label(contentX, contentY + contentH - 10, contentW, message, messageError ? 0xFFF87171 : 0xFF34D399, Font.SMALL));
    }

    // ---------- friends ----------

    /** A friend's world as a list entry: the live card, or the standing invitation. */
    private record Entry(String name, String address, UUID hostUuid, String host, String detail) {}

    /**
     * Builds live worlds first, sorted by host name ignoring case, from a copy so the cached list
     * keeps its order. Then it adds recent invitations whose world id is not among the live ones,
     * so an open world isn't listed twice.
     */
    private List<Entry> friendEntries() {
        List<Entry> out = new ArrayList<>();
        List<String> live = new ArrayList<>();
        List<FriendWorld> open = new ArrayList<>(WorldInvites.open());
        open.sort((a, b) -> a.hostName().compareToIgnoreCase(b.hostName()));
        for (FriendWorld fw : open) {
            String ver = fw.version() == null ? "" : "  ·  " + fw.version();
            out.add(new Entry(fw.name(), fw.address(), fw.hostUuid(), fw.hostName(),
                    "von " + fw.hostName() + "  ·  " + fw.players() + "/" + fw.maxPlayers() + " Spieler" + ver));
            live.add(fw.id());
        }
        // Recent invitations to worlds that aren't open right now stay listed as a way back in.
        for (WorldInvites.Invite invite : WorldInvites.recent()) {
            if (live.contains(invite.worldId())) continue;
            out.add(new Entry(invite.name(), invite.address(), invite.hostUuid(), invite.hostName(),
                    invite.hostName() + " hat dich eingeladen"));
        }
        return out;
    }

    private void buildFriends() {
        List<Entry> entries = friendEntries();
        if (entries.isEmpty()) {
            // Shows a load error first. "Lädt …" appears only while the first fetch runs and
            // nothing is cached yet; after that, an empty list means nobody has a world open.
            empty(loadError != null ? loadError
                            : loading && listing == null ? "Lädt …" : "Gerade hat keiner deiner Freunde eine Welt geöffnet.",
                    "Eigene Welt öffnen: im Pausemenü einer Einzelspielerwelt auf „Welt teilen“. "
                            + "Eine Adresse bekommen? Oben „Adresse eingeben“.");
            return;
        }
        // Rows are 42 px apart (a 38 px card plus a 4 px gap). listStart clamps scroll so that
        // scroll + i stays inside entries.
        int y = listStart(entries.size());
        for (int i = 0; i < rowsShown; i++) {
            Entry entry = entries.get(scroll + i);
            int jw = ActionButton.widthFor("Beitreten", "play");
            cards.add(new int[]{contentX, y, contentW, 38});
            addRenderableWidget(new ActionButton(contentX + contentW - jw - 8, y + 9, jw, 20, "Beitreten", true,
                    () -> join(entry.name(), entry.address())).withIcon("play"));
            // The text width leaves 40 px on the left for the host face and room on the right for
            // the join button.
            int tw = contentW - jw - 70;
            labels.add(new Label(contentX + 40, y + 8, tw, entry.name(), 0xFFEEF2F8, Font.LABEL));
            labels.add(new Label(contentX + 40, y + 21, tw, entry.detail(), 0xFF9BA6B8, Font.SMALL));
            // Stored as {hostUuid, hostName, x, y}; a null uuid makes drawContent draw a
            // placeholder icon instead of a face.
            faces.add(new Object[]{entry.hostUuid(), entry.host(), contentX + 10, y + 9});
            y += 42;
        }
    }

    /**
     * Declared here but initialized with the other field initializers before the constructor body
     * runs, so it exists before the first initContent.
     */
    private final List<Object[]> faces = new ArrayList<>();

    // ---------- your own worlds ----------

    private void buildMine() {
        // The icon buttons are laid out right to left in 24 px steps. With contentX 0 and contentW
        // 400, trash sits at 372, backups at 348, members at 324 and copy at 300; the text then
        // gets 300 - 8 - 40 = 252 px.
        List<World> mine = listing == null ? List.of() : listing.mine();
        if (mine.isEmpty()) {
            empty(loadError != null ? loadError
                            : loading && listing == null ? "Lädt …" : "Du hast noch keine Welt geteilt.",
                    "Öffne eine Einzelspielerwelt und wähle im Pausemenü „Welt teilen“ – "
                            + "sie behält danach ihre Adresse.");
            return;
        }
        int y = listStart(mine.size());
        for (int i = 0; i < rowsShown; i++) {
            World world = mine.get(scroll + i);
            cards.add(new int[]{contentX, y, contentW, 38});
            int bx = contentX + contentW - 8 - 20;
            addRenderableWidget(ActionButton.icon(bx, y + 9, 20, "trash", "Welt beim Dienst löschen", () -> confirmDelete(world)));
            bx -= 24;
            addRenderableWidget(ActionButton.icon(bx, y + 9, 20, "clock", "Sicherungen", () -> openDetail(Detail.BACKUPS, world)).withVariant(ActionButton.Variant.SECONDARY));
            bx -= 24;
            addRenderableWidget(ActionButton.icon(bx, y + 9, 20, "friends", "Mitglieder", () -> openDetail(Detail.MEMBERS, world)).withVariant(ActionButton.Variant.SECONDARY));
            bx -= 24;
            addRenderableWidget(ActionButton.icon(bx, y + 9, 20, "copy", "Adresse kopieren", () -> {
                // Copies the normalized address, the same form shown on the card, not the raw
                // value from the service.
                minecraft.keyboardHandler.setClipboard(WorldShare.normalizeAddress(world.address()));
                note("Adresse kopiert", false);
                // Rebuilds only so that the note just set appears in the status line.
                rebuildWidgets();
            }).withVariant(ActionButton.Variant.SECONDARY));

            int tw = bx - 8 - (contentX + 40);
            labels.add(new Label(contentX + 40, y + 8, tw, world.name() + (world.online() ? "  ·  geöffnet" : ""), 0xFFEEF2F8, Font.LABEL));
            labels.add(new Label(contentX + 40, y + 21, tw,
                    WorldShare.normalizeAddress(world.address()) + "  ·  " + world.access().label + "  ·  bis " + world.maxPlayers() + " Spieler",
                    0xFF9BA6B8, Font.SMALL));
            // Stored as {icon name, x, y, online}; online worlds get the green tint in
            // drawContent.
            icons.add(new Object[]{world.online() ? "lan" : "world", contentX + 10, y + 9, world.online()});
            y += 42;
        }
    }

    private final List<Object[]> icons = new ArrayList<>();

    // ---------- address field ----------

    private void buildAddress() {
        int y = contentY + 4;
        int jw = ActionButton.widthFor("Beitreten", "play");
        // The field is recreated on every rebuild, so its text is restored from fieldValue, and
        // the responder keeps fieldValue current with each keystroke.
        field = new SearchField(contentX, y, contentW - jw - 8, 22, "abc234.welt.example")
                .withIcon("connect").withMaxLength(255).keepOnEscape();
        field.setValue(fieldValue);
        field.setResponder(value -> fieldValue = value);
        field.setOnEnter(this::joinTyped);
        addRenderableWidget(field);
        setInitialFocus(field);
        addRenderableWidget(new ActionButton(contentX + contentW - jw, y + 1, jw, 20, "Beitreten", true, this::joinTyped).withIcon("play"));
        paragraph(y + 34,
                "Heldix-Welten haben feste Adressen. Wer sie kennt, kann sie auch ohne PrideRix "
                        + "bei Mehrspieler → Server hinzufügen eingeben. Ob du hinein darfst, entscheidet "
                        + "der Gastgeber – sonst klopfst du an.", 0xFF9BA6B8);
    }

    // ---------- members ----------

    private void buildMembers() {
        // The name field is capped at 16 characters, the same limit addMember checks with its
        // pattern.
        int y = contentY;
        int addW = ActionButton.widthFor("Hinzufügen", "plus");
        field = new SearchField(contentX, y + 2, contentW - addW - 8, 20, "Spielername")
                .withIcon("user-plus").withMaxLength(16).keepOnEscape();
        field.setValue(fieldValue);
        field.setResponder(value -> fieldValue = value);
        field.setOnEnter(this::addMember);
        addRenderableWidget(field);
        addRenderableWidget(new ActionButton(contentX + contentW - addW, y + 2, addW, 20, "Hinzufügen", true, this::addMember).withIcon("plus"));
        y += 30;

        if (members.isEmpty()) {
            paragraph(y + 6,
                    "Noch niemand eingetragen. Eingeladene Freunde und Spieler, denen du das Beitreten "
                            + "erlaubst, stehen hier.", 0xFF9BA6B8);
            return;
        }
        // Members rows are 26 px and 16 px at the bottom stay free for the pager and status line.
        // With contentY 40, contentH 200 and y 70: (240 - 16 - 70) / 26 = 5 rows.
        int room = Math.max(0, (contentY + contentH - 16 - y) / 26);
        rowsTotal = members.size();
        scroll = Math.clamp(scroll, 0, Math.max(0, rowsTotal - room));
        rowsShown = Math.min(room, rowsTotal - scroll);
        int rw = Math.min(140, contentW / 2);
        for (int i = 0; i < rowsShown; i++) {
            Member member = members.get(scroll + i);
            labels.add(new Label(contentX + 4, y + 8, contentW - rw - 40, member.name(), 0xFFEEF2F8, Font.BODY));
            // The role button sets the member to the role's next value, so repeated clicks cycle
            // through roles. Both callbacks read current.id() when clicked, not when built.
            Role next = member.role().next();
            addRenderableWidget(new ActionButton(contentX + contentW - rw - 24, y + 2, rw, 20, member.role().label, false,
                    () -> memberCall(WorldService.putMember(current.id(), member.name(), next), member.name() + " ist jetzt " + next.label)).withIcon("user")
                    .withTooltip("Klicken zum Ändern"));
            addRenderableWidget(ActionButton.icon(contentX + contentW - 20, y + 2, 20, "trash", "Entfernen",
                    () -> memberCall(WorldService.removeMember(current.id(), member.name()), member.name() + " ist nicht mehr eingetragen")));
            y += 26;
        }
    }

    // ---------- backups ----------

    private void buildBackups() {
        int y = contentY;
        if (localWorld == null) {
            empty("Diese Welt liegt nicht auf diesem PC.", "Sicherungen entstehen auf dem PC, auf dem die Welt geteilt wird.");
            return;
        }
        if (backups.isEmpty()) {
            empty("Noch keine Sicherung.", "Vor jedem „Welt teilen“ legt PrideRix eine an.");
            return;
        }
        // Restore buttons are disabled while the world's folder is locked, and a warning line
        // pushes the rows down by 14 px.
        boolean locked = locked(localWorld);
        if (locked) {
            labels.add(new Label(contentX, y, contentW, "Die Welt ist gerade geöffnet – wiederherstellen geht nur bei geschlossener Welt.", 0xFFFBBF24, Font.SMALL));
            y += 14;
        }
        // Backups rows are 30 px (a 26 px card plus a gap), with the same 16 px bottom reserve as
        // the members list.
        int room = Math.max(0, (contentY + contentH - 16 - y) / 30);
        rowsTotal = backups.size();
        scroll = Math.clamp(scroll, 0, Math.max(0, rowsTotal - room));
        rowsShown = Math.min(room, rowsTotal - scroll);
        String restore = "Wiederherstellen";
        int rw = ActionButton.widthFor(restore, "undo");
        for (int i = 0; i < rowsShown; i++) {
            WorldBackups.Backup backup = backups.get(scroll + i);
            cards.add(new int[]{contentX, y, contentW, 26});
            labels.add(new Label(contentX + 10, y + 9, contentW - rw - 120, backup.label(), 0xFFEEF2F8, Font.BODY));
            labels.add(new Label(contentX + contentW - rw - 90, y + 9, 70, backup.sizeLabel(), 0xFF667186, Font.SMALL));
            ActionButton go = new ActionButton(contentX + contentW - rw - 4, y + 3, rw, 20, restore, false, () -> confirmRestore(backup)).withIcon("undo");
            go.active = !locked;
            addRenderableWidget(go);
            y += 30;
        }
    }

    /**
     * Any failure while checking the lock counts as locked, so restore stays disabled when the
     * state can't be read.
     */
    private static boolean locked(Path world) {
        try { return DirectoryLock.isLocked(world); } catch (Exception e) { return true; }
    }

    // ---------- shared ----------

    private int listStart(int total) {
        int y = contentY;
        int room = Math.max(1, (contentY + contentH - 14 - y) / 42);
        rowsTotal = total; scroll = Math.clamp(scroll, 0, Math.max(0, total - room)); rowsShown = Math.min(room, total - scroll);
        return y;
    }

    /**
     * Centers the title under a 32 px icon drawn at cy. The hint is wrapped to at most 380 px and
     * each line is centered on its own, 10 px apart.
     */
    private void empty(String title, String hint) {
        int cy = contentY + contentH / 2 - 30;
        labels.add(new Label(contentX + contentW / 2 - Ui.width(title, Font.LABEL) / 2, cy + 42, contentW,
                title, 0xFFEEF2F8, Font.LABEL));
        List<FormattedCharSequence> lines = Ui.wrap(hint, Math.min(contentW, 380), Font.SMALL);
        int y = cy + 56;
        for (FormattedCharSequence line : lines) {
            wrapped.add(new Object[]{line, contentX + contentW / 2 - font.width(line) / 2, y, 0xFF9BA6B8});
            y += 10;
        }
        emptyIconY = cy;
    }

    private int emptyIconY = -1;

    /**
     * Lines are wrapped to the full content width and left-aligned, 10 px apart, starting at y.
     */
    private void paragraph(int y, String text, int color) {
        for (FormattedCharSequence line : Ui.wrap(text, contentW, Font.SMALL)) {
            wrapped.add(new Object[]{line, contentX, y, color});
            y += 10;
        }
    }

    /**
     * Only records the message; it appears on the next initContent, which is why callers follow it
     * with rebuildWidgets.
     */
    private void note(String text, boolean error) { message = text; messageError = error; messageAt = System.currentTimeMillis(); }

    // ---------- actions ----------

    private void join(String name, String address) {
        // Passes this screen as the parent, so backing out of the connection returns here.
        ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(address),
                new ServerData(name, address, ServerData.Type.OTHER), false, null);
    }

    private void joinTyped() {
        // The address is trimmed and lowercased before validation. A Heldix world address gets a
        // generic server name; any other address is used as its own name.
        String address = fieldValue.strip().toLowerCase(Locale.ROOT);
        if (address.isEmpty() || !ServerAddress.isValidAddress(address)) {
            note("Das ist keine gültige Adresse", true);
            rebuildWidgets();
            return;
        }
        join(WorldShare.isWorldAddress(address) ? "Heldix-Welt" : address, address);
    }

    /**
     * Does nothing outside a world's members view. An invalid name leaves the field text in place
     * so it can be corrected; a valid one clears it before the request.
     */
    private void addMember() {
        String name = fieldValue.strip();
        if (current == null) return;
        if (!name.matches("^[A-Za-z0-9_]{3,16}$")) {
            note("Spielernamen haben 3 bis 16 Zeichen (Buchstaben, Ziffern, _)", true);
            rebuildWidgets();
            return;
        }
        fieldValue = "";
        memberCall(WorldService.putMember(current.id(), name, current.defaultRole()), name + " ist eingetragen");
    }

    /**
     * Whatever the outcome, the members list is fetched again, so the view shows what the service
     * now holds, not an optimistic local edit.
     */
    private void memberCall(CompletableFuture<Void> call, String done) {
        call.whenComplete((ignored, error) -> minecraft.execute(() -> {
            note(error != null ? WorldService.message(error) : done, error != null);
            loadMembers();
        }));
    }

    private void confirmDelete(World world) {
        minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            // Both answers return to this screen; only a confirmation sends the delete.
            if (!confirmed) { minecraft.gui.setScreen(this); return; }
            minecraft.gui.setScreen(this);
            WorldService.delete(world.id()).whenComplete((ignored, error) -> minecraft.execute(() -> {
                if (error != null) note(WorldService.message(error), true);
                else {
                    // Forget the service id on this PC too, so the next share gets a new address.
                    Path local = WorldBackups.findWorld(minecraft.getLevelSource().getBaseDir(), world.id());
                    if (local != null) WorldBackups.forgetId(local);
                    note("„" + world.name() + "“ ist beim Dienst gelöscht", false);
                }
                // Reloads after success and failure alike; reload is skipped if a fetch is already
                // running.
                reload();
                if (minecraft.gui.screen() == this) rebuildWidgets();
            }));
        }, Component.literal("„" + world.name() + "“ beim Heldix-Dienst löschen?"),
                Component.literal("Die Adresse " + WorldShare.normalizeAddress(world.address()) + " und die Mitgliederliste sind danach weg. "
                        + "Die Welt selbst und ihre Sicherungen bleiben auf deinem PC; beim nächsten Teilen bekommt sie eine neue Adresse."),
                Component.literal("Löschen"), CommonComponents.GUI_CANCEL));
    }

    private void confirmRestore(WorldBackups.Backup backup) {
        // The world path is captured now, so the restore targets this folder even if localWorld
        // changes before the dialog is answered.
        Path world = localWorld;
        if (world == null) return;
        minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            minecraft.gui.setScreen(this);
            if (!confirmed) return;
            // Checked again on confirmation, because the world may have been opened while the
            // dialog was up.
            if (locked(world)) {
                note("Die Welt ist gerade geöffnet – erst schließen", true);
                rebuildWidgets();
                return;
            }
            note("Wird wiederhergestellt …", false);
            rebuildWidgets();
            Path game = minecraft.gameDirectory.toPath();
            // The restore runs off the client thread. Checked exceptions are wrapped so the future
            // completes exceptionally and whenComplete shows the cause's message.
            CompletableFuture.runAsync(() -> {
                try { WorldBackups.restore(game, world, backup.file()); }
                catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
            }).whenComplete((ignored, error) -> minecraft.execute(() -> {
                if (error != null) note("Wiederherstellen fehlgeschlagen: " + (error.getCause() != null ? error.getCause().getMessage() : error.getMessage()), true);
                else note("Sicherung vom " + backup.label() + " ist wiederhergestellt", false);
                // The backup list is read again after either outcome, since a restore may add or
                // change backup files.
                backups = WorldBackups.list(game, world.getFileName().toString());
                if (minecraft.gui.screen() == this) rebuildWidgets();
            }));
        }, Component.literal("Sicherung vom " + backup.label() + " wiederherstellen?"),
                Component.literal("Die Welt wird auf diesen Stand zurückgesetzt. Der jetzige Stand wird vorher selbst gesichert."),
                Component.literal("Wiederherstellen"), CommonComponents.GUI_CANCEL));
    }

    // ---------- drawing ----------

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Cards are painted first so faces, icons and text sit on top; a card under the mouse gets
        // a brighter fill.
        for (int[] card : cards) {
            boolean hover = Ui.inside(mouseX, mouseY, card[0], card[1], card[2], card[3]);
            Ui.rect(g, card[0], card[1], card[2], card[3], 9, hover ? 0x18FFFFFF : 0x0DFFFFFF);
            Ui.outline(g, card[0], card[1], card[2], card[3], 9, 0x16FFFFFF);
        }
        for (Object[] face : faces) {
            UUID uuid = (UUID) face[0];
            int x = (int) face[2], y = (int) face[3];
            if (uuid != null) FriendWidget.face(g, uuid, (String) face[1], x, y, 20, 1f);
            else {
                Ui.rect(g, x, y, 20, 20, 6, 0x2B3B82F6);
                Ui.icon(g, "lan", x + 5, y + 5, 10, 0xFF93C5FD);
            }
        }
        for (Object[] icon : icons) {
            int x = (int) icon[1], y = (int) icon[2];
            boolean online = (boolean) icon[3];
            Ui.rect(g, x, y, 20, 20, 6, online ? 0x3334D399 : 0x2B3B82F6);
            Ui.icon(g, (String) icon[0], x + 5, y + 5, 10, online ? 0xFF34D399 : 0xFF93C5FD);
        }
        if (emptyIconY >= 0) {
            int cx = contentX + contentW / 2;
            Ui.rect(g, cx - 16, emptyIconY, 32, 32, 10, 0x2B3B82F6);
            Ui.icon(g, "lan", cx - 8, emptyIconY + 8, 16, 0xFF93C5FD);
        }

        // Labels are ellipsized to their width, with at least 10 px, so a very narrow layout still
        // draws something.
        for (Label label : labels)
            Ui.text(g, Ui.ellipsize(label.text(), Math.max(10, label.w()), label.font()),
                    label.x(), label.y(), label.color(), label.font());
        for (Object[] line : wrapped)
            g.text(font, (FormattedCharSequence) line[0], (int) line[1], (int) line[2], (int) line[3], false);

        // The pager appears only when rows are hidden and at least one is shown. For example,
        // scroll 6, 4 shown and 10 in total reads "7–10 von 10".
        if (rowsTotal > rowsShown && rowsShown > 0)
            Ui.textRight(g, (scroll + 1) + "–" + (scroll + rowsShown) + " von " + rowsTotal + " · Mausrad blättert",
                    contentX + contentW, contentY + contentH - 10, 0xFF667186, Font.SMALL);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the main list reloads itself every 30 seconds; detail views keep their data until
        // they are left.
        if (detail == Detail.NONE && System.currentTimeMillis() - loadedAt > 30_000) reload();
        // The displayed friend list follows the cached worlds, not this screen's own fetch – so even
        // while it stands open, a friend opening or closing a world is picked up the moment the
        // background refresh delivers, instead of waiting for the 30-second reload above.
        if (seenChanges != WorldInvites.changes()) {
            seenChanges = WorldInvites.changes();
            if (detail == Detail.NONE) rebuildWidgets();
        }
        // The 8-second expiry matches the check in initContent; the rebuild removes the label.
        if (message != null && System.currentTimeMillis() - messageAt > 8000) { message = null; rebuildWidgets(); }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel moves one row per notch in either direction and is consumed only while the
        // list overflows; otherwise it goes to the shell.
        if (rowsTotal > rowsShown) {
            int before = scroll;
            scroll = Math.clamp(scroll - (int) Math.signum(scrollY), 0, rowsTotal - rowsShown);
            if (scroll != before) rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // In any detail view this key returns to the main list instead of reaching the shell's own
        // handling.
        if (event.key() == 41 && detail != Detail.NONE) {
            detail = Detail.NONE;
            rebuildWidgets();
            return true;
        }
        return super.keyPressed(event);
    }

    // ---------- inspection ----------

    public List<String> describe() {
        List<String> out = new ArrayList<>();
        for (Label label : labels) out.add(label.text());
        for (Object[] line : wrapped) {
            StringBuilder sb = new StringBuilder();
            ((FormattedCharSequence) line[0]).accept((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
            out.add(sb.toString());
        }
        return out;
    }

    /**
     * True once the first fetch has either produced a listing or an error, including the immediate
     * error when offline.
     */
    public boolean loaded() { return listing != null || loadError != null; }

    public void showMine() { openTab(Tab.MINE); }

    /**
     * Does nothing until a listing is loaded or when the id is not among the player's own worlds.
     */
    public void showBackups(String worldId) {
        if (listing == null) return;
        listing.mine().stream().filter(w -> w.id().equals(worldId)).findFirst().ifPresent(w -> openDetail(Detail.BACKUPS, w));
    }
}
