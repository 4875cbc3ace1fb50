package dev.priderix.screen;

import dev.priderix.PrideRix;
import dev.priderix.cosmetic.Cosmetics;
import dev.priderix.module.HudModule;
import dev.priderix.module.Setting;
import dev.priderix.social.Messages;
import dev.priderix.social.Social;
import dev.priderix.ui.ContextMenu;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class HeldixMenuScreen extends ShellScreen {

    // A row in the content list: all settings are stacked in one continuous scroll list.
    private interface Row {
        int height(int w);
        void draw(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my);
        default boolean click(double mx, double my, int x, int y, int w) { return false; }
        default boolean secondaryClick(double mx, double my, int x, int y, int w) { return false; }
        default int gapAfter() { return 6; }
        // Locates a row matching the predicate; the rect is relative to this row.
        default int[] find(Predicate<Row> match, int w) { return match.test(this) ? new int[] {0, 0, w, height(w)} : null; }
    }

    // A chat message that has been sent but not yet confirmed.
    private static final class PendingMessage {
        private static long next = 1L;
        /**
         * Local ids come from one static counter shared by every pending message, so they start at
         * 1 and keep increasing across all chats.
         */
        final long localId = PendingMessage.next++;
        final UUID to;
        final String text;
        final long reply;
        final Messages.Card card;
        final long at = System.currentTimeMillis();
        boolean failed;
        String error;

        PendingMessage(UUID to, String text, long reply, Messages.Card card) {
            this.to = to;
            this.text = text;
            this.reply = reply;
            this.card = card;
        }

        /** Preview of the quoted message, shortened to 100 characters, or null without a reply. */
        Messages.Reply replyPreview() {
            // A reply id of zero or below means the message quotes nothing.
            if (reply <= 0L) {
                return null;
            }

            Messages.Message original = Messages.find(to, reply);
            if (original == null) {
                // The quoted message isn't known locally, so the preview keeps only its id, with a
                // null sender and text.
                return new Messages.Reply(reply, null, null);
            }

            String shown = Messages.clean(original.text());
            // Cleaned text longer than 100 characters is cut to its first 100 plus an ellipsis: a
            // 150-character message previews as 101 characters.
            return new Messages.Reply(reply, original.from(),
                    shown.length() > 100 ? shown.substring(0, 100) + "\u2026" : shown);
        }
    }

    private static final int GAP = 8;
    private static final int TILE_H = 66;
    private static final int TILE_MIN_W = 118;
    private static final int CHIP_H = 22;
    private static final int ADDON_H = 46;

    private final Screen parent;
    private final boolean directSubmenu;

    private enum Filter {
        ALL("Alle", "modules"), HUD("HUD", "hud"), FEATURES("Funktionen", "sparkles"), ADDONS("Addons", "addons");

        final String label, icon;

        Filter(String label, String icon) {
            this.label = label;
            this.icon = icon;
        }

        /**
         * Addon modules are exactly those with a source, and HUD and FEATURES take only modules
         * without one. Every module therefore matches ALL and exactly one of the other three
         * filters.
         */
        boolean matches(dev.priderix.module.Module module) {
            return switch (this) {
                case ALL -> true;
                case HUD -> module instanceof HudModule && module.source() == null;
                case FEATURES -> !(module instanceof HudModule) && module.source() == null;
                case ADDONS -> module.source() != null;
            };
        }
    }

    private enum CapeTab {
        HELDIX("Heldix-Capes", "cape"), CUSTOM("Eigene Capes", "image"), OPTIONS("Optionen", "options");

        final String label, icon;

        CapeTab(String label, String icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    private enum CosmeticTab {
        HEAD("Kopf", "star", "head"), BACK("R\u00fccken", "cape", "back"), AURA("Aura", "sparkles", "aura"),
        /**
         * OPTIONS is the only tab with a null slot.
         */
        COMPANION("Begleiter", "user", "companion"), OPTIONS("Optionen", "options", null);

        final String label, icon, slot;

        CosmeticTab(String label, String icon, String slot) {
            this.label = label;
            this.icon = icon;
            this.slot = slot;
        }
    }

    private enum WaypointTab {
        LIST("Wegpunkte", "pin"), DISPLAY("Anzeige", "eye");

        final String label, icon;

        WaypointTab(String label, String icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    // Per-id 0..1 animation progress for hover / toggle transitions.
    private final Map<Object, Float> anim = new HashMap<>();
    private long lastFrame = System.nanoTime();
    private float frameDt;
    private dev.priderix.module.Module openModule;
    private double scroll;
    private SearchField search;
    private String searchText = "";

    private Filter filter = Filter.ALL;
    private CapeTab capeTab = CapeTab.HELDIX;
    private WaypointTab waypointTab = WaypointTab.LIST;
    private String storeOpen;
    private String storeConfirmRemove;
    private long storeConfirmAt;
    private List<Row> rows = List.of();
    private Setting.Slider dragging;
    private float dragX;
    private float dragW;
    private final Map<String, SearchField> textFields = new HashMap<>();
    private String colorOpen;
    private boolean revealPalette;
    private KeyMapping keyCapture;
    private KeyMapping captureCancelled;
    private final Map<String, int[]> settingCenters = new HashMap<>();
    private static final Object NO_HOVER = new Object();
    private static final Object NO_CAPE = new Object();
    /**
     * Hover state starts at a sentinel compared by identity. It is neither null nor NO_CAPE, so it
     * can't be mistaken for a real hover value.
     */
    private Object capeHover = HeldixMenuScreen.NO_HOVER;
    private Object capeHoverShown = HeldixMenuScreen.NO_HOVER;
    private final long capeStart = System.nanoTime();
    private String capeMessage;
    private boolean capeMessageOk;
    private long capeMessageAt;
    private CosmeticTab cosmeticTab = CosmeticTab.HEAD;
    private Object cosmeticHover = HeldixMenuScreen.NO_HOVER;
    private Object cosmeticHoverShown = HeldixMenuScreen.NO_HOVER;
    private String cosmeticPending;
    private final Cosmetics.Dress cosmeticDress = new Cosmetics.Dress();
    private SearchField pageInput;
    private String pageInputText = "";
    private String pageMessage;
    private boolean pageMessageOk;
    private long pageMessageAt;
    private long confirmDeleteAt;
    private UUID confirmRemove;
    private long confirmAt;
    private UUID confirmJoin;
    private long confirmJoinAt;
    private UUID openChat;
    private String openChatName;
    private SearchField chatInput;
    private String chatText = "";
    private double chatFromBottom;
    private boolean reporting;
    private boolean confirmingBlock;
    private boolean chatToTop;
    private final List<PendingMessage> pendingMessages = new ArrayList<>();
    private int unreadAtOpen;
    private UUID chatOpenedFor;
    private int seenMessages;
    private final Map<Long, List<FormattedCharSequence>> bubbleLines = new HashMap<>();
    private Messages.Message replyTo;
    private long confirmDeleteMessage;
    private long confirmDeleteMessageAt;
    private UUID openProfile;
    private Social.Profile profile;
    private String profileError;
    private String profileConfirm;
    private long profileConfirmAt;
    private String nicknameDraft;
    private String noteDraft;
    private long draftChangedAt;
    private final ContextMenu menu = new ContextMenu(null, null);
    private String confirmAddress;
    private long confirmAddressAt;
    private int bodyX;
    private int bodyW;
    private int bodyY;
    private int bodyH;

    public HeldixMenuScreen(Screen parent) {
        this(parent, Shell.Page.OVERVIEW);
    }

    /** Chooses the menu page to open. */
    public HeldixMenuScreen(Screen parent, Shell.Page page) {
        this(parent, page, null);
    }

    /** Opens the messages page with a chat open. */
    public HeldixMenuScreen(Screen parent, java.util.UUID chatWith, String name) {
        this(parent, Shell.Page.MESSAGES);
        openChat = chatWith;
        openChatName = name;
    }

    /** Opens the Friends page with a friend's profile open. */
    public static HeldixMenuScreen profile(Screen parent, java.util.UUID friend) {
        HeldixMenuScreen screen = new HeldixMenuScreen(parent, Shell.Page.FRIENDS);
        screen.openProfile = friend;
        return screen;
    }

    /** Opens a chat with the report reason list already expanded. */
    public static HeldixMenuScreen chatReport(Screen parent, java.util.UUID friend, String name) {
        HeldixMenuScreen screen = new HeldixMenuScreen(parent, friend, name);
        screen.reporting = true;
        screen.chatToTop = true; // start at the top of the chat
        return screen;
    }

    public HeldixMenuScreen(Screen parent, Shell.Page page, dev.priderix.module.Module module) {
        super(Component.literal(page.title()), page);
        this.parent = parent;
        this.openModule = module;
        // Only true when this constructor receives a module. moduleSettings sets openModule after
        // construction, so its screens keep this false.
        this.directSubmenu = module != null;
    }

    /** Opens a module's settings directly and scrolls to the given setting - for the search. */
    public static HeldixMenuScreen moduleSettings(Screen parent, dev.priderix.module.Module module, String setting) {
        HeldixMenuScreen screen = new HeldixMenuScreen(parent, Shell.Page.MODULES);
        screen.openModule = module;
        if (setting != null) {
            // The key must match the "setting:" + label form that highlighted(Row) compares
            // against.
            screen.highlight("setting:" + setting);
        }

        return screen;
    }

    /**
     * Opens a page with a row highlighted - from the quick search. {@code tab} (if set) selects the
     * inner tab first, since the layout below needs the final filter/tab selection.
     */
    public static HeldixMenuScreen highlighted(Screen parent, Shell.Page page, String tab, String key) {
        HeldixMenuScreen screen = new HeldixMenuScreen(parent, page);
        if (tab != null) {
            // The tab has to be chosen before highlighting, because the rows searched for the
            // highlight depend on the selected filter or tab.
            screen.selectTab(tab);
        }
        if (key != null) {
            screen.highlight(key);
            // Store entries live behind their detail page - open that directly as well.
            if (key.startsWith("store:")) {
                // Drops the six-character "store:" prefix, leaving the store entry id.
                screen.storeOpen = key.substring(6);
            }
        }

        return screen;
    }

    /** One searchable setting: where it lives (page + tab spec) and how it is labelled in results. */
    public record SettingEntry(Shell.Page page, String tab, String label, String description, String group) {}

    /**
     * Flattens the search to the individual settings instead of just the screens: every setting row that
     * is part of a page's content, with the group header it sits under so the result can show where it
     * lives. Built from the same {@link #buildRows()} the page renders with.
     */
    public static List<SettingEntry> searchableSettings() {
        List<SettingEntry> list = new ArrayList<>();
        // Each entry is a page plus an optional tab spec in the "prefix:ENUM_NAME" form that
        // selectTab parses.
        Object[][] sources = {
                {Shell.Page.SETTINGS, null},
                {Shell.Page.PERFORMANCE, null},
                {Shell.Page.SHADER, null},
                {Shell.Page.PRIVACY, null},
                {Shell.Page.PARTY, null},
                {Shell.Page.WAYPOINTS, "waypoints:DISPLAY"},
                {Shell.Page.CAPE, "cape:OPTIONS"},
                {Shell.Page.COSMETICS, "cosmetics:OPTIONS"}
        };
        for (Object[] source : sources) {
            Shell.Page page = (Shell.Page) source[0];
            String tab = (String) source[1];
            try {
                // A throwaway screen with no parent, used only to build rows and never shown.
                HeldixMenuScreen screen = new HeldixMenuScreen(null, page);
                if (tab != null) {
                    screen.selectTab(tab);
                }
                // Row heights depend on width, and buildRows is called here without layout(), so
                // bodyW is set by hand.
                screen.bodyW = 400; // fixed width for building the rows without a window
                for (Row row : screen.buildRows()) {
                    collectSettings(row, null, page, tab, list);
                }
            } catch (RuntimeException e) {
                // A page whose rows fail to build is logged at debug level and skipped. The other
                // pages are still collected.
                PrideRix.LOGGER.debug("Schnellsuche: Seite {} nicht durchsuchbar", page, e);
            }
        }

        return list;
    }

    private static void collectSettings(Row row, String group, Shell.Page page, String tab, List<SettingEntry> list) {
        switch (row) {
            case Group card -> {
                for (Row child : card.rows) {
                    // An untitled group passes down the enclosing title, so each setting reports
                    // the nearest titled group above it.
                    collectSettings(child, card.title != null ? card.title : group, page, tab, list);
                }
            }
            case Columns columns -> {
                collectSettings(columns.left, group, page, tab, list);
                collectSettings(columns.right, group, page, tab, list);
            }
            case SettingRow setting -> list.add(new SettingEntry(page, tab,
                    setting.setting.label(), setting.setting.description(), group));
            // Rows that are neither containers nor settings add nothing to the search.
            default -> {}
        }
    }

    private void selectTab(String tab) {
        int colon = tab.indexOf(':');
        // A spec without a colon is ignored and every tab keeps its default.
        if (colon < 0) {
            return;
        }

        String value = tab.substring(colon + 1);
        try {
            // Unknown prefixes are ignored. valueOf needs the exact enum constant name and throws
            // IllegalArgumentException otherwise, which is caught below.
            switch (tab.substring(0, colon)) {
                case "filter" -> filter = Filter.valueOf(value);
                case "cape" -> capeTab = CapeTab.valueOf(value);
                case "cosmetics" -> cosmeticTab = CosmeticTab.valueOf(value);
                case "waypoints" -> waypointTab = WaypointTab.valueOf(value);
                default -> {}
            }
        } catch (IllegalArgumentException e) {
            // Unknown tab - keep the default.
        }
    }

    // key: "setting:<label>" / "addon:<mod-id>" / "store:<id>" - the row to highlight when it opens.
    private String highlight;
    private long highlightAt;
    private boolean highlightScroll;

    private void highlight(String key) {
        highlight = key;
        highlightAt = System.nanoTime();
        highlightScroll = true;
    }

    private boolean highlighted(Row row) {
        if (highlight == null) {
            return false;
        }
        return switch (row) {
            // Labels are compared exactly, so two settings sharing a label both count as
            // highlighted.
            case SettingRow setting -> highlight.equals("setting:" + setting.setting.label());
            case AddonCard card -> highlight.equals("addon:" + card.addon.id());
            case StoreCard card -> highlight.equals("store:" + card.entry.id());
            default -> false;
        };
    }

    private int[] highlightRect() {
        if (highlight == null) {
            return null;
        }

        int y = 0;
        for (Row row : rows) {
            // find returns a rect relative to the row. Adding the running y makes it relative to
            // the top of the unscrolled content.
            int[] found = row.find(this::highlighted, bodyW);
            if (found != null) {
                return new int[] {found[0], y + found[1], found[2], found[3]};
            }

            // This accumulates height plus gap the same way contentHeight does, so the offsets
            // agree with the scroll range.
            y += row.height(bodyW) + row.gapAfter();
        }

        return null;
    }

    /**
     * Scrolls a module-settings page so the setting with the given label is visible (near the top).
     * Geometry only - no rendering.
     */
    public void scrollToSetting(String label) {
        // Rebuilds the rows and body size first, so the offsets below match the current window.
        layout();
        int y = 0;
        for (Row row : rows) {
            int[] found = row.find(r -> r instanceof SettingRow sr && sr.setting.label().equals(label), bodyW);
            if (found != null) {
                // Leaves 10px above the setting. The result is clamped: a setting at content y 500
                // with a maximum scroll of 300 scrolls to 300.
                scroll = Math.clamp(y + found[1] - 10, 0, maxScroll());
                return;
            }

            y += row.height(bodyW) + row.gapAfter();
        }
    }

    /** Scrolls the menu so the quick toggle row is visible. */
    public void revealQuickToggles() {
        layout();
        int y = 0;
        for (Row row : rows) {
            int[] found = row.find(r -> r instanceof QuickToggles, bodyW);
            if (found != null) {
                // Leaves 30px above the quick toggle row.
                scroll = Math.clamp(y + found[1] - 30, 0, maxScroll());
                return;
            }

            y += row.height(bodyW) + row.gapAfter();
        }
    }

    /** Screen centre of a quick toggle once it has been drawn. */
    public int[] quickToggleCenter(int index) {
        // Null until the toggle has been drawn at least once.
        return settingCenters.get("quick:" + index);
    }

    public String highlightKey() {
        return highlight;
    }

    // --- Keyboard navigation focus (controller/arrow keys) ---------------------------------------
    // Interactive elements register their rect (focus coordinates) here each frame; when a key /
    // gamepad direction is hit, the nearest element one press away is focused.
    private record KeyTarget(float x, float y, float w, float h, Runnable activate,
                             java.util.function.IntConsumer adjust) {}

    private List<float[]> frameTargets = List.of();
    private List<KeyTarget> frameKeyTargets = List.of();
    private final List<float[]> collecting = new ArrayList<>();
    private final List<KeyTarget> collectingKeys = new ArrayList<>();
    private float[] keyFocus; // {x,y,w,h} focused rect in focus (scrolled) coordinates
    private boolean keyMode;
    private double lastMouseX = Double.NaN;
    private double lastMouseY = Double.NaN;
    private int pendingMoveX;
    private int pendingMoveY;
    public static final String SHARE_LOCATION_LABEL = "Server/Welt teilen";

    /** Registers an interactive element for keyboard navigation (rect in focus coordinates). */
    private void keyTarget(float x, float y, float w, float h, Runnable activate, java.util.function.IntConsumer adjust) {
        collectingKeys.add(new KeyTarget(x, y, w, h, activate, adjust));
    }

    /** The focused element's rect in current on-screen coordinates, or null when none is focused. */
    private float[] focusOnScreen() {
        // keyFocus is kept in content coordinates (screen y plus scroll), so focus stays on the
        // same element while the page scrolls. Stored y 160 shows at y 60 once scroll is 100.
        return keyFocus == null ? null : new float[] {keyFocus[0], keyFocus[1] - (float) scroll, keyFocus[2], keyFocus[3]};
    }

    private void setKeyFocus(float[] screenRect) {
        keyFocus = new float[] {screenRect[0], screenRect[1] + (float) scroll, screenRect[2], screenRect[3]};
        keyMode = true;
        // Scroll the focused element fully into the visible body, with a little breathing room.
        float top = screenRect[1], bottom = screenRect[1] + screenRect[3];
        // A 2px edge margin plus 6px of extra room. A top 10px above bodyY scrolls up by 12 + 6 =
        // 18.
        if (top < bodyY + 2) {
            scroll = Math.clamp(scroll - (bodyY + 2 - top) - 6, 0, maxScroll());
        } else if (bottom > bodyY + bodyH - 2) {
            scroll = Math.clamp(scroll + (bottom - bodyY - bodyH + 2) + 6, 0, maxScroll());
        }
    }

    /** All focus targets: real focusables plus plain-clickable fallbacks (minus huge / covered / duplicate ones). */
    private List<float[]> allTargets() {
        List<float[]> list = new ArrayList<>();
        for (KeyTarget k : frameKeyTargets) {
            list.add(new float[] {k.x(), k.y(), k.w(), k.h()});
        }

        float area = (float) bodyW * bodyH;
        l:
        for (float[] t : frameTargets) {
            // Skips rects covering more than 60% of the body area, and rects that miss the body
            // vertically.
            if (t[2] * t[3] > area * 0.6f || t[1] + t[3] <= bodyY || t[1] >= bodyY + bodyH) {
                continue; // a huge backdrop, or outside the body
            }

            float cx = t[0] + t[2] / 2, cy = t[1] + t[3] / 2;
            for (KeyTarget k : frameKeyTargets) {
                // A fallback whose centre lies inside a registered focusable is dropped, so that
                // spot keeps the focusable with its own action.
                if (Ui.inside(cx, cy, k.x(), k.y(), k.w(), k.h())) {
                    continue l; // a real focusable already covers this spot
                }
            }

            for (float[] o : list) {
                // skip duplicates
                if (Math.abs(o[0] - t[0]) < 1 && Math.abs(o[1] - t[1]) < 1 && Math.abs(o[2] - t[2]) < 1 && Math.abs(o[3] - t[3]) < 1) {
                    continue l;
                }
            }

            list.add(t);
        }

        return list;
    }

    /** The real focusable backing the current key focus, or null when focus is empty. */
    private KeyTarget focusedKeyTarget() {
        float[] f = focusOnScreen();
        if (f == null) {
            return null;
        }

        for (KeyTarget k : frameKeyTargets) {
            // Focus holds only a rect, so the backing focusable is found again by matching its
            // rect within 1px.
            if (Math.abs(k.x() - f[0]) < 1 && Math.abs(k.y() - f[1]) < 1 && Math.abs(k.w() - f[2]) < 1 && Math.abs(k.h() - f[3]) < 1) {
                return k;
            }
        }

        return null;
    }

    /** Moves focus one press in a direction; at the bounds the page scrolls instead. */
    private void moveFocus(int dx, int dy) {
        List<float[]> list = allTargets();
        float[] current = focusOnScreen();
        // Focus left over from before key mode isn't moved from. The first press picks a fresh
        // start instead.
        if (current == null || !keyMode) {
            // no focus yet: grab the topmost visible target
            float[] first = null;
            for (float[] t : list) {
                // Only targets fully inside the body qualify as a starting point.
                if (t[1] < bodyY || t[1] + t[3] > bodyY + bodyH) {
                    continue;
                }

                // Topmost wins. Targets whose tops are within 2px count as one line, and the
                // leftmost of them wins.
                if (first == null || t[1] < first[1] - 2 || Math.abs(t[1] - first[1]) <= 2 && t[0] < first[0]) {
                    first = t;
                }
            }

            if (first != null) {
                setKeyFocus(first);
            }

            return;
        }

        float cx = current[0] + current[2] / 2, cy = current[1] + current[3] / 2;
        float[] best = null;
        float bestScore = Float.MAX_VALUE;
        for (float[] t : list) {
            // a rect overlapping the current one is a parent/child container pair (e.g. a setting
            // row wrapping its slider): stepping vertically must skip it and move on to the next row
            boolean nested = Ui.inside(t[0] + t[2] / 2, t[1] + t[3] / 2, current[0], current[1], current[2], current[3])
                    || Ui.inside(cx, cy, t[0], t[1], t[2], t[3]);
            if (dy != 0 && nested) {
                continue;
            }

            float tx = t[0] + t[2] / 2, ty = t[1] + t[3] / 2;
            // Signed distance along the pressed direction. Multiplying by dx or dy (±1) makes
            // "ahead" positive either way.
            float primary = dy != 0 ? (ty - cy) * dy : (tx - cx) * dx;
            // A target must be more than 2px ahead to count.
            if (primary <= 2) {
                continue; // not in that direction
            }

            float orthogonal = dy != 0 ? Math.abs(tx - cx) : Math.abs(ty - cy);
            // A target 40 ahead and 10 to the side scores 65, beating one 20 ahead and 30 to the
            // side at 95.
            float score = primary + orthogonal * 2.5f; // strongly prefer staying in the same column/row
            if (score < bestScore) {
                bestScore = score;
                best = t;
            }
        }

        if (best != null) {
            setKeyFocus(best);
            return;
        }

        // A horizontal press with no target in that direction does nothing.
        if (dy != 0) {
            double before = scroll;
            // Each press scrolls 48px.
            scroll = Math.clamp(scroll + dy * 48, 0, maxScroll());
            if (scroll != before) {
                // content still scrolling: remember the move to retry it
                pendingMoveX = dx;
                pendingMoveY = dy;
            } else if (dy < 0) {
                // at the very top of the page: step up into the header (active tab / page button)
                keyMode = false;
                keyFocus = null;
                ShellTab active = null;
                for (ShellTab t : tabs) {
                    if (t.selected()) {
                        active = t;
                    }
                }

                ShellNavButton activeNav = null;
                // The selected tab is preferred, and the selected page button is used only when no
                // tab is selected. If several are selected, the last one wins.
                if (active == null) {
                    for (ShellNavButton b : nav) {
                        if (b.kind() == ShellNavButton.Kind.PAGE && b.selected()) {
                            activeNav = b;
                        }
                    }
                }

                AbstractWidget up = active != null ? active : activeNav;
                if (up != null) {
                    keyFocusWidget(up);
                }
            }
        }
    }

    /** Activates the focused element: its own action, or a simulated click on its centre. */
    private void activateFocus() {
        KeyTarget own = focusedKeyTarget();
        if (own != null) {
            // A focusable without an action makes the press a no-op, with no simulated click.
            if (own.activate() != null) {
                own.activate().run();
            }
            return;
        }

        float[] f = focusOnScreen();
        if (f == null) {
            return;
        }

        MouseButtonInfo button = new MouseButtonInfo(1, 0);
        // Press and release are both sent at the centre, so handlers acting on either one fire.
        MouseButtonEvent event = new MouseButtonEvent(f[0] + f[2] / 2, f[1] + f[3] / 2, button);
        mouseClicked(event, false);
        mouseReleased(event);
    }

    public float[] keyFocusRect() {
        return keyMode ? focusOnScreen() : null;
    }

    // With enough width an open chat shows the conversation list beside it.
    private boolean chatSplit() {
        // The list is shown beside the chat only from 470px of content width.
        return openChat != null && contentW >= 470;
    }

    private int chatListW() {
        // 30% of the width, kept between 150 and 200px: 470 gives 141, raised to 150, and 700
        // gives 210, cut to 200.
        return Math.clamp(contentW * 30 / 100, 150, 200);
    }

    private int chatX() {
        return chatSplit() ? contentX + chatListW() + 10 : contentX;
    }

    private int chatW() {
        return chatSplit() ? contentW - chatListW() - 10 : contentW;
    }

    private void layout() {
        bodyX = openChat != null ? chatX() : contentX;
        // The body is 8px narrower than the area it sits in.
        bodyW = (openChat != null ? chatW() : contentW) - 8;
        bodyY = contentY;
        // an open chat reserves room for the input line (and the reply preview)
        bodyH = contentH - (openChat != null ? 30 + (replyTo != null ? 18 : 0) : 0);
        rows = buildRows();
        // One-shot: setting the distance from the bottom to the full scroll range makes the next
        // step land at scroll 0.
        if (openChat != null && chatToTop) {
            chatFromBottom = maxScroll();
            chatToTop = false;
        }

        if (openChat != null) {
            // Chat scroll is kept as a distance from the bottom. At 0 the view stays pinned to the
            // newest messages as content grows.
            scroll = Math.max(0, maxScroll() - chatFromBottom);
        } else {
            scroll = Math.clamp(scroll, 0, maxScroll());
        }

        if (highlightScroll && openChat == null) {
            int[] found = highlightRect();
            if (found != null) {
                // Places the highlighted row a quarter of the way down the body.
                scroll = Math.clamp(found[1] - bodyH / 4.0, 0, maxScroll());
                highlightScroll = false;
                highlightAt = System.nanoTime();
            } else if (System.nanoTime() - highlightAt > 5_000_000_000L) {
                highlightScroll = false; // give up after five seconds
            }
        }
    }

    private int contentHeight() {
        int total = 0;
        for (Row row : rows) {
            total += row.height(bodyW) + row.gapAfter();
        }

        return Math.max(0, total);
    }

    private int maxScroll() {
        return Math.max(0, contentHeight() - bodyH);
    }

    private int rowY(Row target) {
        int y = bodyY - (int) scroll;
        for (Row row : rows) {
            if (row == target) {
                return y;
            }

            y += row.height(bodyW) + row.gapAfter();
        }

        // A row not in the list yields the y just past the last row.
        return y;
    }

    public void showStoreDetails(String id) {
        storeOpen = id;
    }

    public List<String> tabIds() {
        return tabs.stream().map(ShellTab::id).toList();
    }
    private double listScroll;
    private static final int LIST_ITEM = 32;
    private String reportReason = "spam";

}
