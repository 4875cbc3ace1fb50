package dev.priderix.screen;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;
import dev.priderix.PrideRix;
import dev.priderix.account.AccountSwitcher;
import dev.priderix.account.LauncherAccount;
import dev.priderix.account.LauncherLink;
import dev.priderix.addon.AddonManager;
import dev.priderix.addon.AddonStore;
import dev.priderix.addon.LoadedAddon;
import dev.priderix.config.HeldixConfig;
import dev.priderix.cosmetic.Capes;
import dev.priderix.cosmetic.CosmeticCatalog;
import dev.priderix.cosmetic.Cosmetics;
import dev.priderix.hud.HudStyles;
import dev.priderix.hud.Notifications;
import dev.priderix.loader.HeldixLoader;
import dev.priderix.loader.api.AddonManifest;
import dev.priderix.loader.api.ModInfo;
import dev.priderix.module.HudModule;
import dev.priderix.module.ModuleManager;
import dev.priderix.module.QuickModules;
import dev.priderix.module.Setting;
import dev.priderix.module.impl.WaypointsModule;
import dev.priderix.render.DebugOverlay;
import dev.priderix.render.IrisCompat;
import dev.priderix.render.Performance;
import dev.priderix.render.ShaderEngine;
import dev.priderix.render.ShaderPreset;
import dev.priderix.render.Shaders;
import dev.priderix.share.WorldShare;
import dev.priderix.social.Badge;
import dev.priderix.social.BadgeDisplay;
import dev.priderix.social.Invites;
import dev.priderix.social.Messages;
import dev.priderix.social.Party;
import dev.priderix.social.Social;
import dev.priderix.social.Suggestions;
import dev.priderix.ui.ContextMenu;
import dev.priderix.ui.ReactionIcons;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;
import dev.priderix.voice.VoiceLink;
import dev.priderix.waypoint.Waypoints;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * The Heldix menu: a sidebar and a content area built on {@link Ui}.
 * <p>
 * Menu screen whose content area is a list of Row objects rebuilt from the current page, tab and
 * open detail view (module, chat or profile).
 * <p>
 * Menu screen built from Row items. Every two-step action (remove friend, join while in a world,
 * remove addon) keeps the target and a timestamp, and the second click only confirms within 4000
 * ms of the first.
 * <p>
 * Das Heldix-Menü. Baut die Seiten aus Zeilen ({@link Row}).
 */
public class HeldixMenuScreen extends ShellScreen {

    // A row in the content list: all settings are stacked in one continuous scroll list.
    private interface Row {
        /** Höhe in Pixeln; ohne Absätze (die meldet die Seite). */
        int height(int w);
        /** Malt sich oben links bei {@code x|y}. */
        void draw(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my);
        /** Prüft die Maus auf die Zeile: {@code true}, wenn etwas geschah. Sonst passiert nichts. */
        default boolean click(double mx, double my, int x, int y, int w) { return false; }
        /** Second action on the same spot. */
        default boolean secondaryClick(double mx, double my, int x, int y, int w) { return false; }
        /** Gap below the row, to the next one. */
        default int gapAfter() { return 6; }
        // Locates a row matching the predicate; the rect is relative to this row.
        default int[] find(Predicate<Row> match, int w) { return match.test(this) ? new int[] {0, 0, w, height(w)} : null; }
    }

    // A chat message that has been sent but not yet confirmed.
    private static final class PendingMessage {
        /**
         * This counter is shared by all screens and only counts up, so local ids do not repeat
         * within one run.
         */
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
        /** Wann abgeschickt. */
        final long at = System.currentTimeMillis();
        /** Ob der Versand fehlschlug. */
        boolean failed;
        /** Warum es nicht ging. */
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

    /** The screen to return to on close, or null. */
    private final Screen parent;
    /** Whether the menu was opened straight into a module's submenu. */
    private final boolean directSubmenu;

    /** Filterreiter der Modulseite. */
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

    /** Tabs of the cape page. */
    private enum CapeTab {
        HELDIX("Heldix-Capes", "cape"), CUSTOM("Eigene Capes", "image"), OPTIONS("Optionen", "options");

        final String label, icon;

        CapeTab(String label, String icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    /** Reiter der Cosmetics-Seite; {@code slot} ist null beim Optionen-Reiter. */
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
    /** Which module's settings are shown; null = module overview. */
    private dev.priderix.module.Module openModule;
    private double scroll;
    private SearchField search;
    private String searchText = "";

    private Filter filter = Filter.ALL;
    /** The selected tab of the cape page. */
    private CapeTab capeTab = CapeTab.HELDIX;
    private WaypointTab waypointTab = WaypointTab.LIST;
    private String storeOpen;
    private String storeConfirmRemove;
    private long storeConfirmAt;
    /** Rows of the content area, top to bottom. */
    private List<Row> rows = List.of();
    private Setting.Slider dragging;
    /** Span of the track while dragging. */
    private float dragX;
    private float dragW;
    /** Text fields of the open submenu, keyed by setting id. */
    private final Map<String, SearchField> textFields = new HashMap<>();
    /** A color setting whose channels are shown expanded, by setting id. */
    private String colorOpen;
    private boolean revealPalette;
    /** The key mapping waiting for the next key, or null. */
    private KeyMapping keyCapture;
    /** The capture ended by the last click, if any. */
    private KeyMapping captureCancelled;
    /** Centers of the most recently drawn targets, keyed by label. */
    private final Map<String, int[]> settingCenters = new HashMap<>();
    private static final Object NO_HOVER = new Object();
    /** Platzhalter-Kachel für „nichts angelegt“ in den Cape- und Cosmetic-Rastern. */
    private static final Object NO_CAPE = new Object();
    /**
     * Hover state starts at a sentinel compared by identity. It is neither null nor NO_CAPE, so it
     * can't be mistaken for a real hover value.
     */
    private Object capeHover = HeldixMenuScreen.NO_HOVER;
    private Object capeHoverShown = HeldixMenuScreen.NO_HOVER;
    private final long capeStart = System.nanoTime();
    /** Feedback after a cape import, with its time. */
    private String capeMessage;
    private boolean capeMessageOk;
    private long capeMessageAt;
    private CosmeticTab cosmeticTab = CosmeticTab.HEAD;
    private Object cosmeticHover = HeldixMenuScreen.NO_HOVER;
    private Object cosmeticHoverShown = HeldixMenuScreen.NO_HOVER;
    private String cosmeticPending;
    private final Cosmetics.Dress cosmeticDress = new Cosmetics.Dress();
    /** Page number input. */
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
    /** The conversation partner whose chat is open, or null. */
    private UUID openChat;
    private String openChatName;
    /** The input field of the open chat. */
    private SearchField chatInput;
    private String chatText = "";
    /** Distance from the newest message in pixels. */
    private double chatFromBottom;
    private boolean reporting;
    private boolean confirmingBlock;
    private boolean chatToTop;
    private final List<PendingMessage> pendingMessages = new ArrayList<>();
    private int unreadAtOpen;
    private UUID chatOpenedFor;
    /** How many messages of the open chat were already seen — decides whether the button says "new". */
    private int seenMessages;
    /**
     * Umgebrochene Zeilen pro Nachricht und Breite, damit nicht jedes Bild neu
     * umgebrochen wird. Der Schlüssel ist id*4096 + Breite.
     */
    private final Map<Long, List<FormattedCharSequence>> bubbleLines = new HashMap<>();
    /** Reply target of the open chat input, or null. */
    private Messages.Message replyTo;
    private long confirmDeleteMessage;
    private long confirmDeleteMessageAt;
    /** Open profile, keyed by player UUID. */
    private UUID openProfile;
    private Social.Profile profile;
    private String profileError;
    private String profileConfirm;
    private long profileConfirmAt;
    private String nicknameDraft;
    private String noteDraft;
    private long draftChangedAt;
    /** Context menu over the player lists: friend/party actions on right click. */
    private final ContextMenu menu = new ContextMenu(null, null);
    private String confirmAddress;
    private long confirmAddressAt;
    /** Content area from the last layout(), for context and click positions. */
    private int bodyX;
    private int bodyW;
    private int bodyY;
    /** Höhe des Inhaltsbereichs; bestimmt, ob der Begrüßungs-Streifen knapp ausfällt. */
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

    // Keyboard navigation.
    private List<float[]> frameTargets = List.of();
    private List<KeyTarget> frameKeyTargets = List.of();
    private final List<float[]> collecting = new ArrayList<>();
    private final List<KeyTarget> collectingKeys = new ArrayList<>();
    private float[] keyFocus; // {x,y,w,h} focused rect in focus (scrolled) coordinates
    private boolean keyMode;
    /**
     * NaN until a mouse position has been recorded; friendName reads these because it gets no
     * cursor coordinates.
     */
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

    private ActionButton pageButton;

    /** Small upper-case section title with an optional hint beside it. */
    private final class Section implements Row {
        private final String title, hint;

        Section(String title, String hint) {
            this.title = title;
            this.hint = hint;
        }

        @Override
        public int height(int width) {
            return 18;
        }

        @Override
        public int gapAfter() {
            return 4;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            // Locale.ROOT keeps the uppercasing the same regardless of the user's locale.
            String head = title.toUpperCase(Locale.ROOT);
            Ui.text(g, head, x + 2, y + 8, 0xFF667186, Ui.Font.SMALL);
            if (hint != null) {
                // The hint starts 8 px after the uppercased title and is ellipsized to the width
                // left on the row.
                int hx = x + 2 + Ui.width(head, Ui.Font.SMALL) + 8;
                // The hint gets whatever width is left after the upper-case title and an 8 px gap.
                // The hint is cut to the space left after the heading, up to the row's right edge.
                Ui.text(g, Ui.ellipsize(hint, x + w - hx, Ui.Font.SMALL), hx, y + 8, 0xFF9BA6B8, Ui.Font.SMALL);
            }
        }
    }

    /** Visible structure of the rows. */
    public List<String> describeRows() {
        layout();
        List<String> result = new ArrayList<>();
        for (Row row : rows) {
            result.add(switch (row) {
                case Section section -> "Section:" + section.title;
                case AddonCard card -> "Addon:" + card.addon.id();
                case HeldixModCard card -> "Mod:" + card.mod.id();
                case Notice notice -> "Notice:" + notice.text;
                default -> row.getClass().getSimpleName();
            });
        }
        return result;
    }

    /** Describes the account rows across the groups. */
    public List<String> describeAccounts() {
        layout();
        List<String> result = new ArrayList<>();
        for (Row row : rows) {
            if (row instanceof Group group) {
                for (Row child : group.rows) {
                    if (child instanceof AccountRow account) result.add(account.describe());
                }
            }
        }
        return result;
    }

    /** Scrolls the named account row into the middle of the view. */
    public void scrollToAccount(String name) {
        layout();
        for (Row row : rows) {
            if (!(row instanceof Group group)) continue;
            // Children start below the group head. Each child's height is added as the loop moves
            // down.
            int cy = rowY(group) + group.head();
            for (Row child : group.rows) {
                int ch = group.childHeight(child, bodyW);
                if (child instanceof AccountRow account && account.account.name().equals(name)) {
                    // cy is a screen position, so adding scroll and subtracting bodyY turns it
                    // into a content offset. Subtracting half the spare height centers the row:
                    // with bodyH 200 and a 40 px row, the row lands 80 px below the top.
                    scroll = Math.clamp(cy + scroll - bodyY - (bodyH - ch) / 2.0, 0, maxScroll());
                    // Dropping the stored center makes accountButtonCenter return null until the
                    // row is drawn again at its new position.
                    settingCenters.remove("account:" + name);
                    return;
                }
                cy += ch;
            }
        }
    }

    /** Center of a named account's action button, once drawn. */
    public int[] accountButtonCenter(String name) {
        return settingCenters.get("account:" + name);
    }

    /** Center of an addon card's switch. */
    public int[] addonSwitchCenter(String id) {
        return settingCenters.get("addon:" + id);
    }

    /** Scrolls the addon card into view. */
    public void scrollToAddon(String id) {
        layout();
        for (Row row : rows) {
            if (row instanceof AddonCard card && id.equals(card.addon.id())) {
                // The card is placed 4 px below the top of the body.
                scroll = Math.clamp(rowY(row) + scroll - bodyY - 4, 0, maxScroll());
                settingCenters.remove("addon:" + id);
                return;
            }
        }
    }

    /** Scrolls to the top. */
    public void scrollToTop() {
        scroll = 0;
    }

    public void scrollToEnd() {
        layout();
        scroll = maxScroll();
    }

    /** Center of the addons tab in the top bar. */
    public int[] addonsTabCenter() {
        return tabCenter("ADDONS");
    }

    /** Center of a module card. */
    public int[] cardCenter(int index) {
        layout();
        ModuleGrid grid = first(ModuleGrid.class);
        // Cell coordinates are on screen, given as x, y, width, height. The returned offsets are
        // measured from the card's top-left corner.
        int[] cell = grid.cell(index, bodyX, rowY(grid), bodyW);
        return new int[]{cell[0] + cell[2] / 2, cell[1] + 33 + 4};
    }

    /** Center of a module card's settings icon. */
    public int[] settingsIconCenter(int index) {
        layout();
        ModuleGrid grid = first(ModuleGrid.class);
        int[] cell = grid.cell(index, bodyX, rowY(grid), bodyW);
        return new int[]{cell[0] + cell[2] - 16, cell[1] + 17};
    }

    /** Center of a shader chip. */
    public int[] shaderCenter(int index) {
        layout();
        Chips chips = first(Chips.class);
        int[] cell = chips.cell(index, bodyX, rowY(chips), bodyW);
        return new int[]{cell[0] + cell[2] / 2, cell[1] + 11};
    }

    /** Center of a cape cell; scrolls it into view first. */
    public int[] capeCenter(int index) {
        layout();
        CapeGrid grid = first(CapeGrid.class);
        int[] cell = grid.cell(index, bodyX, rowY(grid), bodyW);
        // Cells are 84 px tall here. Scrolling happens only if part of the cell lies outside the
        // body. The cell is then measured again, because its position depends on scroll.
        if (cell[1] < bodyY || cell[1] + 84 > bodyY + bodyH) {
            scroll = Math.clamp(scroll + cell[1] - bodyY - (bodyH - 84) / 2.0, 0, maxScroll());
            cell = grid.cell(index, bodyX, rowY(grid), bodyW);
        }
        return new int[]{cell[0] + cell[2] / 2, cell[1] + 42};
    }

    /** Center of a cosmetic cell; scrolls it into view first. */
    public int[] cosmeticCenter(int index) {
        layout();
        CosmeticGrid grid = first(CosmeticGrid.class);
        int[] cell = grid.cell(index, bodyX, rowY(grid), bodyW);
        // Only scroll while the cell is not fully inside the viewport.
        if (cell[1] < bodyY || cell[1] + 90 > bodyY + bodyH) {
            // Same as for capes, with a cell height of 90 px.
            scroll = Math.clamp(scroll + cell[1] - bodyY - (bodyH - 90) / 2.0, 0, maxScroll());
            cell = grid.cell(index, bodyX, rowY(grid), bodyW);
        }
        return new int[]{cell[0] + cell[2] / 2, cell[1] + 45};
    }

    public void showCosmeticTab(String slot) {
        for (CosmeticTab tab : CosmeticTab.values()) {
            // There is no break, so the last tab with this slot wins. A slot matching no tab keeps
            // the current tab but still resets the scroll. Passing null selects OPTIONS, whose
            // slot is null.
            if (Objects.equals(tab.slot, slot)) cosmeticTab = tab;
        }
        scroll = 0;
    }

    /** The current cosmetic tab slot, "options" for Optionen. */
    public String cosmeticTab() {
        // "options" is only what this returns. Passing it to showCosmeticTab matches no tab.
        return cosmeticTab.slot != null ? cosmeticTab.slot : "options";
    }

    /** Id of the item currently shown; "" for the cape display. */
    public String cosmeticHovered() {
        // Returns null while neither an item nor the cape display is shown.
        return cosmeticHoverShown instanceof CosmeticCatalog.Item item ? item.id()
                : cosmeticHoverShown == NO_CAPE ? "" : null;
    }

    public boolean cosmeticPending() {
        return cosmeticPending != null;
    }

    /** Center by setting label. */
    public int[] settingCenter(String label) {
        return settingCenters.get(label);
    }

    /** The open submenu, null on the menu pages. */
    public String openModuleId() {
        return openModule == null ? null : openModule.id();
    }

    /** Whether the given friend accepts a join right now. */
    public boolean canJoin(UUID friend) {
        Social.Friend found = friendOf(friend);
        return found != null && joinable(found);
    }

    public String currentTab() {
        return page.name();
    }

    private <T extends Row> T first(Class<T> type) {
        for (Row row : rows) {
            if (type.isInstance(row)) return type.cast(row);
        }
        // Callers rely on the page having such a row. Otherwise this throws.
        throw new IllegalStateException("Keine " + type.getSimpleName() + " auf der Seite " + page);
    }

    /** Adds the text fields of the open module's settings. */
    private void addTextFields() {
        // Only valid while a submenu is open.
        addTextFields(openModule.settings());
    }

    @Override
    protected void initContent() {
        AddonStore.refresh(false);
        // Widgets are new instances after every rebuild, so the old references are dropped.
        search = null;
        pageInput = null;
        pageButton = null;
        chatInput = null;
        textFields.clear();
        menu.close();
        layout();
        // An open chat or profile replaces the page widgets entirely and skips the per-page
        // loading below.
        if (openChat != null) {
            initChat();
            return;
        }
        if (openProfile != null) {
            initProfile();
            return;
        }
        if (page == Shell.Page.MESSAGES) Messages.loadConversations();
        if (page == Shell.Page.PRIVACY && Social.online()) {
            Messages.loadBlocked();
            Social.refreshMe();
            addTextFields(statusSettings());
        }
        if (page == Shell.Page.FRIENDS && Social.friends2()) Suggestions.load();
        // Party chat is only followed while the party page is in view.
        Party.setViewingChat(page == Shell.Page.PARTY);
        if (page == Shell.Page.PARTY && Social.friends2()) {
            Party.refresh();
        }
        if (page == Shell.Page.ACCOUNTS) {
            AccountSwitcher.clearStatus();
            if (AccountSwitcher.available()) AccountSwitcher.refresh();
        }
        if (openModule != null) {
            String back = "Zurück";
            int w = ActionButton.widthFor(back, "back");
            addRenderableWidget(new ActionButton(headerRight() - w, headerButtonY(), w, 20, back,
                    false, this::closeSubmenu).withIcon("back"));
            addTextFields();
        } else if (page == Shell.Page.MODULES) {
            String hud = "HUD-Editor";
            int hw = ActionButton.widthFor(hud, "hud");
            // The HUD editor button only on wide enough content.
            boolean roomy = contentW >= 300;
            if (roomy) {
                addRenderableWidget(new ActionButton(headerRight() - hw, headerButtonY(), hw, 20, hud,
                        true, () -> minecraft.gui.setScreen(new HudEditorScreen(this))).withIcon("hud"));
            }
            // The search field is at most 150 px wide and at most a third of the content. With
            // contentW 300 it is 100.
            int w = Math.min(150, contentW / 3);
            // Without the HUD button, the search field moves to the right edge.
            int right = roomy ? headerRight() - hw - 6 : headerRight();
            search = new SearchField(right - w, headerButtonY(), w, 20, "Module suchen");
            search.setValue(searchText);
            search.setResponder(text -> {
                searchText = text;
                scroll = 0;
            });
            addRenderableWidget(search);
        } else if (wantsPageInput()) {
            if (page == Shell.Page.WAYPOINTS) {
                addPageInput("Hier setzen", "plus", "Name (optional)", "pin", this::addWaypointHere);
            } else if (page == Shell.Page.PARTY) {
                addPageInput("Senden", "send", "Nachricht an die Party", "chat", this::sendPartyChat);
                pageInput.withMaxLength(500);
            } else {
                addPageInput("Anfrage senden", "user-plus", "Spielername", "user", this::sendFriendRequest);
            }
        }
    }

    /** Adds text fields for the text settings that don't have one yet. */
    private void addTextFields(List<Setting> settings) {
        for (Setting setting : settings) {
            if (!(setting instanceof Setting.Text text)) continue;
            // Fields are keyed by label. A label that already has a field is skipped, so repeated
            // calls add no duplicates, and two settings with the same label share one field.
            if (textFields.containsKey(text.label())) continue;
            SearchField field = new SearchField(0, 0, 120, 20, "Text eingeben")
                    .withIcon("edit").withMaxLength(text.maxLength()).keepOnEscape();
            // The field is filled from the setting's current value. Edits are written straight
            // back through the responder.
            field.setValue(text.get().get());
            field.setResponder(value -> text.set().accept(value));
            field.setOnEnter(() -> {
                field.setFocused(false);
                // Screen focus is released only if this field holds it, leaving another focused
                // widget alone.
                if (getFocused() == field) setFocused(null);
            });
            // Hidden until layout() places it.
            field.visible = false;
            addRenderableWidget(field);
            textFields.put(text.label(), field);
        }
    }

    /** Builds the widgets of the profile page. */
    private void initProfile() {
        int bw = ActionButton.widthFor("Zurück", "back");
        addRenderableWidget(new ActionButton(headerRight() - bw, headerButtonY(), bw, 20, "Zurück",
                false, this::closeProfile).withIcon("back"));
        Social.Friend friend = friendOf(openProfile);
        if (friend != null) {
            // Drafts are filled only while null, so a rebuild keeps unsaved edits.
            if (nicknameDraft == null) nicknameDraft = friend.nickname() == null ? "" : friend.nickname();
            if (noteDraft == null) noteDraft = friend.note() == null ? "" : friend.note();
        }
        addTextFields(profileSettings());
        // Loads only when nothing is loaded yet or the loaded profile belongs to another friend.
        if (profile == null || !profile.friend().uuid().equals(openProfile)) loadProfile();
    }

    private void loadProfile() {
        UUID id = openProfile;
        profileError = null;
        Social.profile(id).whenComplete((result, error) -> minecraft.execute(() -> {
            // The answer arrives off the render thread and is applied through minecraft.execute.
            // If another profile was opened meanwhile, the stale result is dropped.
            if (!id.equals(openProfile)) return;
            if (error != null) profileError = errorText(error);
            else profile = result;
        }));
    }

    /** Opens the profile page, in place on the friends page. */
    private void openProfile(UUID friend) {
        // Outside the friends page, or while a chat is open, the profile opens as a separate
        // screen instead of in place.
        if (page != Shell.Page.FRIENDS || openChat != null) {
            minecraft.gui.setScreen(profile(parent, friend));
            return;
        }
        // Saves the drafts of the previously open profile before they are cleared for the new one.
        saveProfileDrafts();
        openProfile = friend;
        profile = null;
        profileConfirm = null;
        nicknameDraft = null;
        noteDraft = null;
        scroll = 0;
        rebuildWidgets();
    }

    private void closeProfile() {
        saveProfileDrafts();
        openProfile = null;
        profile = null;
        nicknameDraft = null;
        noteDraft = null;
        scroll = 0;
        rebuildWidgets();
    }

    /** Saves changed drafts. */
    private void saveProfileDrafts() {
        // A draftChangedAt of 0 means no edit since the last save.
        if (openProfile == null || draftChangedAt == 0) {
            return;
        }
        // Reset before the friend lookup and the sends, so a vanished friend discards the drafts
        // and a failed save is reported once rather than retried.
        draftChangedAt = 0;
        Social.Friend friend = friendOf(openProfile);
        if (friend == null) {
            return;
        }
        // Drafts are stripped and compared against the friend's current values, with null counted
        // as "". Only fields that really differ are sent.
        String nickname = nicknameDraft == null ? "" : nicknameDraft.strip();
        String note = noteDraft == null ? "" : noteDraft.strip();
        if (!nickname.equals(friend.nickname() == null ? "" : friend.nickname())) {
            Social.setNickname(friend.uuid(), nickname).exceptionally(e -> {
                minecraft.execute(() -> pageMessage(errorText(e), false));
                return null;
            });
        }
        if (!note.equals(friend.note() == null ? "" : friend.note())) {
            Social.setNote(friend.uuid(), note).exceptionally(e -> {
                minecraft.execute(() -> pageMessage(errorText(e), false));
                return null;
            });
        }
    }

    private List<Setting> profileSettings() {
        return List.of(
                new Setting.Text("Spitzname", "Steht in deinen Listen statt des Namens – nur du siehst ihn", 24,
                        () -> nicknameDraft == null ? "" : nicknameDraft,
                        value -> { nicknameDraft = value; draftChangedAt = System.currentTimeMillis(); }),
                new Setting.Text("Notiz", "Nur für dich, z. B. woher ihr euch kennt", 200,
                        () -> noteDraft == null ? "" : noteDraft,
                        value -> { noteDraft = value; draftChangedAt = System.currentTimeMillis(); }));
    }

    /** Status text setting for the privacy page. */
    private List<Setting> statusSettings() {
        return List.of(new Setting.Text("Statustext",
                "Sehen deine Freunde neben deinem Namen (höchstens 40 Zeichen, leer = keiner)", 40,
                () -> Social.me().statusText() == null ? "" : Social.me().statusText(),
                value -> Social.setStatusText(value, message -> pageMessage(message, false))));
    }

    /** Sends the page input to the party chat; restores it when sending fails. */
    private void sendPartyChat() {
        String text = pageInputText.strip();
        // Blank text, or text sent with no active party, is ignored without a click sound.
        if (text.isEmpty() || !Party.active()) return;
        click();
        // The input is cleared at once. If sending fails, the text is put back and the error is
        // shown.
        pageInputText = "";
        if (pageInput != null) pageInput.setValue("");
        Party.sendChat(text).exceptionally(e -> {
            minecraft.execute(() -> {
                pageMessage(errorText(e), false);
                pageInputText = text;
                if (pageInput != null) pageInput.setValue(text);
            });
            return null;
        });
    }

    private void initChat() {
        // Counters reset only when a different chat opens. Rebuilds of the same chat, such as a
        // resize, keep the unread marker where it was.
        if (!openChat.equals(chatOpenedFor)) {
            chatOpenedFor = openChat;
            unreadAtOpen = Messages.unread(openChat);
            seenMessages = 0;
        }
        // Marks the conversation as viewed before loading history.
        Messages.setViewing(openChat);
        Messages.loadHistory(openChat, false);
        // When split, the conversation list is shown next to the chat and has to be up to date too.
        if (chatSplit()) Messages.loadConversations();
        int right = headerRight();
        String back = "Zurück";
        int bw = ActionButton.widthFor(back, "back");
        addRenderableWidget(new ActionButton(right - bw, headerButtonY(), bw, 20, back,
                false, this::closeChat).withIcon("back"));
        right -= bw + 6;
        Social.Friend friend = friendOf(openChat);
        // The join button only on wide enough content.
        if (friend != null && joinable(friend) && contentW >= 360) {
            String join = "Beitreten";
            int jw = ActionButton.widthFor(join, "play");
            addRenderableWidget(new ActionButton(right - jw, headerButtonY(), jw, 20, join, true, () -> {
                // The first click while a world is loaded only arms the join and shows a warning;
                // a second click on the same friend within 4000 ms joins. A click 5 s after the
                // first arms it again. With no world loaded, the first click joins at once.
                if (minecraft.level != null && (!friend.uuid().equals(confirmJoin)
                        || System.currentTimeMillis() - confirmJoinAt >= 4000)) {
                    // Remembers who was armed and when, for the 4-second window.
                    confirmJoin = friend.uuid();
                    confirmJoinAt = System.currentTimeMillis();
                    pageMessage("Nochmal „Beitreten“ klicken: Du verlässt deine Welt und gehst auf "
                            + friend.server() + ".", true);
                    return;
                }
                joinFriend(friend);
            }).withIcon("play").withTooltip("Auf " + friend.server() + " mitspielen"));
            right -= jw + 6;
        }
        // Block and report open a confirmation above the chat and scroll it to the top.
        addRenderableWidget(ActionButton.icon(right - 20, headerButtonY(), 20, "ban",
                        openChatName + " blockieren", () -> { confirmingBlock = true; reporting = false; chatToTop = true; }));
        right -= 24;
        addRenderableWidget(ActionButton.icon(right - 20, headerButtonY(), 20, "flag",
                        openChatName + " melden", () -> { reporting = true; confirmingBlock = false; chatToTop = true; }));
        // The input row sits at the bottom edge of the chat column.
        String send = "Senden";
        int sw = ActionButton.widthFor(send, "send");
        // Bottom edge of the content area.
        int y = contentY + contentH - 20;
        int cx = chatX();
        int cw = chatW();
        addRenderableWidget(new ActionButton(cx + cw - sw, y, sw, 20, send, true, this::sendChat).withIcon("send"));
        // Share button for the current server or world.
        int share = 0;
        if (Social.friends2()) {
            share = 24;
            addRenderableWidget(ActionButton.icon(cx + cw - sw - 24, y, 20, "server",
                    "Server/Welt teilen", this::shareLocation));
        }
        // The input takes the width left after Send and the optional share button. With cw 300,
        // Send 70 and share 24, it is 300 − 70 − 6 − 24 = 200.
        chatInput = new SearchField(cx, y, cw - sw - 6 - share, 20,
                "Nachricht an " + openChatName).withIcon("chat").withMaxLength(500);
        chatInput.setValue(chatText);
        chatInput.setResponder(text -> {
            // A typing notice goes out only for non-blank text that actually changed, not when the
            // field is refilled with the same value.
            if (!text.isBlank() && !text.equals(chatText)) Messages.typed(openChat);
            chatText = text;
        });
        chatInput.setOnEnter(this::sendChat);
        addRenderableWidget(chatInput);
        // Both the screen and the field are focused, so typing goes straight into the chat.
        setFocused(chatInput);
        chatInput.setFocused(true);
    }

    private void sendChat() {
        String text = chatText.strip();
        if (text.isEmpty() || openChat == null) return;
        chatText = "";
        if (chatInput != null) chatInput.setValue("");
        click();
        sendText(text);
    }

    /** Sends as an answer when one is pending. */
    private void sendText(String text) {
        sendText(text, replyTo != null ? replyTo.id() : 0, null);
        // The reply target applies to one message only.
        replyTo = null;
    }

    /** Sends a text or a card, shown as pending until the server answers. */
    private void sendText(String text, long reply, Messages.Card card) {
        // The pending entry is added before sending, so the message shows immediately. It is
        // removed on success and kept with its error on failure.
        PendingMessage pending = new PendingMessage(openChat, text, reply, card);
        pendingMessages.add(pending);
        // Zero jumps to the newest message, and clearing the unread count drops the unread marker.
        chatFromBottom = 0;
        unreadAtOpen = 0;
        Messages.send(openChat, text, reply, card).whenComplete((ok, error) -> minecraft.execute(() -> {
            if (error == null) {
                pendingMessages.remove(pending);
                return;
            }
            // A failed message stays in the chat, marked with its error.
            pending.failed = true;
            pending.error = errorText(error);
        }));
    }

    private void openChat(UUID uuid, String name) {
        if (page != Shell.Page.MESSAGES) {
            // Outside the messages page, a new screen opens with this chat instead.
            minecraft.gui.setScreen(new HeldixMenuScreen(parent, uuid, name));
            return;
        }
        openChat = uuid;
        openChatName = name;
        chatText = "";
        chatFromBottom = 0;
        reporting = false;
        confirmingBlock = false;
        // Clearing this makes initChat reset the unread counters even when the same conversation
        // is reopened.
        chatOpenedFor = null;
        replyTo = null;
        rebuildWidgets();
    }

    private void closeChat() {
        // Stops marking the conversation as viewed before the chat state is cleared.
        Messages.setViewing(null);
        openChat = null;
        chatOpenedFor = null;
        replyTo = null;
        reporting = false;
        confirmingBlock = false;
        scroll = 0;
        rebuildWidgets();
    }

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
				var state = Social.state();
				// Social pages drop the page tabs when the service is disabled or the account is
				// offline, leaving the strip empty.
				if (state != Social.State.DISABLED && state != Social.State.OFFLINE_ACCOUNT) {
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

    /** A row drawn edge to edge inside a group, keeping its own padding; told when it is added to a group. */
    private interface Groupable { void grouped(); }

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
			Social.Friend friend = friendOf(openChat);
			int room = 6; // gap after the back button
			// The join button only counts when the friend is joinable and the content is at least
			// 360 px wide.
			if (friend != null && joinable(friend) && contentW >= 360) {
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
			Social.Friend friend = friendOf(openChat);
			// openChatName keeps the header titled after the friend drops off the list.
			return Component.literal(friend != null ? friend.shownName() : openChatName);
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
		Social.Friend friend = friendOf(who);
		FriendWidget.face(g, who, friend != null ? friend.name() : openChatName, x, y, size, fade);
		if (friend != null && friend.online()) {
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

    /** Free text, left-aligned and wrapped. */
    private final class Text implements Row {
        private final String text;
        private final int color;

        Text(String text, int color) {
            this.text = text;
            this.color = color;
        }

        @Override
        public int height(int width) {
            // Height must wrap at the same width as draw (w - 4), or rows overlap. Three wrapped
            // lines give 3 × 11 + 2 = 35 px.
            // Must match draw: text wraps at width minus 4 (2 px padding each side), lines step 11
            // px, and the top offset is 2 px. For example, 3 lines give 3 × 11 + 2 = 35 px.
            // Must wrap at the same width as draw (w - 4), or the row height and the drawn lines
            // disagree.
            return Ui.wrap(text, width - 4, Ui.Font.BODY).size() * 11 + 2;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int lineY = y + 2;
            for (FormattedCharSequence line : Ui.wrap(text, w - 4, Ui.Font.BODY)) {
                g.text(font, line, x + 2, lineY, color, false);
                lineY += 11;
            }
        }
    }

	@Override
	protected String subtitle() {
		// Priority here is module, then chat, then profile. buildRows checks chat, then profile,
		// then module.
		if (openModule != null) {
			return openModule.source() != null ? "Addon: " + openModule.source() : "Einstellungen des Moduls";
		}
		if (openChat != null) {
			Social.Friend friend = friendOf(openChat);
			if (friend == null) {
				return "Nicht mehr in deiner Freundesliste";
			}
			// A typing indicator replaces the friend's activity while one is reported.
			return Messages.typing(openChat) ? "schreibt \u2026" : friend.activity();
		}
		if (openProfile != null) {
			Social.Friend friend = friendOf(openProfile);
			// With a nickname set, the real name is put in front so the profile still shows who it
			// is.
			return friend == null ? "Nicht mehr in deiner Freundesliste"
				: friend.nickname() != null ? friend.name() + " \u00b7 " + friend.activity() : friend.activity();
		}
		return switch (page) {
			case MODULES -> {
				long on = ModuleManager.all().stream().filter(dev.priderix.module.Module::isEnabled).count();
				yield on + " von " + ModuleManager.all().size() + " Modulen aktiv";
			}
			case CAPE -> "Dein Cape in der Third-Person-Ansicht (F5)";
			case COSMETICS -> Cosmetics.serviceProblem() == null
				? "H\u00fcte, Fl\u00fcgel, Partikel und Begleiter \u2013 f\u00fcr alle PrideRix-Spieler"
				: Social.state() == Social.State.OFFLINE_ACCOUNT ? "Nur mit Microsoft-Konto"
				: "Braucht den Heldix-Dienst";
			case WAYPOINTS -> minecraft.level == null ? "In einer Welt oder auf einem Server" : Waypoints.worldName(minecraft);
			case FRIENDS, PARTY, MESSAGES, REQUESTS, PRIVACY -> switch (Social.state()) {
				case ONLINE -> {
					// Within the ONLINE state, each social page has its own subtitle. FRIENDS
					// falls through to the online count at the end.
					if (page == Shell.Page.PARTY) {
						Party.State party = Party.party();
						if (party == null) {
							yield Party.invites().isEmpty() ? "Spielt zusammen mit bis zu 8 Freunden"
								: Party.invites().size() == 1 ? "1 Einladung"
								: Party.invites().size() + " Einladungen";
						}
						Party.Member leader = party.leaderMember();
						// A party whose leader is not among the members shows "?" instead of a
						// name.
						yield party.members().size() + " von " + party.max() + " \u00b7 Leiter: "
							+ (leader != null ? leader.name() : "?");
					}
					if (page == Shell.Page.MESSAGES) {
						int unread = Messages.unreadTotal();
						yield unread == 0 ? "Mit deinen Freunden schreiben"
							: unread == 1 ? "1 ungelesene Nachricht" : unread + " ungelesene Nachrichten";
					}
					if (page == Shell.Page.REQUESTS) {
						int open = Social.incoming().size() + Social.outgoing().size();
						yield open == 0 ? "Keine offenen Anfragen"
							: open == 1 ? "1 offene Anfrage" : open + " offene Anfragen";
					}
					if (page == Shell.Page.PRIVACY) {
						yield "Was andere PrideRix-Spieler von dir sehen";
					}
					long online = Social.friends().stream().filter(Social.Friend::online).count();
					yield Social.friends().isEmpty() ? "Mit dem Heldix-Dienst verbunden"
						: online + " von " + Social.friends().size() + " Freunden online";
				}
				case CONNECTING -> "Verbinde \u2026";
				case ERROR -> "Keine Verbindung zum Heldix-Dienst";
				case OFFLINE_ACCOUNT -> "Nur mit Microsoft-Konto";
				case OFF -> "Heldix-Dienst ausgeschaltet";
				case DISABLED -> "Heldix-Dienst nicht eingerichtet";
			};
			case OVERVIEW -> null;
			case SHADER -> "Farbstile und Shader-Engine";
			case PERFORMANCE -> "Mehr FPS, weniger Last";
			case SETTINGS -> "Design, HUD und Tasten";
			case ADDONS -> installedSummary();
			case STORE -> switch (AddonStore.status()) {
				case READY -> AddonStore.entries().size() == 1 ? "1 Addon im Store"
					: AddonStore.entries().size() + " Addons im Store";
				case ERROR -> "Store nicht erreichbar";
				// Any store status other than READY or ERROR counts as still loading, provided the
				// store is available at all.
				default -> AddonStore.available() ? "Lade \u2026" : "Braucht den Heldix-Dienst";
			};
			case INFO -> "Versionen und geladene Mods";
			// The current user name is shown only when account switching is available. Otherwise
			// the text says whether the launcher link exists.
			case ACCOUNTS -> AccountSwitcher.available() ? "Du spielst als " + minecraft.getUser().getName()
				: LauncherLink.ready() ? "Im Launcher ausgeschaltet" : "Nur mit dem PrideRix-Launcher";
			default -> null;
		};
	}

	/** Stellt die Zeilen der aktuellen Ansicht zusammen: offener Chat, Profil, Modul oder Seite. */
	private List<Row> buildRows() {
		List<Row> list = new ArrayList<>();
		if (openChat != null) {
			buildChatRows(list);
			return list;
		}
		if (openProfile != null) {
			buildProfileRows(list);
			return list;
		}
		if (openModule != null) {
			list.add(new ModuleHeader(openModule));
			List<Setting> settings = openModule.settings();
			if (!settings.isEmpty()) {
				list.add(new Section("Einstellungen", null));
				list.add(new Group(settings.stream().map(setting -> new SettingRow(setting)).toList()));
			}
			List<Setting> keys = openModule.keys();
			if (!keys.isEmpty()) {
				list.add(new Section("Tasten", "Klick, dann die neue Taste dr\u00fccken"));
				list.add(new Group(keys.stream().map(setting -> new SettingRow(setting)).toList()));
			}
			// Pins the current module in a local for the toggle lambdas. Reading the field later
			// would act on whatever module is open at that time.
			dev.priderix.module.Module module = openModule;
			list.add(new Section("Schnellzugriff", null));
			list.add(new Group(List.of(new SettingRow(new Setting.Toggle("In den Schnellschaltern",
				"Auf der \u00dcbersicht und im Pausemen\u00fc direkt umschalten",
				() -> QuickModules.contains(module), on -> QuickModules.set(module, on))))));
			return list;
		}
		switch (page) {
			case MODULES -> buildModuleRows(list);
			case CAPE -> buildCapeRows(list);
			case COSMETICS -> buildCosmeticRows(list);
			case WAYPOINTS -> buildWaypointRows(list);
			case FRIENDS -> buildFriendRows(list);
			case PARTY -> buildPartyRows(list);
			case MESSAGES -> buildMessageRows(list);
			case REQUESTS -> buildRequestRows(list);
			case PRIVACY -> buildPrivacyRows(list);
			case OVERVIEW -> buildOverviewRows(list);
			case SHADER -> buildShaderRows(list);
			case PERFORMANCE -> buildPerformanceRows(list);
			case SETTINGS -> buildSettingsRows(list);
			case ADDONS -> buildAddonRows(list);
			case STORE -> buildStoreRows(list);
			case INFO -> buildInfoRows(list);
			case ACCOUNTS -> buildAccountRows(list);
			default -> {
			}
		}
		return list;
	}

	private void buildModuleRows(List<Row> list) {
		// The current filter may not be offered by filters(). In that case fall back to ALL so the
		// grid is never filtered by a hidden tab.
		if (!filters().contains(filter)) {
			filter = Filter.ALL;
		}
		List<dev.priderix.module.Module> modules = new ArrayList<>();
		// Trimmed and lowercased with Locale.ROOT, so matching does not depend on the system
		// locale. An empty query lets every module through the text test.
		String query = searchText.trim().toLowerCase(Locale.ROOT);
		for (dev.priderix.module.Module module : ModuleManager.all()) {
			// && binds tighter than ||. A module is skipped when the filter rejects it, or when a
			// query is set and neither its name nor its description contains it.
			if (!filter.matches(module) || !query.isEmpty() && !module.name().toLowerCase(Locale.ROOT).contains(query)
				&& !module.description().toLowerCase(Locale.ROOT).contains(query)) {
				continue;
			}
			modules.add(module);
		}
		if (modules.isEmpty()) {
			// The empty state depends on whether a search was typed. The message quotes the
			// trimmed input in its original casing.
			list.add(query.isEmpty()
				? new EmptyState("modules", "Keine Module", "In diesem Bereich gibt es noch keine Module.")
				: new EmptyState("search", "Nichts gefunden",
				"Kein Modul passt zu \u201e" + searchText.trim() + "\u201c."));
		} else {
			list.add(new ModuleGrid(modules));
		}
	}

	private void buildCapeRows(List<Row> list) {
		HeldixConfig.Data config = HeldixConfig.get();
		// The options tab has no preview figure. The other two tabs start with the showcase.
		if (capeTab != CapeTab.OPTIONS) {
			list.add(new CapeShowcase());
		}
		switch (capeTab) {
			case HELDIX -> {
				List<Object> builtin = new ArrayList<>();
				builtin.add(NO_CAPE);
				builtin.addAll(Capes.builtin());
				// Nur Fehlermeldungen, höchstens 8 Sekunden lang
				if (capeMessage != null && !capeMessageOk && System.currentTimeMillis() - capeMessageAt < 8000L) {
					list.add(new Notice("warning", capeMessage, 0xFFFBBF24));
				}
				list.add(new Section("Heldix-Capes", Capes.builtin().size() + " Motive"));
				list.add(new CapeGrid(builtin));
				List<Capes.Cape> catalog = Capes.catalog();
				if (!catalog.isEmpty()) {
					list.add(new Section("Aus dem Katalog",
						catalog.size() + (catalog.size() == 1 ? " Cape" : " Capes")));
					list.add(new CapeGrid(new ArrayList<>(catalog)));
				}
			}
			case CUSTOM -> {
				List<Capes.Cape> custom = Capes.custom();
				// Unlike the Heldix tab, this tab also shows success messages, with a check icon
				// and green colour.
				if (capeMessage != null && System.currentTimeMillis() - capeMessageAt < 8000L) {
					list.add(new Notice(capeMessageOk ? "check" : "warning", capeMessage,
						capeMessageOk ? 0xFF34D399 : 0xFFFBBF24));
				}
				if (custom.isEmpty()) {
					list.add(new EmptyState("image", "Noch keine eigenen Capes",
						"Zieh ein PNG-Bild ins Fenster oder leg es in den Ordner heldix-capes."));
				} else {
					list.add(new Section("Eigene Capes", custom.size() + (custom.size() == 1 ? " Bild" : " Bilder")));
					list.add(new CapeGrid(new ArrayList<>(custom)));
				}
				list.add(new Section("Bilder", null));
				list.add(new Group(List.of(new SettingRow(new Setting.Action("Ordner heldix-capes",
					"Im Spielordner dieser Instanz", "\u00d6ffnen", () -> {
					try {
						// If creating the folder fails, the failure is only logged. openPath is
						// still called with the same path.
						Files.createDirectories(Capes.directory());
					} catch (Exception e) {
						PrideRix.LOGGER.warn("Cape-Ordner nicht anlegbar", e);
					}
					Blaze3D.openPath(Capes.directory());
				})), new SettingRow(new Setting.Action("Neu einlesen",
					"Nach dem Hinzuf\u00fcgen oder L\u00f6schen von Bildern", "Aktualisieren", () -> {
					Capes.reloadCustom();
					int count = Capes.custom().size();
					// The message shows once per click. capeMessageOk is true only when at least
					// one image was found, and capeMessageAt starts the 8-second window.
					capeMessage = count == 0 ? "Keine Bilder im Ordner gefunden"
						: count + (count == 1 ? " eigenes Cape gefunden" : " eigene Capes gefunden");
					capeMessageOk = count > 0;
					capeMessageAt = System.currentTimeMillis();
				})))));
				list.add(new Text("Cape-Vorlagen (64 \u00d7 32 oder gr\u00f6\u00dfer im selben Format) werden direkt \u00fcbernommen, andere Bilder kommen auf die R\u00fcckseite. Eigene Bilder siehst nur du.",
					0xFF667186));
			}
			case OPTIONS -> {
				list.add(new Section("Darstellung", "f\u00fcr alle Capes"));
				list.add(new Group(List.of(new SettingRow(configToggle("Wehender Stoff",
						"Das Cape weht und wirft Wellen wie Stoff, statt als starre Platte zu schwingen",
						() -> config.capeCloth, v -> config.capeCloth = v)),
					new SettingRow(configToggle("Animation",
						"Die Heldix-Capes bewegen sich (Flammen, Sterne, Polarlicht \u2026)",
						() -> config.capeAnimation, v -> config.capeAnimation = v)),
					new SettingRow(configToggle("Leuchtende Details",
						"Funken, Sterne und Neon leuchten auch im Dunkeln", () -> config.capeGlow,
						v -> config.capeGlow = v)),
					new SettingRow(configToggle("Elytra im Cape-Design",
						"Die Fl\u00fcgel zeigen dasselbe Motiv wie das Cape", () -> config.capeElytra,
						v -> config.capeElytra = v)))));
				// Other players can see the cape only when the service is not DISABLED, OFF or
				// OFFLINE_ACCOUNT. In those states the cape is only visible to the player.
				String who = Social.state() != Social.State.DISABLED
					&& Social.state() != Social.State.OFFLINE_ACCOUNT && Social.state() != Social.State.OFF
					? "Andere PrideRix-Spieler sehen dein Heldix-Cape (einstellbar unter Freunde \u2192 Privatsph\u00e4re); eigene Bilder siehst nur du. "
					: "Das Cape siehst nur du, z. B. in der Third-Person-Ansicht (F5) und im Inventar. ";
				list.add(new Notice("info",
					who + "Unter Optionen \u2192 Skin-Anpassung muss \u201eUmhang\u201c eingeschaltet sein.",
					0xFF93C5FD));
			}
			default -> {
			}
		}
	}

	private void buildCosmeticRows(List<Row> list) {
		HeldixConfig.Data config = HeldixConfig.get();
		// OPTIONS is the only tab with a null slot. Returning here keeps the null slot away from
		// the showcase, the catalog and slotName.
		if (cosmeticTab == CosmeticTab.OPTIONS) {
			list.add(new Section("Anzeige", "f\u00fcr alle Cosmetics"));
			list.add(new Group(List.of(new SettingRow(configToggle("Cosmetics anderer zeigen",
					"H\u00fcte, Fl\u00fcgel, Begleiter und Partikel anderer PrideRix-Spieler",
					() -> config.cosmeticsOthers, v -> config.cosmeticsOthers = v)),
				new SettingRow(configToggle("Auren anderer zeigen",
					"Auren anderer Spieler; deine eigenen siehst du immer", () -> config.cosmeticParticlesOthers,
					v -> config.cosmeticParticlesOthers = v)),
				new SettingRow(configToggle("Hut \u00fcber Helm zeigen",
					"Mit Helm sitzt dein Hut dar\u00fcber; aus: mit Helm wird er ausgeblendet",
					() -> config.cosmeticHatOverHelmet, v -> config.cosmeticHatOverHelmet = v)))));
			list.add(new Notice("info",
				"Andere PrideRix-Spieler sehen deine Cosmetics, solange unter Freunde \u2192 Privatsph\u00e4re \u201eF\u00fcr andere erkennbar\u201c an ist. Du selbst siehst sie in der Third-Person-Ansicht (F5) und im Inventar; mit F1 sind sie ausgeblendet.",
				0xFF93C5FD));
			return;
		}
		String slot = cosmeticTab.slot;
		list.add(new CosmeticShowcase(slot));
		addPageMessage(list);
		String problem = Cosmetics.serviceProblem();
		if (problem != null) {
			Notice notice = new Notice("warning", problem, 0xFFFBBF24);
			// An "Einschalten" button is offered only when the service is switched off. Other
			// problems show the text alone.
			if (Social.state() == Social.State.OFF) {
				notice.action("Einschalten", () -> Social.setEnabled(true));
			}
			list.add(notice);
		}
		List<CosmeticCatalog.Item> items = CosmeticCatalog.items(slot);
		switch (CosmeticCatalog.status()) {
			case LOADING -> {
				// Items already loaded are still shown while the catalog reloads. The loading
				// notice appears only when none are available.
				if (items.isEmpty()) {
					list.add(new Notice("refresh", "Lade den Cosmetics-Katalog \u2026", 0xFF93C5FD));
				}
			}
			case ERROR -> list.add(new Notice("warning",
				CosmeticCatalog.error() != null ? CosmeticCatalog.error()
					: "Der Cosmetics-Katalog ist gerade nicht erreichbar.", 0xFFF87171)
				.action("Erneut versuchen", () -> CosmeticCatalog.refresh(true)));
			default -> {
			}
		}
		// The "nothing in catalog" state is shown only once loading succeeded. While loading or
		// after an error the method returns without a grid.
		if (items.isEmpty()) {
			if (CosmeticCatalog.status() == CosmeticCatalog.Status.READY) {
				list.add(new EmptyState("sparkles", "Noch nichts im Katalog",
					"F\u00fcr \u201e" + Cosmetics.slotName(slot)
						+ "\u201c hat das PrideRix-Team noch keine Cosmetics ver\u00f6ffentlicht."));
			}
			return;
		}
		list.add(new Section(Cosmetics.slotName(slot), items.size() + (items.size() == 1 ? " Cosmetic" : " Cosmetics")));
		List<Object> entries = new ArrayList<>();
		entries.add(NO_CAPE);
		entries.addAll(items);
		list.add(new CosmeticGrid(slot, entries));
		list.add(new Text("Fahr mit der Maus \u00fcber eine Kachel, um sie an deiner Figur zu sehen; ein Klick legt sie an. Deine Auswahl gilt auch im Launcher und auf der Webseite.",
			0xFF667186));
	}

	/** Hinweis für Cosmetics, die erst über Einladungen freigeschaltet werden. */
	private static String unlockText(String name) {
		return "\u201e" + name
			+ "\u201c ist eine Belohnung f\u00fcr Einladungen: Lade Freunde zu PrideRix ein (Freunde \u2192 Freunde einladen), dann schaltest du es frei.";
	}

	private void chooseCosmetic(String slot, CosmeticCatalog.Item item) {
		// A null item means taking off whatever is worn in this slot. It is sent to the service as
		// a null id.
		String id = item == null ? null : item.id();
		// Nothing happens if the choice is already worn. Nothing happens while any earlier choice
		// is still in flight, so only one request runs at a time.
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
		// Set before the request starts, so further clicks are ignored until the callback clears
		// it.
		cosmeticPending = slot + ":" + (id == null ? "" : id);
		// The future may complete on another thread. minecraft.execute moves the state change and
		// the message onto the client thread.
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
		Group quickCard = new Group("star", "Schnellschalter",
				quick.isEmpty() ? null : quickOn + " von " + quick.size() + " an",
				List.of(quick.isEmpty()
						? new Text("Noch keine gewählt: im Untermenü eines Moduls „In den Schnellschaltern“ einschalten.",
								Ui.MUTED)
						: new QuickToggles(quick))).link("Module", () -> go(Shell.Page.MODULES));
		list.add(new Columns(quickCard, noticesCard()));

		// Friends beside the waypoints; without a world, beside the keys.
		List<dev.priderix.social.Social.Friend> friends = Social.online() ? sortedFriends() : List.of();
		long online = friends.stream().filter(Social.Friend::online).count();
		List<Row> friendRows = new ArrayList<>();
		String hint = FriendWidget.serviceHint();
		if (hint != null) {
			friendRows.add(new Text(hint, Ui.MUTED));
		} else if (friends.isEmpty()) {
			friendRows.add(new Text("Noch keine Freunde. Unter „Alle“ schickst du eine Anfrage.",
					Ui.MUTED));
		} else {
			// The overview shows at most 4 friends, online ones first. Math.min keeps subList in
			// range when there are fewer.
			for (var friend : friends.subList(0, Math.min(4, friends.size()))) {
				friendRows.add(new OverviewFriend(friend));
			}
		}
		Group friendCard = new Group("friends", "Freunde",
				friends.isEmpty() ? null : online + " von " + friends.size() + " online", friendRows)
						.link("Alle", () -> go(Shell.Page.FRIENDS));

		Row second;
		// With a world loaded the waypoint card takes this column and the keys card moves below.
		// Without one the keys card sits here and is not added again further down.
		if (minecraft.level != null) {
			List<Waypoints.Waypoint> waypoints = Waypoints.current(minecraft);
			List<Row> rows = new ArrayList<>();
			// At most 3 waypoints are listed. The "Hier setzen" action row always follows them.
			for (var waypoint : waypoints.subList(0, Math.min(3, waypoints.size()))) {
				rows.add(new WaypointRow(waypoint));
			}
			rows.add(new SettingRow(new Setting.Action("Hier setzen", "An deiner Position", "Setzen", () -> {
				var waypoint = Waypoints.add(minecraft, "");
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
		if (!news.isEmpty()) {
			list.add(new Group("news", "Neuigkeiten", "vom PrideRix-Team",
					news.stream().map(NewsRow::new).toList()).link("Alle", () -> openWebsite("neuigkeiten")));
		}

		List<dev.priderix.module.Module> active = dev.priderix.module.ModuleManager.all().stream()
				.filter(dev.priderix.module.Module::isEnabled).toList();
		list.add(new Group("modules", "Aktive Module", active.size() + " von " + dev.priderix.module.ModuleManager.all().size(),
				List.of(active.isEmpty() ? new Text("Kein Modul ist an.", Ui.MUTED)
						: new ModuleChips(active))).link("Alle", () -> go(Shell.Page.MODULES)));

		// In a world the keys card goes down here; otherwise it already sits
		// beside the friends card.
		if (minecraft.level != null) {
			list.add(keysCard());
		}
	}

	/** A grouped card of lines: pending updates (with the count), problems, and an all-clear line. */
	private Group noticesCard() {
		List<Row> rows = new ArrayList<>();
		int updates = AddonStore.updateCount();
		if (updates > 0) {
			rows.add(new NoticeLine("download", updates == 1 ? "1 Addon-Update verfügbar" : updates + " Addon-Updates verfügbar", Ui.ACCENT_TEXT,
					"Anzeigen", () -> go(Shell.Page.STORE)));
		}
		long broken = AddonManager.addons().stream().filter(addon -> addon.error() != null).count();
		if (broken > 0) {
			rows.add(new NoticeLine("warning", broken == 1 ? "1 Addon hat einen Fehler" : broken + " Addons haben Fehler", Ui.WARNING,
					"Ansehen", () -> go(Shell.Page.ADDONS)));
		}
		if (Social.online()) {
			int requests = Social.incoming().size();
			if (requests > 0) {
				rows.add(new NoticeLine("user-plus",
						requests == 1 ? "1 Freundschaftsanfrage" : requests + " Freundschaftsanfragen", Ui.ACCENT_TEXT,
						"Anzeigen", () -> go(Shell.Page.REQUESTS)));
			}
			int unread = Messages.unreadTotal();
			if (unread > 0) {
				rows.add(new NoticeLine("chat",
						unread == 1 ? "1 ungelesene Nachricht" : unread + " ungelesene Nachrichten", Ui.ACCENT_TEXT, "Lesen",
						() -> go(Shell.Page.MESSAGES)));
			}
		} else if (Social.state() == Social.State.ERROR) {
			rows.add(new NoticeLine("warning", "Keine Verbindung zum Heldix-Dienst", Ui.WARNING, "Verbinden",
					Social::connect));
		}
		int problems = HeldixLoader.problems().size();
		if (problems > 0) {
			rows.add(new NoticeLine("info", problems == 1 ? "1 Hinweis beim Laden" : problems + " Hinweise beim Laden",
					Ui.WARNING, "Info", () -> go(Shell.Page.INFO)));
		}
		// The all-clear line appears only when no other notice was added. In that case the card
		// has no subtitle.
		boolean ok = rows.isEmpty();
		if (ok) {
			rows.add(new NoticeLine("check", "Alles in Ordnung", Ui.SUCCESS, null, null));
		}
		return new Group("lightbulb", "Hinweise", ok ? null : rows.size() == 1 ? "1 neu" : rows.size() + " neu", rows);
	}

	/** A notice line inside the notices card, with the action offered directly. */
	private final class NoticeLine implements Row, Groupable {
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
			return button == null ? 0 : Ui.width(button, Ui.Font.SMALL) + 20;
		}

		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			// A tinted circle behind the icon, vertically centered in the row.
			Ui.circle(g, x + 20, y + H / 2f, 8, (color & 0xFFFFFF) | 0x24000000);
			Ui.icon(g, icon, x + 15, y + H / 2f - 5, 10, color);
			int bw = buttonWidth();
			// Text space leaves 34 px on the left and 10 on the right. When a button is present it
			// also leaves the button width plus an 8 px gap.
			Ui.text(g, Ui.ellipsize(text, w - 44 - (bw > 0 ? bw + 8 : 0), Ui.Font.BODY), x + 34, y + 10,
					Ui.TEXT, Ui.Font.BODY);
			if (button != null) {
				int bx = x + w - 10 - bw;
				// Centres the 16 px button in the 28 px row: (28 - 16) / 2 = 6.
				int by = y + (H - 16) / 2;
				pill(g, button, bx, by, bw, false, Ui.inside(mouseX, mouseY, bx, by, bw, 16));
			}
		}

		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			if (button == null) {
				return false;
			}
			int bw = buttonWidth();
			// This hit box must stay identical to the button position computed in draw().
			if (!Ui.inside(mouseX, mouseY, x + w - 10 - bw, y + (H - 16) / 2, bw, 16)) {
				return false;
			}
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
			// Each column needs about 116 px including its gap, limited to 1–4 columns. For
			// example, w = 350 gives (350 + 6) / 116 = 3 columns.
			return Math.clamp((w + GAP) / 116, 1, 4);
		}

		public int height(int width) {
			// Ceiling division: 7 modules in 3 columns need 3 rows, so the height is 3 * 30 - 6 =
			// 84. With no modules this would be -GAP, and the caller only builds this row for a
			// non-empty list.
			int rows = (modules.size() + columns(width) - 1) / columns(width);
			return rows * (CHIP_H + GAP) - GAP;
		}

		private int[] cell(int index, int x, int y, int w) {
			int cols = columns(w);
			// Splits the width left after the gaps evenly. For example, w = 350 with 3 columns
			// gives (350 - 12) / 3 = 112 px per chip.
			int cw = (w - (cols - 1) * GAP) / cols;
			return new int[]{x + (index % cols) * (cw + GAP), y + (index / cols) * (CHIP_H + GAP), cw};
		}

		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			for (int i = 0; i < modules.size(); i++) {
				var module = modules.get(i);
				int[] c = cell(i, x, y, w);
				// Chip centres are recorded under "quick:<index>" only while drawing. They reflect
				// the last frame's layout.
				settingCenters.put("quick:" + i, new int[]{c[0] + c[2] / 2, c[1] + CHIP_H / 2});
				boolean over = Ui.inside(mouseX, mouseY, c[0], c[1], c[2], CHIP_H);
				// Animation keys include the module id, so each chip fades on its own and keeps
				// its state across rebuilt rows.
				float on = animate(module.id() + "#quick", module.isEnabled() ? 1 : 0);
				float hover = animate(module.id() + "#quickHover", over ? 1 : 0);
				Ui.rect(g, c[0], c[1], c[2], CHIP_H, 8,
						Ui.lerp(Ui.lerp(184549375, Ui.SURFACE_HOVER, hover), 574325494, on));
				Ui.outline(g, c[0], c[1], c[2], CHIP_H, 8,
						Ui.lerp(Ui.LINE, Ui.ACCENT_LINE, on * 0.8F));
				Ui.icon(g, module.icon(), c[0] + 8, c[1] + CHIP_H / 2f - 5, 10,
						Ui.lerp(Ui.FAINT, Ui.ACCENT_TEXT, on));
				// The short name is cut to fit the card; the tooltip spells out
				// the full name.
				String name = Ui.ellipsize(QuickModules.shortName(module), c[2] - 54, Ui.Font.LABEL);
				Ui.text(g, name, c[0] + 23, c[1] + 8, Ui.TEXT, Ui.Font.LABEL);
				Ui.toggle(g, c[0] + c[2] - 26, c[1] + CHIP_H / 2f - 5, on);
				if (over) {
					Ui.requestTooltip(module.name() + (module.isEnabled() ? ": an" : ": aus") + " · Klick schaltet um",
							mouseX, mouseY);
				}
			}
		}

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
		// Sorted on a copy, so the list returned by Social.friends() is not reordered.
		List<Social.Friend> friends = new ArrayList<>(Social.friends());
		// false orders before true, so online friends come first. List.sort is stable, so each
		// group keeps the service's order.
		friends.sort(Comparator.comparing(f -> !f.online()));
		return friends;
	}

	// ---- Friends --------------------------------------------------------------

	/** Adds what the service state calls for; false when no friend list can follow. */
	private boolean addServiceState(List<Row> list) {
		// CONNECTING and ERROR add a notice but still return true, so the friend list is shown
		// beneath it. The other handled states end the page.
		switch (Social.state()) {
			case CONNECTING -> list.add(new Notice("refresh", "Verbinde mit dem Heldix-Dienst …", Ui.ACCENT_TEXT));
			case ERROR -> list.add(new Notice("warning",
					(Social.error() != null ? Social.error() : "Keine Verbindung")
							+ ". PrideRix versucht es gleich noch einmal.", Ui.WARNING)
					.action("Verbinden", Social::connect));
			case OFFLINE_ACCOUNT -> {
				list.add(new Notice("warning",
						"Freunde gibt es nur mit einem Microsoft-Konto. Mit einem Offline-Konto bleibt der Heldix-Dienst aus.",
						Ui.WARNING));
				return false;
			}
			case OFF -> {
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
						Ui.ACCENT_TEXT));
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
		// The input row is shown only while a page input is open.
		if (pageInput != null) {
			list.add(inputRow);
		}
		addPageMessage(list);
		List<Social.Request> incoming = Social.incoming();
		if (!incoming.isEmpty()) {
			String text = incoming.size() == 1 ? incoming.getFirst().name() + " möchte mit dir befreundet sein."
					: incoming.size() + " Spieler möchten mit dir befreundet sein.";
			list.add(new Notice("user-plus", text, Ui.ACCENT_TEXT).action("Anzeigen", () -> go(Shell.Page.REQUESTS)));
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
		List<Social.Friend> favorites = friends.stream().filter(Social.Friend::favorite).toList();
		// Favourites are listed once in their own section whatever their status. Online and
		// offline exclude them, so no friend appears twice.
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
		// The empty state is shown only once the service is online. An empty list during
		// CONNECTING or ERROR does not mean the user has no friends.
		if (friends.isEmpty() && Social.state() == Social.State.ONLINE) {
			list.add(new EmptyState("friends", "Noch keine Freunde",
					"Gib oben den Namen eines Spielers ein und sende eine Anfrage. Er muss PrideRix nutzen und schon einmal damit online gewesen sein."));
		}
		if (!friends.isEmpty() && Social.friends2()) {
			list.add(new Text("Klick auf einen Freund öffnet sein Profil, Rechtsklick zeigt alle Aktionen (Party, Favorit, Spitzname …).",
					Ui.FAINT));
		}
		addSuggestionRows(list);
	}

	/** Suggested players: from the service and from playing nearby. */
	private void addSuggestionRows(List<Row> list) {
		if (!Social.online()) {
			return;
		}
		List<Row> rows = new ArrayList<>();
		// Service suggestions need both Social.friends2() and the user's own showSuggestions
		// setting. Nearby players depend only on nearbyEnabled().
		if (Social.friends2() && Social.me().showSuggestions()) {
			for (Suggestions.Suggestion suggestion : Suggestions.server()) {
				rows.add(new SuggestionRow(suggestion.uuid(), suggestion.name(),
						suggestion.mutual() == 1 ? "1 gemeinsamer Freund" : suggestion.mutual() + " gemeinsame Freunde",
						false));
			}
		}
		if (Suggestions.nearbyEnabled()) {
			for (Suggestions.Nearby nearby : Suggestions.nearby()) {
				// Whole minutes, rounded down. From 120 minutes on it shows whole hours, so 150
				// minutes reads "2 Std." and 119 reads "119 Min.".
				long minutes = nearby.nearMs() / 60000L;
				String time = minutes >= 120L ? minutes / 60L + " Std." : minutes + " Min.";
				rows.add(new SuggestionRow(nearby.uuid(), nearby.name(),
						time + " in deiner Nähe gespielt · " + Social.ago(nearby.lastSeen()), true));
			}
		}
		// No section is added when neither source produced a row. The count covers both sources
		// together.
		if (rows.isEmpty()) {
			return;
		}
		list.add(new Section("Vorschläge", Integer.toString(rows.size())));
		list.add(new Group(rows));
		list.add(new Text("Spieler aus der Nähe merkt sich nur dieser PC (30 Tage). Ein- und ausschalten unter Privatsphäre.",
				Ui.FAINT));
	}

    // ---------------- typing indicator ----------------

    /** Three pulsing dots showing that the chat partner is typing. */
    private final class TypingRow implements Row {
        @Override
        public int height(int width) {
            return 14;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            dev.priderix.social.Social.Friend friend = friendOf(openChat);
            // Dots pulse one after another.
            int active = (int) ((System.currentTimeMillis() / 350) % 3);
            for (int i = 0; i < 3; i++) {
                int dx = x + 18 + 6 + i * 5;
                Ui.circle(g, dx, y + 7, 1.6f, i == active ? 0xFF93C5FD : 0xFF667186);
            }
            // Falls back to the stored chat name when the partner is no longer in the friend list.
            Ui.text(g, (friend != null ? friend.shownName() : openChatName) + " schreibt \u2026",
                    x + 18 + 24, y + 3, 0xFF667186, Ui.Font.SMALL);
        }
    }

    private void buildPartyRows(List<Row> rows) {
        if (!addServiceState(rows)) {
            return;
        }
        // Only an online service that lacks party support gets this notice. Offline states are
        // handled by addServiceState.
        if (Social.online() && !Party.available()) {
            rows.add(new Notice("info",
                    "Die Party gibt es erst ab Heldix-Dienst 1.12.0 – der verbundene Dienst ist älter.", Ui.ACCENT_TEXT));
            return;
        }
        addPageMessage(rows);

        List<Party.Invite> incoming = Party.invites();
        if (!incoming.isEmpty()) {
            rows.add(new Section("Einladungen", Integer.toString(incoming.size())));
            rows.add(new Group(incoming.stream().map(i -> (Row) new PartyInviteRow(i)).toList()));
        }

        Party.State party = Party.party();
        // Without a party, the friend list and the settings still appear, but without the leave
        // action.
        if (party == null) {
            rows.add(new EmptyState("headphones", "Noch keine Party",
                    "Lade unten Freunde ein – du bist dann der Leiter. In einer Party seid ihr am selben Ort "
                            + "automatisch in einer Voice-Gruppe, und wohin der Leiter geht, könnt ihr mit einem Klick folgen."));
            addPartyInviteFriends(rows);
            addPartySettings(rows, false);
            return;
        }

        Party.Location target = Party.leaderTarget();
        Party.Member leader = party.leaderMember();
        if (target != null && leader != null) {
            // The leader's target needs a second click within 4000 ms. The key matches only when
            // confirmAddress holds "party:" plus this address, and the button then reads "Welt
            // verlassen?".
            boolean ask = ("party:" + target.address()).equals(confirmAddress)
                    && System.currentTimeMillis() - confirmAddressAt < 4000L;
            rows.add(new Notice("play",
                    leader.name() + (target.world() ? " ist in der " + target.shown() + "." : " ist auf " + target.title() + "."),
                    Ui.ACCENT_TEXT).action(ask ? "Welt verlassen?" : "Beitreten",
                    () -> {
                        // Joins only when confirmLeave accepts the same "party:" key that the
                        // label check above uses.
                        if (confirmLeave("party:" + target.address())) {
                            Party.join(minecraft, target);
                        }
                    }));
        }

        boolean lead = Party.isLeader();
        rows.add(new Section("Mitglieder", party.members().size() + " von " + party.max()));
        List<Row> members = new ArrayList<>();
        for (Party.Member m : party.members()) {
            members.add(new PartyMemberRow(m, lead));
        }
        for (Party.Pending p : party.invites()) {
            members.add(new PartyPendingRow(p, lead));
        }
        rows.add(new Group(members));
        if (party.voiceGroup() != null) {
            rows.add(new Text(VoiceLink.inPartyGroup()
                    ? "Voice: Du bist in der Voice-Gruppe der Party."
                    : VoiceLink.groupName() != null
                            ? "Voice: Deine eigene Voice-Gruppe hat Vorrang vor der Gruppe der Party."
                            : "Voice: Schalte den Voice Chat ein – wer am selben Ort ist, ist dann in der Gruppe der Party.",
                    Ui.FAINT));
        }

        rows.add(new Section("Party-Chat", Party.chat().isEmpty() ? null : Integer.toString(Party.chat().size())));
        List<Party.ChatMessage> chat = Party.chat();
        if (chat.isEmpty()) {
            rows.add(new Text("Noch keine Nachrichten. Der Party-Chat liegt nur im Speicher des Dienstes "
                    + "(die letzten 50).", Ui.MUTED));
        } else {
            List<Row> lines = new ArrayList<>();
            for (Party.ChatMessage m : chat) {
                lines.add(new PartyChatRow(m));
            }
            rows.add(new Group(lines));
        }
        // The same inputRow instance is reused and added only while pageInput exists.
        if (pageInput != null) {
            rows.add(inputRow);
        }

        // Only the leader can invite while a party exists.
        if (lead) {
            addPartyInviteFriends(rows);
        }
        addPartySettings(rows, true);
    }

    private void addPartyInviteFriends(List<Row> rows) {
        // Friends already in the party are left out. If none are left, there is no section at all.
        List<Social.Friend> free = sortedFriends().stream().filter(f -> !Party.contains(f.uuid())).toList();
        if (free.isEmpty()) {
            return;
        }
        rows.add(new Section("Freunde einladen", null));
        rows.add(new Group(free.stream().map(f -> (Row) new PartyInviteFriendRow(f)).toList()));
    }

    private void addPartySettings(List<Row> rows, boolean inParty) {
        HeldixConfig.Data c = HeldixConfig.get();
        List<Row> group = new ArrayList<>();
        group.add(new SettingRow(configToggle("Automatisch folgen",
                "Wechselt der Leiter den Server bzw. die Welt, gehst du mit – nur aus dem Hauptmenü, nie mitten aus einer Welt",
                () -> c.partyAutoFollow, v -> c.partyAutoFollow = v)));
        if (inParty) {
            group.add(new SettingRow(new Setting.Action("Party verlassen",
                    Party.isLeader() ? "Die Leitung geht an den, der am längsten dabei ist"
                            : "Du kannst jederzeit wieder eingeladen werden",
                    "Verlassen", () -> report(Party.leave(), "Du hast die Party verlassen."))));
        }
        rows.add(new Section("Einstellungen", null));
        rows.add(new Group(group));
    }

    private void buildProfileRows(List<Row> rows) {
        Social.Friend f = friendOf(openProfile);
        // The friend was removed, so only the empty state is shown.
        if (f == null) {
            rows.add(new EmptyState("user", "Kein Freund mehr",
                    "Dieser Spieler ist nicht mehr in deiner Freundesliste."));
            return;
        }
        addPageMessage(rows);

        rows.add(new ProfileHero(f));

        List<Row> info = new ArrayList<>();
        // A "since" of 0 or less leaves the row out.
        if (f.since() > 0) {
            info.add(new Info("Befreundet seit", date(f.since())));
        }
        // Offline friends with no last-online time show "nicht sichtbar".
        info.add(new Info(f.online() ? "Gerade" : "Zuletzt online",
                f.online() ? f.activity() : (f.lastOnline() > 0 ? Social.ago(f.lastOnline()) : "nicht sichtbar")));
        // A friend without a badge counts as PLAYER. The group label is appended only for groups
        // other than PLAYER.
        var role = f.badge() != null ? f.badge() : Badge.Role.PLAYER;
        info.add(new Info("Abzeichen", role.label()
                + (role.group() != Badge.Group.PLAYER ? " · " + role.group().label() : "")));
        // Counts mutual friends only when the loaded profile belongs to the friend shown, so a
        // profile left from another friend is ignored.
        if (profile != null && profile.friend().uuid().equals(f.uuid())) {
            info.add(new Info("Gemeinsame Freunde", Integer.toString(profile.mutual().size())));
        }
        rows.add(new Group("info", "Über " + f.shownName(), null, info));

        if (profileError != null) {
            rows.add(new Notice("warning", profileError, Ui.WARNING)
                    .action("Erneut", this::loadProfile));
        } else if (profile == null) {
            rows.add(new Text("Lade Profil …", Ui.MUTED));
        } else if (!profile.mutual().isEmpty()) {
            rows.add(new Section("Gemeinsame Freunde", Integer.toString(profile.mutual().size())));
            rows.add(new Group(profile.mutual().stream().map(m -> (Row) new MutualRow(m)).toList()));
        }

        // Einstellungen nur für die eigene Liste – der Freund sieht sie nicht
        List<Row> own = new ArrayList<>();
        for (Setting s : profileSettings()) {
            own.add(new SettingRow(s));
        }
        own.add(new SettingRow(new Setting.Toggle("Favorit",
                "Steht oben in deiner Freundesliste; „Ist online“ wahlweise nur für Favoriten",
                () -> {
                    // Reads the friend again on every query instead of using the captured f, so
                    // the toggle follows later list updates. It shows off once the friend is gone.
                    Social.Friend now = friendOf(f.uuid());
                    return now != null && now.favorite();
                },
                on -> Social.setFavorite(f.uuid(), on)
                        .exceptionally(ex -> {
                            // The failure callback may run off the client thread, so the message
                            // is posted through minecraft.execute.
                            minecraft.execute(() -> pageMessage(errorText(ex), false));
                            return null;
                        }))));
        rows.add(new Group("edit", "Nur für dich", "der Freund sieht das nicht", own));

        // Removing and blocking each take two clicks within 5 s. Both share profileConfirm, so
        // arming one disarms the other. The action lambdas use the flag computed when the rows
        // were built, so the second click only acts on rebuilt rows.
        boolean confirmRemove = "remove".equals(profileConfirm)
                && System.currentTimeMillis() - profileConfirmAt < 5000;
        boolean confirmBlock = "block".equals(profileConfirm)
                && System.currentTimeMillis() - profileConfirmAt < 5000;
        rows.add(new Group("shield", "Aktionen", null, List.of(
                new SettingRow(new Setting.Action("Entfernen",
                        confirmRemove ? "Wirklich? Euer Chat wird dabei gelöscht." : "Ihr seid danach nicht mehr befreundet",
                        confirmRemove ? "Endgültig entfernen" : "Entfernen", () -> {
                    if (confirmRemove) {
                        profileConfirm = null;
                        report(Social.removeFriend(f.uuid()), f.name() + " ist nicht mehr dein Freund");
                    } else {
                        profileConfirm = "remove";
                        profileConfirmAt = System.currentTimeMillis();
                    }
                })),
                new SettingRow(new Setting.Action("Blockieren",
                        confirmBlock
                                ? "Wirklich? Freundschaft und Chat werden gelöscht, keine Anfragen mehr."
                                : "Freigeben geht unter Privatsphäre",
                        confirmBlock ? "Endgültig blockieren" : "Blockieren", () -> {
                    if (confirmBlock) {
                        profileConfirm = null;
                        report(Messages.block(f.uuid()), f.name() + " ist blockiert");
                    } else {
                        profileConfirm = "block";
                        profileConfirmAt = System.currentTimeMillis();
                    }
                })),
                new SettingRow(new Setting.Action("Melden",
                        "Mit der Meldung gehen die letzten Nachrichten eures Chats an den Betreiber",
                        "Melden", () -> minecraft.gui.setScreen(chatReport(parent, f.uuid(), f.name())))))));
    }

    /**
     * Formats in the system default time zone, as day.month.year with zero padding.
     */
    private static String date(long epochMillis) {
        return DateTimeFormatter.ofPattern("dd.MM.yyyy")
                .format(Instant.ofEpochMilli(epochMillis)
                        .atZone(ZoneId.systemDefault()));
    }

    private void addInviteRows(List<Row> rows) {
        String server = Invites.currentServer(minecraft);
        // While an invite is being prepared, both actions show "Erstellt …".
        boolean preparing = Invites.busy();
        List<Row> group = new ArrayList<>();
        group.add(new SettingRow(new Setting.Action("Freunde einladen",
                server != null
                        ? "Link mit Download und deinem Server " + server
                        + " – wer ihn annimmt, ist danach mit dir befreundet"
                        : "Link mit Download für Freunde ohne PrideRix – wer ihn annimmt,"
                        + " ist danach mit dir befreundet",
                preparing ? "Erstellt …" : "Link kopieren",
                () -> Invites.copyInvite(minecraft, r -> pageMessage(r.message(), r.ok())))));

        String voiceGroup = VoiceLink.groupName();
        // The browser link is offered only with an active voice group whose service accepts
        // guests.
        if (voiceGroup != null && VoiceLink.guestsAvailable()) {
            group.add(new SettingRow(new Setting.Action("Browser-Link für die Voice-Gruppe",
                    "Kopieren (24 Std. gültig): Freunde reden ohne PrideRix im Browser in „"
                            + voiceGroup + "“ mit",
                    preparing ? "Erstellt …" : "Kopieren",
                    () -> Invites.copyBrowserLink(minecraft, r -> pageMessage(r.message(), r.ok())))));
        }
        rows.add(new Group("user-plus", "Freunde einladen", null, group));
        rows.add(new Text("Für Freunde, die du einlädst, gibt es Belohnungen (Partikel und ein Cape) – den "
                + "Fortschritt siehst du im Launcher und auf der Webseite.", Ui.FAINT));
    }

    private void buildMessageRows(List<Row> rows) {
        if (!addServiceState(rows)) {
            return;
        }
        addPageMessage(rows);
        if (!HeldixConfig.get().socialMessages) {
            rows.add(new Notice("info", "Du nimmst gerade keine Nachrichten an. Einschalten unter Privatsphäre.",
                    Ui.ACCENT_TEXT).action("Privatsphäre", () -> go(Shell.Page.PRIVACY)));
        }

        List<Messages.Conversation> chats = Messages.conversations();
        if (!chats.isEmpty()) {
            int unread = Messages.unreadTotal();
            rows.add(new Section("Unterhaltungen", unread > 0 ? unread + " ungelesen" : null));
            rows.add(new Group(chats.stream().map(c -> (Row) new ConversationRow(c)).toList()));
        } else if (!Messages.conversationsLoaded() && Social.state() == Social.State.ONLINE) {
            rows.add(new Text("Lade Unterhaltungen …", Ui.MUTED));
        }

        Set<UUID> withChat = new HashSet<>();
        for (Messages.Conversation c : chats) {
            withChat.add(c.uuid());
        }
        // Friends who already have a conversation are not offered a new one.
        List<Social.Friend> others = sortedFriends().stream().filter(f -> !withChat.contains(f.uuid())).toList();
        if (!others.isEmpty()) {
            rows.add(new Section(chats.isEmpty() ? "Schreib einem Freund" : "Neue Unterhaltung", null));
            rows.add(new Group(others.stream().map(f -> (Row) new StartChatRow(f)).toList()));
        }

        // Checks all friends, not only those without a chat.
        if (Social.friends().isEmpty() && Social.state() == Social.State.ONLINE) {
            rows.add(new EmptyState("chat", "Noch keine Freunde",
                    "Nachrichten gibt es zwischen Freunden. Unter „Freunde“ schickst du eine Anfrage."));
        }

        rows.add(new Text("Nachrichten liegen höchstens 30 Tage beim Heldix-Dienst und sind nicht "
                + "Ende-zu-Ende verschlüsselt. Entfernst du einen Freund, ist auch der Chat gelöscht.",
                Ui.FAINT));
    }

    private void buildChatRows(List<Row> rows) {
        // Without a connection, only the service hint or "Keine Verbindung" is shown.
        if (!Social.online()) {
            rows.add(new Notice("warning", FriendWidget.serviceHint() != null
                    ? FriendWidget.serviceHint() : "Keine Verbindung", Ui.WARNING));
            return;
        }
        // true marks the report bar and false the block bar, and both can show at once.
        if (reporting) {
            rows.add(new ConfirmBar(true));
        }
        if (confirmingBlock) {
            rows.add(new ConfirmBar(false));
        }

        Social.Friend friend = friendOf(openChat);
        if (friend == null) {
            rows.add(new EmptyState("chat", "Kein Freund mehr",
                    openChatName + " ist nicht mehr in deiner Freundesliste. Damit ist auch der Chat gelöscht."));
            return;
        }

        List<Messages.Message> msgs = Messages.history(openChat);
        // The placeholder is shown only while the history is still empty. Once messages exist,
        // they are shown during loading.
        if (msgs.isEmpty() && Messages.loading(openChat)) {
            rows.add(new Text("Lade Nachrichten …", Ui.MUTED));
            return;
        }
        // When older messages exist, the load row takes the place of the empty state.
        if (Messages.hasMore(openChat)) {
            rows.add(new LoadOlderRow());
        } else if (msgs.isEmpty()) {
            rows.add(new EmptyState("chat", "Noch keine Nachrichten",
                    "Schreib unten die erste Nachricht an " + openChatName + ". Nachrichten liegen "
                            + "höchstens 30 Tage beim Heldix-Dienst und sind nicht Ende-zu-Ende verschlüsselt."));
        }

        // älteste der beim Öffnen ungelesenen Nachrichten des Partners, von hinten gezählt
        long firstUnread = Long.MAX_VALUE;
        // Finds the partner message where the "new" divider goes by walking back from the newest
        // message and counting only the partner's messages. For example, with unreadAtOpen 2 and
        // messages [p1, mine, p2, p3], p3 counts as 1 and p2 as 2, so firstUnread is p2's id. If
        // the partner has fewer messages than unreadAtOpen, it ends on the oldest one. At 0 it
        // stays Long.MAX_VALUE and no divider is drawn.
        if (unreadAtOpen > 0) {
            int n = 0;
            for (int i = msgs.size() - 1; i >= 0; i--) {
                if (!msgs.get(i).mine()) {
                    firstUnread = msgs.get(i).id();
                    if (++n >= unreadAtOpen) {
                        break;
                    }
                }
            }
        }

        // A new day adds a separator and resets prev, so bubbles do not continue across days.
        LocalDate day = null;
        Messages.Message prev = null;
        for (int i = 0; i < msgs.size(); i++) {
            Messages.Message m = msgs.get(i);
            LocalDate d = day(m.at());
            if (!d.equals(day)) {
                rows.add(new DayRow(dayLabel(d)));
                day = d;
                prev = null;
            }
            // Resets prev so the first unread message starts a new bubble run.
            if (m.id() == firstUnread) {
                rows.add(new NewDivider());
                prev = null;
            }
            Messages.Message next = i + 1 < msgs.size() ? msgs.get(i + 1) : null;
            // Continues the previous bubble only for the same sender within 5 minutes. prev is
            // null after a day change or the divider, so a run never crosses either.
            boolean continued = prev != null && prev.from().equals(m.from())
                    && m.at() - prev.at() < 5 * 60_000L;
            // A bubble closes its run when the next message has another sender, comes 5 minutes
            // (300000 ms) or more later, falls on another day, or gets the unread divider drawn
            // above it. This has to mirror the resets of prev, or a run would never be closed.
            boolean last = next == null || !next.from().equals(m.from())
                    || next.at() - m.at() >= 5 * 60_000L || !day(next.at()).equals(d)
                    || next.id() == firstUnread;
            rows.add(new Bubble(m, continued, last));
            prev = m;
        }

        // eigene abgeschickte Nachrichten stehen unten im Verlauf, solange der Dienst sie nicht bestätigt hat
        boolean chain = prev != null && prev.mine();
        for (PendingMessage p : pendingMessages) {
            // pendingMessages holds unconfirmed messages for every chat, so only this chat's
            // messages are shown here.
            if (!p.to.equals(openChat)) {
                continue;
            }
            rows.add(new Bubble(p, chain));
            chain = true;
        }

        // The typing indicator sits below the pending messages.
        if (Messages.typing(openChat)) {
            rows.add(new TypingRow());
        }
        // In the chat, the page message comes last, below the newest messages.
        addPageMessage(rows);
    }

    private void buildRequestRows(List<Row> rows) {
        if (!addServiceState(rows)) {
            return;
        }
        if (pageInput != null) {
            rows.add(inputRow);
        }
        addPageMessage(rows);

        List<Social.Request> incoming = Social.incoming();
        List<Social.Request> outgoing = Social.outgoing();

        if (!incoming.isEmpty()) {
            rows.add(new Section("Erhalten", Integer.toString(incoming.size())));
            rows.add(new Group(incoming.stream().map(r -> (Row) new RequestRow(r, true)).toList()));
        }
        if (!outgoing.isEmpty()) {
            rows.add(new Section("Gesendet", Integer.toString(outgoing.size())));
            rows.add(new Group(outgoing.stream().map(r -> (Row) new RequestRow(r, false)).toList()));
        }

        // The empty state appears only when online, so an offline list does not look empty.
        if (incoming.isEmpty() && outgoing.isEmpty() && Social.state() == Social.State.ONLINE) {
            rows.add(new EmptyState("user-plus", "Keine offenen Anfragen",
                    "Schickt dir jemand eine Anfrage, erscheint sie hier. Oben kannst du selbst eine senden."));
        }
    }

    /**
     * Builds the privacy page. Settings that only exist on the service appear only when the
     * matching Social state allows it.
     */
    private void buildPrivacyRows(List<Row> list) {
        HeldixConfig.Data config = HeldixConfig.get();
        addPageMessage(list);
        list.add(new Section("Sichtbarkeit", null));
        list.add(new Group(List.of(
                new SettingRow(socialToggle("Für andere erkennbar", "Dein Heldix-Symbol (Tab-Liste, über deinem Kopf) und dein Heldix-Cape für andere PrideRix-Spieler", () -> config.socialVisible, value -> config.socialVisible = value)),
                new SettingRow(socialToggle("Online-Status für Freunde", "Freunde sehen, ob du online bist und ob du im Menü oder in einer Welt bist", () -> config.socialPresence, value -> config.socialPresence = value)),
                new SettingRow(socialToggle("Server für Freunde sichtbar", "Freunde sehen, auf welchem Server du spielst, und können beitreten (nur öffentliche Adressen)", () -> config.socialShowServer, value -> config.socialShowServer = value)),
                new SettingRow(socialToggle("Nachrichten von Freunden", "Freunde können dir schreiben; aus: niemand kann dir Nachrichten schicken", () -> config.socialMessages, value -> config.socialMessages = value))
        )));
        // The status and friends sections are added only when Social.friends2() is true.
        if (Social.friends2()) {
            List<Row> status = new ArrayList<>();
            for (Setting setting : statusSettings()) {
                status.add(new SettingRow(setting));
            }
            status.add(new SettingRow(meToggle("Nicht stören", "Keine Einblendungen und Töne; Nachrichten kommen trotzdem an, Party-Einladungen landen still in der Liste", () -> Social.me().dnd(), "dnd")));
            list.add(new Section("Dein Status", null));
            list.add(new Group(status));
            list.add(new Section("Freunde", null));
            list.add(new Group(List.of(
                    new SettingRow(meToggle("Zuletzt online zeigen", "Freunde sehen, wann du zuletzt online warst (gerundet), solange dein Online-Status sichtbar ist", () -> Social.me().showLastOnline(), "showLastOnline")),
                    new SettingRow(meToggle("In Vorschlägen erscheinen", "Freunde deiner Freunde bekommen dich vorgeschlagen (ohne zu sehen, über wen)", () -> Social.me().suggestable(), "suggestable")),
                    new SettingRow(meToggle("Vorschläge zeigen", "Freunde von Freunden auf der Seite Freunde vorschlagen", () -> Social.me().showSuggestions(), "showSuggestions")),
                    new SettingRow(new Setting.Choice("„Ist online“-Einblendungen", "Einblendung, wenn ein Freund online kommt", List.of("Alle Freunde", "Nur Favoriten", "Keine"), () -> switch (Social.me().onlineNotify()) {
                        case "none" -> 2;
                        case "favorites" -> 1;
                        default -> 0;
                    }, index -> Social.updateMe("onlineNotify", new JsonPrimitive(index == 2 ? "none" : index == 1 ? "favorites" : "all")).exceptionally(e -> {
                        // The future may complete off the client thread, so the page message is
                        // set through minecraft.execute.
                        minecraft.execute(() -> pageMessage(errorText(e), false));
                        return null;
                    }))))));
        }
        list.add(new Section("Vorschläge aus der Nähe", null));
        // Read once when the rows are built. The label keeps this count until they are built
        // again.
        int remembered = Suggestions.nearbyCount();
        list.add(new Group(List.of(
                new SettingRow(new Setting.Toggle("Spieler in der Nähe merken", "PrideRix-Spieler, mit denen du mindestens 10 Minuten in der Nähe gespielt hast – nur auf diesem PC, 30 Tage", Suggestions::nearbyEnabled, Suggestions::setNearbyEnabled)),
                new SettingRow(new Setting.Action("Gemerkte Spieler löschen",
                        remembered == 0 ? "Gerade ist niemand gemerkt" : remembered == 1 ? "1 Spieler gemerkt" : remembered + " Spieler gemerkt",
                        "Löschen", () -> {
                    Suggestions.clearNearby();
                    pageMessage("Gemerkte Spieler aus der Nähe sind gelöscht.", true);
                }))
        )));
        if (Social.online()) {
            // Only filled while connected to the service.
            List<Messages.Blocked> blocked = Messages.blocked();
            // With no blocked players the hint is null, so no count is shown beside the title.
            list.add(new Section("Blockiert", blocked.isEmpty() ? null : Integer.toString(blocked.size())));
            if (blocked.isEmpty()) {
                list.add(new Text("Du hast niemanden blockiert. Blockieren geht im Chat und bei Anfragen.", Ui.MUTED));
            } else {
                list.add(new Group(blocked.stream().<Row>map(BlockedRow::new).toList()));
            }
        }
        list.add(new Section("Anzeige", null));
        list.add(new Group(List.of(
                new SettingRow(configToggle("Einblendungen", "Bei Anfragen, Nachrichten und wenn Freunde online kommen", () -> config.socialNotifications, value -> config.socialNotifications = value)),
                new SettingRow(configToggle("Capes anderer Spieler", "Heldix-Capes anderer PrideRix-Spieler zeigen", () -> config.socialCapes, value -> config.socialCapes = value)),
                new SettingRow(configToggle("Heldix-Symbol in der Tab-Liste", "Vor den Namen von PrideRix-Spielern und unten, wie viele hier sind", () -> config.badgeTabList, value -> {
                    config.badgeTabList = value;
                    BadgeDisplay.refresh();
                })),
                new SettingRow(configToggle("Heldix-Symbol über Köpfen", "Im Namensschild über dem Kopf anderer PrideRix-Spieler", () -> config.badgeNameTags, value -> config.badgeNameTags = value))
        )));
        list.add(new Section("Heldix-Dienst", null));
        // Ein zweiter Klick innerhalb von 5 Sekunden bestätigt das Löschen.
        boolean confirming = confirmDeleteAt > 0 && System.currentTimeMillis() - confirmDeleteAt < 5000;
        // The switch covers every state, so a new state must get its own label here.
        String status = switch (Social.state()) {
            case OFFLINE_ACCOUNT -> "Nur mit Microsoft-Konto";
            case CONNECTING -> "Verbinde …";
            case ONLINE -> "Verbunden";
            case ERROR -> "Nicht erreichbar";
            case OFF -> "Ausgeschaltet";
            case DISABLED -> "Nicht eingerichtet";
        };
        list.add(new Group(List.of(
                new Info("Status", status),
                new SettingRow(new Setting.Action("Auf priderix.com", "Profil, Freunde und Nachrichten im Browser – ohne Passwort", "Im Browser anmelden", () -> Social.webLink().whenComplete((url, error) -> minecraft.execute(() -> {
                    if (error != null) {
                        pageMessage(errorText(error), false);
                    } else {
                        Blaze3D.openUri(URI.create(url));
                        pageMessage("priderix.com ist im Browser geöffnet.", true);
                    }
                })))),
                new SettingRow(new Setting.Toggle("Heldix-Dienst nutzen", "Aus: keine Verbindung und keine Daten an den Dienst", () -> HeldixConfig.get().socialEnabled, Social::setEnabled)),
                new SettingRow(new Setting.Action("Daten beim Dienst löschen", confirming
                        ? "Wirklich? Freunde, Anfragen und Einstellungen beim Dienst sind danach weg, der Dienst wird ausgeschaltet."
                        : "Löscht alles, was der Heldix-Dienst über dich gespeichert hat",
                        confirming ? "Endgültig löschen" : "Löschen", () -> {
                    // Arming and confirming share this handler. confirmDeleteAt is 0 when unarmed,
                    // so the elapsed time is huge and the first click only stores the time. A
                    // second click within 5000 ms deletes and resets it to 0, so a later click
                    // starts over instead of deleting at once. The label text uses the
                    // `confirming` value computed when the rows were built, and this check is made
                    // again at click time.
                    if (System.currentTimeMillis() - confirmDeleteAt < 5000) {
                        confirmDeleteAt = 0;
                        report(Social.deleteAccount(), "Deine Daten beim Heldix-Dienst sind gelöscht. Der Dienst ist jetzt ausgeschaltet.");
                    } else {
                        confirmDeleteAt = System.currentTimeMillis();
                    }
                }))
        )));
    }

    private void buildAccountRows(List<Row> list) {
        String reason = AccountSwitcher.unavailableReason();
        // With a reason set, only the empty state is shown and nothing else on the page.
        if (reason != null) {
            list.add(new EmptyState("user", "Kontowechsel nicht verfügbar", reason));
            return;
        }
        String status = AccountSwitcher.status();
        if (status != null) {
            boolean error = AccountSwitcher.statusError();
            // Icon and colour priority: error first, then a running phase, else done.
            boolean running = AccountSwitcher.phase() != AccountSwitcher.Phase.IDLE;
            list.add(new Notice(error ? "warning" : running ? "refresh" : "check", status,
                    error ? Ui.WARNING : running ? Ui.ACCENT_TEXT : Ui.SUCCESS));
        }
        if (!AccountSwitcher.loaded()) {
            list.add(new Text("Lade Konten aus dem Launcher …", Ui.MUTED));
        } else {
            List<LauncherAccount> accounts = new ArrayList<>(AccountSwitcher.accounts());
            // Sorting on the negated flag puts current accounts first, since false sorts before
            // true. List.sort is stable, so the other accounts keep the launcher's order.
            accounts.sort(Comparator.comparing(account -> !AccountSwitcher.isCurrent(account)));
            // Shown when no launcher account matches the account now in use.
            if (accounts.stream().noneMatch(AccountSwitcher::isCurrent)) {
                list.add(new Notice("info", "Du spielst als " + minecraft.getUser().getName() + " – dieses Konto steht nicht (mehr) im Launcher.", Ui.ACCENT_TEXT));
            }
            list.add(new Section("Konten im Launcher", Integer.toString(accounts.size())));
            if (accounts.isEmpty()) {
                list.add(new Text("Im Launcher ist kein Konto angemeldet.", Ui.MUTED));
            } else {
                list.add(new Group(accounts.stream().<Row>map(AccountRow::new).toList()));
            }
        }
        // The hint about leaving the world appears only while a world is loaded and switching is
        // not possible here.
        if (!AccountSwitcher.canSwitchHere() && minecraft.level != null) {
            list.add(new Notice("info", "Gewechselt wird außerhalb einer Welt: „Welt verlassen und wechseln“ speichert deine Welt bzw. trennt die Verbindung zum Server und wechselt dann.", Ui.ACCENT_TEXT));
        }
        boolean signingIn = AccountSwitcher.phase() == AccountSwitcher.Phase.SIGNING_IN;
        // While sign-in runs, the button text says so, but the action still calls addAccount.
        list.add(new Group(List.of(new SettingRow(new Setting.Action("Konto hinzufügen",
                signingIn ? "Melde dich im Fenster von Microsoft an, das der Launcher geöffnet hat" : "Microsoft-Anmeldung im Fenster des Launchers",
                signingIn ? "Läuft …" : "Hinzufügen", () -> AccountSwitcher.addAccount(true))))));
        list.add(new Text("Beim ersten Wechsel zu einem Konto fragt der Launcher zur Sicherheit nach. Das gewählte Konto nutzt auch der nächste Start aus dem Launcher.", Ui.FAINT));
    }

    /**
     * Writes the field to the service, not to the local config. The shown state comes from
     * Social.me(), and a failed update only shows an error message.
     */
    private Setting.Toggle meToggle(String label, String description, BooleanSupplier get, String field) {
        return new Setting.Toggle(label, description, get, value -> Social.updateMe(field, new JsonPrimitive(value)).exceptionally(e -> {
            minecraft.execute(() -> pageMessage(errorText(e), false));
            return null;
        }));
    }

    /**
     * Unlike a plain config toggle, every change is saved at once and reported through
     * Social.profileChanged().
     */
    private Setting.Toggle socialToggle(String label, String description, BooleanSupplier get, Consumer<Boolean> set) {
        return new Setting.Toggle(label, description, get, value -> {
            set.accept(value);
            HeldixConfig.save();
            Social.profileChanged();
        });
    }

    private void buildWaypointRows(List<Row> list) {
        dev.priderix.module.Module module = ModuleManager.waypoints;
        // The display tab needs no loaded world. Without the module it shows nothing.
        if (waypointTab == WaypointTab.DISPLAY) {
            if (module == null) return;
            list.add(new Section("Im Spiel", null));
            List<Row> rows = new ArrayList<>();
            rows.add(new SettingRow(new Setting.Toggle("Wegpunkte im Spiel", "Markierungen mit Name und Entfernung, auch durch Wände", module::isEnabled, module::setEnabled)));
            for (Setting setting : module.settings()) {
                rows.add(new SettingRow(setting));
            }
            list.add(new Group(rows));
            return;
        }
        // The list tab needs a loaded world, since waypoints belong to the current world or
        // server.
        if (minecraft.level == null) {
            list.add(new EmptyState("pin", "Keine Welt geladen", "Wegpunkte gehören zu einer Welt bzw. einem Server. Betritt eine Welt, um sie zu sehen und zu setzen."));
            return;
        }
        // The input row is one shared instance and is added only while pageInput exists.
        if (pageInput != null) {
            list.add(inputRow);
        }
        addPageMessage(list);
        List<Waypoints.Waypoint> waypoints = Waypoints.current(minecraft);
        if (waypoints.isEmpty()) {
            list.add(new EmptyState("pin", "Noch keine Wegpunkte", "Oben „Hier setzen“ oder im Spiel die Taste " + PrideRix.waypointKey.getTranslatedKeyMessage().getString() + " drücken."));
            return;
        }
        // Singular and plural: 1 gives "1 Wegpunkt", 3 give "3 Wegpunkte".
        list.add(new Section("In dieser Welt", waypoints.size() + (waypoints.size() == 1 ? " Wegpunkt" : " Wegpunkte")));
        list.add(new Group(waypoints.stream().<Row>map(WaypointRow::new).toList()));
        list.add(new Text("Klick auf den Farbpunkt wechselt die Farbe, das Auge blendet einen Wegpunkt aus.", Ui.FAINT));
    }

    private void buildShaderRows(List<Row> list) {
        if (IrisCompat.shaderPackActive()) {
            list.add(new Notice("warning",
                    "Ein Iris-Shaderpack ist aktiv. Die Heldix-Shader sind so lange pausiert; ändern unter Optionen → Grafik → Shaderpacks.", Ui.WARNING));
        }
        ShaderPreset current = Shaders.current();
        list.add(new Section("Farbstil", current.label() + ": " + current.description()));
        ShaderPreset[] presets = ShaderPreset.values();
        List<String> labels = new ArrayList<>();
        for (ShaderPreset preset : presets) {
            labels.add(preset.label());
        }
        // The chip index is passed straight into presets. It matches ordinal() because labels were
        // built from values() in the same order.
        list.add(new Chips(labels, 4, () -> Shaders.current().ordinal(), index -> Shaders.select(presets[index])));

        list.add(new Section("Shader-Engine", "Effekte mit Tiefeninformation"));
        list.add(new Chips(List.of("Aus", "Dezent", "Kräftig"), 3,
                ShaderEngine::currentLevel, ShaderEngine::applyLevel));
        HeldixConfig.Data config = HeldixConfig.get();
        list.add(new Group(List.of(
                new SettingRow(engineSlider("Leuchten (Bloom)", "Helle Stellen strahlen", () -> config.bloom, value -> config.bloom = value)),
                new SettingRow(engineSlider("Tiefenunschärfe", "Ferne Dinge werden weich", () -> config.depthOfField, value -> config.depthOfField = value)),
                new SettingRow(engineSlider("Nebel", "Dunst in der Ferne", () -> config.fog, value -> config.fog = value)),
                new SettingRow(engineSlider("Umgebungsverdeckung", "Schatten in Ecken und Spalten (SSAO)", () -> config.ambientOcclusion, value -> config.ambientOcclusion = value))
        )));
        list.add(new Notice("info", "Shaderpacks wie BSL laufen über Iris in Fabric-Instanzen (Launcher → Instanz → Shader).", Ui.ACCENT_TEXT));
    }

    private Setting.Slider engineSlider(String label, String description, DoubleSupplier get, Consumer<Float> set) {
        // Range 0 to 1 in steps of 0.05 gives 21 positions, shown as percent.
        // ShaderEngine.changed() runs after every set.
        return new Setting.Slider(label, description, 0.0, 1.0, 0.05, get, value -> {
            set.accept((float) value);
            ShaderEngine.changed();
        }, Setting::percent);
    }

    private void buildPerformanceRows(List<Row> list) {
        HeldixConfig.Data config = HeldixConfig.get();
        list.add(new Section("Bildrate", null));
        list.add(new Group(List.of(
                new SettingRow(new Setting.Toggle("FPS-Boost", "Teure Grafik-Effekte aus; ausschalten stellt alles wieder her", Performance::boostEnabled, Performance::setBoost)),
                new SettingRow(configToggle("Hintergrund-FPS", "Weniger Bilder, solange das Fenster nicht aktiv ist", () -> config.backgroundFps, value -> config.backgroundFps = value)),
                new SettingRow(new Setting.Slider("Grenze im Hintergrund", "", 5.0, 60.0, 5.0, () -> config.backgroundFpsLimit,
                        value -> {
                            config.backgroundFpsLimit = (int) value;
                            HeldixConfig.save();
                        }, value -> Math.round(value) + " FPS"))
        )));
        list.add(new Section("Grafik", null));
        list.add(new Group(List.of(
                new Info("Grafik-API", DebugOverlay.backend()),
                new Info("Grafikkarte", gpuName())
        )));
        list.add(new Notice("info", "Die Grafik-API stellst du im Launcher um (Einstellungen → Leistung).", Ui.ACCENT_TEXT));
    }

    /// Heldix-Mods ohne den Client selbst.
    private static List<ModInfo> heldixMods() {
        // Everything the loader reports except the entry with id "priderix".
        return HeldixLoader.mods().stream().filter(mod -> !"priderix".equals(mod.id())).toList();
    }

    private static String installedSummary() {
        int addons = AddonManager.addons().size();
        int mods = heldixMods().size();
        int fabric = HeldixLoader.platformMods().size();
        List<String> parts = new ArrayList<>();
        // The addon count is always listed, even at 0, while the mod counts are left out at 0. For
        // example, 0 addons, 2 Heldix mods and 1 Fabric mod give "0 Addons · 2 Heldix-Mods · 1
        // Fabric-Mod installiert".
        parts.add(addons == 1 ? "1 Addon" : addons + " Addons");
        if (mods > 0) {
            parts.add(mods == 1 ? "1 Heldix-Mod" : mods + " Heldix-Mods");
        }
        if (fabric > 0) {
            parts.add(fabric == 1 ? "1 Fabric-Mod" : fabric + " Fabric-Mods");
        }
        return String.join(" · ", parts) + " installiert";
    }

    /**
     * Rounded group: a framed block with hair-line separators between its rows.
     * A group may carry a header: icon, title and hint, optionally with a trailing link.
     */
    private final class Group implements Row {
        private static final int HEAD = 28;
        private final String icon, title, hint;
        private final List<Row> rows;
        private String link;
        private Runnable linkAction;
        /** Minimum height. */
        private int stretch;

        Group(List<? extends Row> rows) {
            this(null, null, null, rows);
        }

        Group(String icon, String title, String hint, List<? extends Row> rows) {
            this.icon = icon;
            this.title = title;
            this.hint = hint;
            this.rows = java.util.Collections.unmodifiableList(rows);
            for (Row row : rows) {
                // grouped() is called once per child, at construction, before the group is ever
                // measured or drawn.
                if (row instanceof Groupable g) g.grouped();
            }
        }

        Group link(String label, Runnable action) {
            this.link = label;
            this.linkAction = action;
            return this;
        }

        private int head() {
            // A group without a title has no header. Its hint and link are then never drawn.
            return title == null ? 0 : HEAD;
        }

        private int childHeight(Row row, int w) {
            // Non-groupable children are inset 12 px on each side and get 7 px above and below, so
            // a body 20 px tall takes 34 px. draw, find and click all repeat this geometry and
            // must change together.
            return row instanceof Groupable ? row.height(w) : row.height(w - 24) + 14;
        }

        @Override
        public int height(int width) {
            int h = head();
            for (Row row : rows) h += childHeight(row, width);
            // stretch only raises the height. The extra space stays empty below the last row.
            return Math.max(h, stretch);
        }

        @Override
        public int gapAfter() {
            return 10;
        }

        private int linkWidth() {
            return link == null ? 0 : Ui.width(link, Ui.Font.SMALL) + 22;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int h = height(w);
            Ui.rect(g, x, y, w, h, 10.0F, 0x0DFFFFFF);
            Ui.outline(g, x, y, w, h, 10.0F, 0x16FFFFFF);
            int cy = y;
            if (title != null) {
                // Icon tile, then title and hint on one line.
                Ui.rect(g, x + 10, y + 7, 15, 15, 4.0F, 0x2B3B82F6);
                Ui.icon(g, icon, x + 13, y + 10, 9, Ui.ACCENT_TEXT);
                int lw = linkWidth();
                // 50 px is kept free for the icon tile and the left and right margins, plus the
                // link width when there is one.
                Ui.text(g, Ui.ellipsize(title, w - 50 - lw, Ui.Font.LABEL), x + 32, y + 11, Ui.TEXT, Ui.Font.LABEL);
                if (hint != null) {
                    // The hint starts after the full title width, not the ellipsized one. It is
                    // drawn only if more than 24 px remain: for w = 300, no link and a 60 px
                    // title, hx is x + 99 and room is 189.
                    int hx = x + 32 + Ui.width(title, Ui.Font.LABEL) + 7;
                    int room = x + w - 12 - lw - hx;
                    if (room > 24) Ui.text(g, Ui.ellipsize(hint, room, Ui.Font.SMALL), hx, y + 12, Ui.FAINT, Ui.Font.SMALL);
                }
                if (link != null) {
                    int lx = x + w - 8 - lw;
                    boolean over = Ui.inside(mouseX, mouseY, lx, y + 5, lw, 18);
                    if (over) Ui.rect(g, lx, y + 5, lw, 18, 6.0F, 0x18FFFFFF);
                    Ui.text(g, link, lx + 7, y + 11, over ? Ui.TEXT : Ui.MUTED, Ui.Font.SMALL);
                    Ui.icon(g, "chevron-right", lx + lw - 13, y + 10, 8, over ? Ui.TEXT : Ui.FAINT);
                }
                cy += HEAD;
                // The header separator is only drawn when rows follow. Between rows, the loop below
                // draws inset separators before every row but the first.
                if (!rows.isEmpty()) Ui.hline(g, x + 1, x + w - 1, cy, 0x16FFFFFF);
            }
            for (int i = 0; i < rows.size(); i++) {
                Row row = rows.get(i);
                int rh = childHeight(row, w);
                if (i > 0) Ui.hline(g, x + 12, x + w - 12, cy, 0x16FFFFFF);
                if (row instanceof Groupable) {
                    row.draw(g, x, cy, w, mouseX, mouseY);
                } else {
                    row.draw(g, x + 12, cy + 7, w - 24, mouseX, mouseY);
                }
                cy += rh;
            }
        }

        @Override
        public int[] find(Predicate<Row> match, int w) {
            // The group itself is tested before its children, so a predicate that matches both
            // returns the whole group.
            if (match.test(this)) return new int[]{0, 0, w, height(w)};
            int cy = head();
            for (Row row : rows) {
                int rh = childHeight(row, w);
                if (row instanceof Groupable) {
                    int[] found = row.find(match, w);
                    // Groupable children already use the group's coordinates, so only the vertical
                    // offset is added.
                    if (found != null) return new int[]{found[0], cy + found[1], found[2], found[3]};
                } else {
                    int[] found = row.find(match, w - 24);
                    // The child's rectangle is shifted by the same 12/7 px inset that draw uses,
                    // so the result is in this group's local coordinates.
                    if (found != null) return new int[]{12 + found[0], cy + 7 + found[1], found[2], found[3]};
                }
                cy += rh;
            }
            return null;
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            // This hit box must match the link rectangle drawn in draw: right edge minus 8, y + 5,
            // 18 px tall. The link is tested before the rows, so it takes the click.
            if (link != null && Ui.inside(mouseX, mouseY, x + w - 8 - linkWidth(), y + 5, linkWidth(), 18)) {
                HeldixMenuScreen.this.click();
                linkAction.run();
                return true;
            }
            int cy = y + head();
            for (Row row : rows) {
                int rh = childHeight(row, w);
                // Only the row whose band contains mouseY is asked. Its answer is returned as is,
                // and a click on the header outside the link returns false.
                if (mouseY >= cy && mouseY < cy + rh) {
                    return row instanceof Groupable ? row.click(mouseX, mouseY, x, cy, w) : row.click(mouseX, mouseY, x + 12, cy + 7, w - 24);
                }
                cy += rh;
            }
            return false;
        }
    }

    /** Installed addons and Heldix mods, plus the Fabric mods for information. */
    private void buildAddonRows(List<Row> list) {
        // Sorted by name.
        List<LoadedAddon> addons = new ArrayList<>(AddonManager.addons());
        // The sort compares lower-cased names, so case does not affect the order.
        addons.sort(Comparator.comparing(a -> a.name().toLowerCase(Locale.ROOT)));
        // Heldix mods are listed together with the addons.
        List<ModInfo> mods = heldixMods();
        // Fabric mods are managed in the launcher (Instanz -> Mods & Addons), so they are only listed here.
        List<ModInfo> fabric = HeldixLoader.platformMods();
        Map<String, String> changes = AddonStore.changes();
        if (!changes.isEmpty()) {
            list.add(new Notice("refresh", restartText(changes), Ui.WARNING));
        }
        List<String> switched = addons.stream().filter(LoadedAddon::restartNeeded).map(LoadedAddon::name).toList();
        if (!switched.isEmpty()) {
            list.add(new Notice("refresh", String.join(", ", switched) + " – an/aus wirkt nach dem Neustart des Spiels.", Ui.WARNING));
        }
        // The empty state is shown only when there are neither addons nor Heldix mods. Fabric mods
        // do not count.
        if (addons.isEmpty() && mods.isEmpty()) {
            list.add(new EmptyState("addons", "Keine Addons installiert", "Addons wie Spotify oder Uhrzeit & Spielzeit findest du im Store."));
            list.add(new Notice("download", "Geprüfte Addons mit einem Klick installieren.", Ui.ACCENT_TEXT).action("Zum Store", () -> go(Shell.Page.STORE)));
        } else {
            // The count text uses singular or plural forms. For example, 1 addon and 2 mods give
            // "1 Addon · 2 Heldix-Mods"; the mod part is left out when there are none.
            String count = addons.size() + (addons.size() == 1 ? " Addon" : " Addons")
                + (mods.isEmpty() ? "" : " · " + mods.size() + (mods.size() == 1 ? " Heldix-Mod" : " Heldix-Mods"));
            list.add(new Section("Installiert", count));
            for (LoadedAddon addon : addons) list.add(new AddonCard(addon));
            for (ModInfo mod : mods) list.add(new HeldixModCard(mod));
        }
        // Fabric mods come under their own heading because they are not managed here.
        if (!fabric.isEmpty()) {
            list.add(new Section("Fabric-Mods", fabric.size() + " · nur zur Info"));
            list.add(new Group(fabric.stream().map(m -> (Row) new Info(m.name(), m.version())).toList()));
            list.add(new Text("Fabric-Mods schaltest und aktualisierst du im Launcher unter Instanz → Mods & Addons.", Ui.FAINT));
        }
        list.add(new Text("Heldix Loader " + HeldixLoader.version() + " (" + ("fabric".equals(HeldixLoader.platform()) ? "in Fabric" : "eigenständig") + ")  ·  Addon-API 9", Ui.FAINT));
    }

    /** One line naming each pending change. */
    private static String restartText(Map<String, String> changes) {
        List<String> parts = new ArrayList<>();
        changes.forEach((id, action) -> {
            // If no store entry has this id, the raw id is shown instead of a name.
            String name = AddonStore.entries().stream().filter(e -> e.id().equals(id)).map(AddonStore.Entry::name).findFirst().orElse(id);
            parts.add(name + " " + action);
        });
        // Map iteration order is not relied on; sorting keeps the notice text stable between
        // rebuilds.
        parts.sort(String::compareTo);
        return String.join(", ", parts) + " – wirkt nach einem Neustart des Spiels.";
    }

    /** The Heldix addon store: verified addons, installed with one click. */
    private void buildStoreRows(List<Row> list) {
        if (!AddonStore.available()) {
            // The hint depends on whether a service base URL is configured at all or is merely
            // switched off.
            list.add(new EmptyState("download", "Addon-Store nicht verfügbar", Social.baseUrl().isEmpty() ? "Der Heldix-Dienst ist in dieser Installation nicht eingerichtet." : "Der Store lädt die Liste vom Heldix-Dienst. Einschalten unter Freunde → Privatsphäre → „Heldix-Dienst nutzen“."));
            return;
        }
        AddonStore.refresh(false);
        Map<String, String> changes = AddonStore.changes();
        if (!changes.isEmpty()) {
            list.add(new Notice("refresh", restartText(changes), Ui.WARNING));
        }
        List<AddonStore.Entry> entries = AddonStore.entries();
        switch (AddonStore.status()) {
            // READY with entries adds nothing here; the cards below are enough.
            case READY -> { if (entries.isEmpty()) list.add(new EmptyState("download", "Noch keine Addons", "Im Addon-Store gibt es gerade keine Addons.")); }
            // Entries are still listed below the error notice. The retry button calls
            // refresh(true), while each page build uses refresh(false).
            case ERROR -> list.add(new Notice("warning", AddonStore.error(), Ui.DANGER).action("Erneut versuchen", () -> AddonStore.refresh(true)));
            // While loading, the notice only appears when nothing is listed yet, so already known
            // entries stay visible during a refresh.
            case LOADING, IDLE -> { if (entries.isEmpty()) list.add(new Notice("refresh", "Lade den Addon-Store …", Ui.ACCENT_TEXT)); }
            default -> { }
        }
        // Updates first, then not installed, then installed and current, then entries with problems;
        // within each, more downloads first.
        List<AddonStore.Entry> sorted = new ArrayList<>(entries);
        // The order is storeOrder (0 update, 1 not installed, 2 current, 3 problem), then
        // downloads descending via negation, then name as the tie-break.
        sorted.sort(Comparator.comparingInt(this::storeOrder)
            .thenComparing(e -> -e.downloads())
            .thenComparing(AddonStore.Entry::name));
        for (AddonStore.Entry entry : sorted) list.add(new StoreCard(entry));
        if (!entries.isEmpty()) list.add(new Text("Alle Addons sind vom PrideRix-Team geprüft und signiert. Installieren, Aktualisieren und Entfernen wirken nach einem Neustart des Spiels.", Ui.FAINT));
    }

    private int storeOrder(AddonStore.Entry entry) {
        // Problems are checked first, so a problem entry sorts last even when an update exists.
        if (entry.problem() != null) return 3;
        String installed = AddonStore.installedVersion(entry.id());
        if (installed == null) return 1;
        // Only a store version strictly newer than the installed one counts as an update. Equal or
        // older installed versions sort with the current ones.
        return AddonManager.compareVersions(entry.version(), installed) > 0 ? 0 : 2;
    }

    private void buildSettingsRows(List<Row> list) {
        HeldixConfig.Data config = HeldixConfig.get();
        list.add(new Section("Design", null));
        list.add(new Group(List.of(
            new SettingRow(configToggle("Heldix-Design für Menüs", "Startseite, Einzel- und Mehrspieler sowie Knöpfe im Heldix-Stil", () -> config.customMenus, v -> config.customMenus = v)),
            new SettingRow(configToggle("Heldix-Hintergrund", "Eigenes Motiv statt des Minecraft-Panoramas", () -> config.heldixBackground, v -> config.heldixBackground = v)),
            new SettingRow(configToggle("Ladebildschirm", "Heldix-Logo statt Mojang beim Laden", () -> config.customLoadingScreen, v -> config.customLoadingScreen = v)),
            new SettingRow(configToggle("F3-Menü im Heldix-Design", "Dunkle Zeilen mit Akzentlinie", () -> config.customDebugScreen, v -> config.customDebugScreen = v))
        )));

        list.add(new Section("HUD", null));
        list.add(new Group(List.of(
            new SettingRow(new Setting.Action("HUD-Editor", "Elemente verschieben, vergrößern, ein- und ausblenden", "Öffnen", () -> minecraft.gui.setScreen(new HudEditorScreen(this)))),
            new SettingRow(new Setting.Choice("HUD-Stil", "Heldix wie das Menü, Minimal ohne Fläche, Klassisch wie früher",
                HudStyles.NAMES,
                () -> config.hudStyle,
                v -> { config.hudStyle = v; HeldixConfig.save(); })),
            new SettingRow(new Setting.Slider("Deckkraft", "Hintergrund der HUD-Elemente", 0.0, 1.0, 0.05,
                () -> config.hudOpacity, v -> { config.hudOpacity = (float) v; HeldixConfig.save(); }, Setting::percent)),
            new SettingRow(new Setting.Slider("HUD-Größe", "Alle Elemente zusammen (einzelne im HUD-Editor)", 0.5, 2.0, 0.05,
                () -> config.hudScale, v -> { config.hudScale = (float) v; HeldixConfig.save(); }, Setting::percent)),
            new SettingRow(new Setting.Color("Akzentfarbe", "Beschriftungen, Balken und Symbole im HUD",
                HudStyles.defaultAccent(HudStyles.kind()),
                HudStyles::globalAccent,
                v -> { config.hudAccent = v; HeldixConfig.save(); })),
            new SettingRow(configToggle("HUD-Hintergrund", "Dunkle Box hinter den HUD-Elementen", () -> config.hudBackground, v -> config.hudBackground = v)),
            new SettingRow(configToggle("Scharfe Schrift", "Größen so runden, dass Schrift und Kanten auf ganzen Bildschirmpixeln liegen", () -> config.hudCrisp, v -> config.hudCrisp = v)),
            new SettingRow(configToggle("Mit F3 ausblenden", "HUD-Elemente verschwinden, solange das F3-Menü offen ist", () -> config.hudHideDebug, v -> config.hudHideDebug = v)),
            new SettingRow(configToggle("Im Chat ausblenden", "HUD-Elemente verschwinden, solange der Chat offen ist", () -> config.hudHideChat, v -> config.hudHideChat = v)),
            new SettingRow(configToggle("Im Chat anklickbar", "Bei offenem Chat zeigen Elemente Tooltips und reagieren auf Klicks", () -> config.hudClickable, v -> config.hudClickable = v)),
            new SettingRow(new Setting.Action("Positionen", "Alle Elemente an ihre Standardstelle", "Zurücksetzen", () -> {
                // All HUD modules are reset first and the config is saved once afterwards.
                for (HudModule m : ModuleManager.hud()) m.resetPosition();
                HeldixConfig.save();
            }))
        )));

        list.add(new Section("Tasten", "Klick, dann die neue Taste drücken · Tasten der Module in ihrem Untermenü"));
        list.add(new Group(List.of(
            new SettingRow(new Setting.Key("Heldix-Menü öffnen", "Im Spiel", PrideRix.menuKey)),
            new SettingRow(new Setting.Key("Zoom", "Halten zum Heranzoomen", PrideRix.zoomKey)),
            new SettingRow(new Setting.Key("Freelook", "Halten zum Umschauen", PrideRix.freelookKey)),
            new SettingRow(new Setting.Key("Wegpunkt setzen", "An deiner Position", PrideRix.waypointKey)),
            new SettingRow(new Setting.Key("HUD bedienen", "Maus frei, um HUD-Elemente anzuklicken", PrideRix.hudKey)),
            new SettingRow(new Setting.Key("Spielermenü", "Auf einen Spieler zielen und drücken: Freund hinzufügen, Name kopieren …", PrideRix.playerMenuKey))
        )));
    }

    /** A config toggle that saves the config on every change. */
    private Setting.Toggle configToggle(String label, String description, BooleanSupplier get, Consumer<Boolean> set) {
        // Every change is saved at once, so closing the screen cannot lose a toggle.
        return new Setting.Toggle(label, description, get, v -> {
            set.accept(v);
            HeldixConfig.save();
        });
    }

    private void buildInfoRows(List<Row> list) {
        addPageMessage(list);
        // Help links need the website; the support row also needs the service to be online.
        if (Social.websiteUrl() != null) {
            list.add(new Section("Hilfe", null));
            List<Row> help = new ArrayList<>();
            if (Social.online()) {
                help.add(new SettingRow(new Setting.Action("Hilfe & Support", "Frag das PrideRix-Team; die Antwort kommt hier als Einblendung",
                    "Im Browser öffnen", () -> Social.webLink("support").whenComplete((url, error) -> minecraft.execute(() -> {
                        // On failure, the error text is shown on the page and no browser is
                        // opened.
                        if (error != null) {
                            pageMessage(errorText(error), false);
                            return;
                        }
                        Blaze3D.openUri(URI.create(url));
                        pageMessage("Support ist im Browser geöffnet.", true);
                    })))));
            }
            help.add(new SettingRow(new Setting.Action("Hilfe-Center", "Anleitungen und Lösungen zu Anmeldung, Grafik, Modulen und mehr",
                "Öffnen", () -> openWebsite("hilfe"))));
            help.add(new SettingRow(new Setting.Action("Neuigkeiten und Versionen", "Was in jeder Version neu ist", "Öffnen", () -> openWebsite("neuigkeiten"))));
            help.add(new SettingRow(new Setting.Action("Das Team", "Wer hinter PrideRix steht", "Öffnen", () -> openWebsite("das-team"))));
            list.add(new Group(help));
        }

        list.add(new Section("Version", null));
        list.add(new Group(List.of(
            new Info("PrideRix", PrideRix.version),
            new Info("Heldix Loader", HeldixLoader.version()),
            new Info("Minecraft", HeldixLoader.minecraftVersion()),
            new Info("Java", System.getProperty("java.version")),
            new Info("Grafik", DebugOverlay.backend() + " · " + gpuName())
        )));

        // The count and the list come from two separate calls to HeldixLoader.mods().
        list.add(new Section("Mods", HeldixLoader.mods().size() + " geladen"));
        list.add(new Group(HeldixLoader.mods().stream().map(m -> (Row) new Info(m.name(), m.version())).toList()));

        List<String> problems = HeldixLoader.problems();
        if (!problems.isEmpty()) {
            list.add(new Section("Hinweise beim Start", Integer.toString(problems.size())));
            for (String problem : problems) list.add(new Notice("warning", problem, Ui.DANGER));
        }
        list.add(new Text("Schrift: Inter (SIL Open Font License 1.1)", Ui.FAINT));
    }

    private static String gpuName() {
        GpuDevice device = RenderSystem.tryGetDevice();
        // "?" is shown while no GPU device is available.
        return device == null ? "?" : device.getDeviceInfo().name();
    }

    // Lays two children side by side, or stacked when narrower than MIN_W.
    // Side by side, both groups stretch to the shared row height.
    private final class Columns implements Row {
        private static final int MIN_W = 430;
        private static final int SPACE = 10;
        private final Row left, right;

        Columns(Row left, Row right) {
            this.left = left;
            this.right = right;
        }

        private boolean split(int w) {
            return w >= MIN_W;
        }

        private int columnW(int w) {
            return (w - SPACE) / 2;
        }

        @Override
        public int height(int width) {
            // Stacked: left, then the left row's own gap, then right. draw, find and click use the
            // same offset.
            if (!split(width)) return left.height(width) + left.gapAfter() + right.height(width);
            int cw = columnW(width);
            // Side by side, the right column takes w - cw - SPACE, so it gets the odd pixel.
            // Example: w=431 gives left 210, right 211.
            return Math.max(left.height(cw), right.height(width - cw - SPACE));
        }

        @Override
        public int gapAfter() {
            return 10;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            if (!split(w)) {
                left.draw(g, x, y, w, mouseX, mouseY);
                right.draw(g, x, y + left.height(w) + left.gapAfter(), w, mouseX, mouseY);
                return;
            }
            int cw = columnW(w), h = height(w);
            // Stretch is set only for this draw so both groups fill the taller column.
            if (left instanceof Group gr) gr.stretch = h;
            if (right instanceof Group gr) gr.stretch = h;
            left.draw(g, x, y, cw, mouseX, mouseY);
            right.draw(g, x + cw + SPACE, y, w - cw - SPACE, mouseX, mouseY);
            // Don't leak the stretch into a following single-column layout.
            if (left instanceof Group gr) gr.stretch = 0;
            if (right instanceof Group gr) gr.stretch = 0;
        }

        @Override
        public int[] find(Predicate<Row> match, int w) {
            if (match.test(this)) return new int[]{0, 0, w, height(w)};
            if (!split(w)) {
                int[] found = left.find(match, w);
                if (found != null) return found;
                found = right.find(match, w);
                // Stacked hits in the right child are shifted down by the left height plus its
                // gap; split hits in the left child need no shift.
                int dy = left.height(w) + left.gapAfter();
                return found == null ? null : new int[]{found[0], dy + found[1], found[2], found[3]};
            }
            int cw = columnW(w);
            int[] found = left.find(match, cw);
            if (found != null) return found;
            found = right.find(match, w - cw - SPACE);
            return found == null ? null : new int[]{cw + SPACE + found[0], found[1], found[2], found[3]};
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            if (!split(w)) {
                int lh = left.height(w);
                // In stacked mode a click in the gap below the left child goes to the right child.
                if (mouseY < y + lh) return left.click(mouseX, mouseY, x, y, w);
                return right.click(mouseX, mouseY, x, y + lh + left.gapAfter(), w);
            }
            int cw = columnW(w);
            if (mouseX < x + cw) return left.click(mouseX, mouseY, x, y, cw);
            if (mouseX >= x + cw + SPACE) return right.click(mouseX, mouseY, x + cw + SPACE, y, w - cw - SPACE);
            // Clicks in the SPACE gutter between columns hit neither side.
            return false;
        }
    }

    // Centered placeholder with an icon, a title and wrapped text.
    private final class EmptyState implements Row {
        private final String icon;
        private final String title;
        private final String text;

        EmptyState(String icon, String title, String text) {
            this.icon = icon;
            this.title = title;
            this.text = text;
        }

        private List<FormattedCharSequence> lines(int w) {
            // Text is wrapped inside 16 px side padding and never wider than 300 px.
            return Ui.wrap(text, Math.min(w - 32, 300), Ui.Font.BODY);
        }

        @Override
        public int height(int width) {
            // 74 px for icon and title, 11 px per wrapped line, 16 px bottom padding; draw starts
            // the lines at the same y + 74.
            return 74 + lines(width).size() * 11 + 16;
        }

        @Override
        public int gapAfter() {
            return 10;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int h = height(w);
            Ui.rect(g, x, y, w, h, 12, 0x08FFFFFF);
            Ui.outline(g, x, y, w, h, 12, 0x16FFFFFF);
            int cx = x + w / 2;
            Ui.circle(g, cx, y + 33, 15, 0x2B3B82F6);
            Ui.icon(g, icon, cx - 7, y + 26, 14, 0xFF93C5FD);
            Ui.textCentered(g, title, cx, y + 58, 0xFFEEF2F8, Ui.Font.LABEL);
            int ly = y + 74;
            for (FormattedCharSequence line : lines(w)) {
                g.text(font, line, cx - font.width(line) / 2, ly, 0xFF9BA6B8, false);
                ly += 11;
            }
        }
    }

    // Status banner with an optional action button. The button sits right,
    // the message wraps in the remaining space.
    private final class Notice implements Row {
        private final String icon;
        private final String text;
        private final int color;
        private String button;
        private Runnable action;

        Notice(String icon, String text, int color) {
            this.icon = icon;
            this.text = text;
            this.color = color;
        }

        Notice action(String button, Runnable action) {
            this.button = button;
            this.action = action;
            return this;
        }

        private int buttonWidth() {
            return button == null ? 0 : Ui.width(button, Ui.Font.SMALL) + 20;
        }

        private int textWidth(int w) {
            // 34 px hold the icon column and padding; a button also takes its width plus 10 px
            // spacing. Example: w=300 with a 50 px button leaves 206 px for text.
            return w - 34 - (button == null ? 0 : buttonWidth() + 10);
        }

        @Override
        public int height(int width) {
            // A button keeps the banner at least 28 px tall so the 16 px pill fits with padding.
            return Math.max(button == null ? 0 : 28, Ui.wrap(text, textWidth(width), Ui.Font.BODY).size() * 11 + 14);
        }

        @Override
        public int gapAfter() {
            return 8;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int h = height(w);
            // Only the RGB of color is kept; the alpha is replaced with a fixed low value for fill
            // and outline.
            Ui.rect(g, x, y, w, h, 8, (color & 0xFFFFFF) | 0x14000000);
            Ui.outline(g, x, y, w, h, 8, (color & 0xFFFFFF) | 0x33000000);
            List<FormattedCharSequence> lines = Ui.wrap(text, textWidth(w), Ui.Font.BODY);
            // Centers the wrapped block vertically; the icon sits 1 px above the first line.
            int lineY = y + (h - lines.size() * 11) / 2 + 1;
            Ui.icon(g, icon, x + 10, lineY - 1, 11, color);
            for (FormattedCharSequence line : lines) {
                g.text(font, line, x + 28, lineY, 0xFFD5DCE8, false);
                lineY += 11;
            }
            if (button != null) {
                int bw = buttonWidth(), bx = x + w - 8 - bw, by = y + (h - 16) / 2;
                pill(g, button, bx, by, bw, true, Ui.inside(mouseX, mouseY, bx, by, bw, 16));
            }
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            if (button == null) return false;
            int bw = buttonWidth(), h = height(w);
            // Hit box must match the pill position computed in draw.
            if (!Ui.inside(mouseX, mouseY, x + w - 8 - bw, y + (h - 16) / 2, bw, 16)) return false;
            HeldixMenuScreen.this.click();
            action.run();
            return true;
        }
    }

    // Label on the left, value on the right.
    private final class Info implements Row, Groupable {
        private final String label;
        private final String value;
        private boolean grouped;

        Info(String label, String value) {
            this.label = label;
            // A null value is shown as "-".
            this.value = value == null ? "-" : value;
        }

        @Override
        public void grouped() {
            grouped = true;
        }

        @Override
        public int height(int width) {
            return grouped ? 24 : 16;
        }

        @Override
        public int gapAfter() {
            // No gap, so consecutive rows join; ungrouped rows are separated by the hline at y +
            // 15.
            return 0;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int pad = grouped ? 12 : 2;
            int ty = grouped ? y + 8 : y + 4;
            // The label may use at most half the width; the value gets the rest minus a 16 px gap
            // and both paddings.
            String shownLabel = Ui.ellipsize(label, w / 2, Ui.Font.BODY);
            Ui.text(g, shownLabel, x + pad, ty, 0xFF9BA6B8, Ui.Font.BODY);
            // The value width follows the label as actually drawn, so a short label leaves more
            // room for the value.
            String shown = Ui.ellipsize(value, w - Ui.width(shownLabel, Ui.Font.BODY) - 16 - pad * 2,
                    Ui.Font.BODY);
            Ui.textRight(g, shown, x + w - pad, ty, 0xFFEEF2F8, Ui.Font.BODY);
            if (!grouped) Ui.hline(g, x, x + w, y + 15, 0x16FFFFFF);
        }
    }

    // Module name, description and an on/off toggle; a click toggles the module.
    private final class ModuleHeader implements Row {
        private final dev.priderix.module.Module module;

        ModuleHeader(dev.priderix.module.Module module) {
            this.module = module;
        }

        @Override
        public int height(int width) {
            return 48;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            boolean on = module.isEnabled();
            float t = animate(module, on ? 1f : 0f);
            // Green accent when the module has a source, blue otherwise.
            int accent = module.source() != null ? 0xFF34D399 : 0xFF3B82F6;
            Ui.rect(g, x, y, w, 48, 10, Ui.lerp(0x0DFFFFFF, (accent & 0xFFFFFF) | 0x1A000000, t));
            Ui.outline(g, x, y, w, 48, 10, Ui.lerp(0x16FFFFFF, (accent & 0xFFFFFF) | 0x66000000, t));
            Ui.rect(g, x + 10, y + 9, 30, 30, 8, Ui.lerp(0x1AFFFFFF, accent, t));
            Ui.icon(g, module.icon(), x + 17, y + 16, 16, Ui.lerp(0xFF9BA6B8, -1, t));
            // 50 px on the left for the icon tile, 70 px on the right for state text and toggle.
            int textW = w - 50 - 70;
            Ui.text(g, Ui.ellipsize(module.name(), textW, Ui.Font.LABEL), x + 50, y + 12, 0xFFEEF2F8,
                    Ui.Font.LABEL);
            Ui.text(g, Ui.ellipsize(module.description(), textW, Ui.Font.SMALL), x + 50, y + 26, 0xFF9BA6B8,
                    Ui.Font.SMALL);
            String state = on ? "Aktiv" : "Aus";
            Ui.textRight(g, state, x + w - 36, y + 20, on ? 0xFF93C5FD : 0xFF667186, Ui.Font.SMALL);
            Ui.toggle(g, x + w - 30, y + 19, t);
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            // Any click on the header toggles the module, not just the toggle switch.
            HeldixMenuScreen.this.click();
            module.toggle();
            return true;
        }

        @Override
        public int gapAfter() {
            return 10;
        }
    }

    // Setting rendered according to its type, elevated inside its group.
    private final class SettingRow implements Row, Groupable {
        private final Setting setting;
        private boolean grouped;
        private static final int SWATCH = 16, SWATCH_GAP = 6;

        SettingRow(Setting setting) {
            this.setting = setting;
        }

        @Override
        public void grouped() {
            grouped = true;
        }

        private boolean hasDescription() {
            return setting.description() != null && !setting.description().isEmpty();
        }

        @Override
        public int height(int width) {
            // Grouped rows are 2 px taller in every variant; paletteY and rowHeight add the same
            // amount.
            int extra = grouped ? 2 : 0;
            // Header row (label + optional description), then a full-width control row.
            if (setting instanceof Setting.Slider) return (hasDescription() ? 44 : 34) + extra;
            if (setting instanceof Setting.Text) return (hasDescription() ? 54 : 44) + extra;
            int base = (hasDescription() ? 34 : 26) + extra;
            // The expanded palette is matched by label, so color settings sharing a label open
            // together.
            if (setting instanceof Setting.Color c && c.label().equals(colorOpen))
                base += paletteHeight(c, width) + 6;
            return base;
        }

        private int controlWidth() {
            // No default branch, so every Setting subtype needs its own case here.
            return switch (setting) {
                case Setting.Toggle t -> 18;
                case Setting.Choice c -> {
                    int max = 0;
                    for (String option : c.options()) max = Math.max(max, Ui.width(option, Ui.Font.LABEL));
                    yield max + 34;
                }
                case Setting.Action a -> Ui.width(a.button(), Ui.Font.LABEL) + 20;
                case Setting.Color c -> 40;
                case Setting.Slider s -> 0;
                case Setting.Text t -> 0;
                // The extra 24 px holds the reset button, which only exists while the mapping is
                // not on its default key.
                case Setting.Key k -> keyChipWidth(k) + (k.mapping().isDefault() ? 0 : 24);
            };
        }

        private int keyChipWidth(Setting.Key key) {
            return Math.max(64, Ui.width(keyText(key), Ui.Font.LABEL) + 22);
        }

        private void drawKey(GuiGraphicsExtractor g, Setting.Key key, int x, int y, int w, int h, int mouseX, int mouseY) {
            KeyMapping mapping = key.mapping();
            boolean capturing = mapping == keyCapture;
            int cw = keyChipWidth(key), cx = x + w - 12 - cw, cy = y + (h - 18) / 2;
            boolean over = Ui.inside(mouseX, mouseY, cx, cy, cw, 18);
            String conflict = keyConflict(mapping);
            // Sine over nanoseconds / 1.6e8 gives one pulse roughly every 1.0 s (2π × 0.16 s). It
            // stays 0 when not capturing; fill alpha then scales between 0.6 and 1.0.
            float pulse = capturing ? 0.5f + 0.5f * (float) Math.sin(System.nanoTime() / 1.6E8) : 0f;
            int fill = capturing ? Ui.withAlpha(0x553B82F6, 0.6f + 0.4f * pulse) : (over ? 0x22FFFFFF : 0x14FFFFFF);
            Ui.rect(g, cx, cy, cw, 18, 6, fill);
            Ui.outline(g, cx, cy, cw, 18, 6, capturing ? 0xFF3B82F6 : (conflict != null ? 0x99FBBF24 : 0x2AFFFFFF));
            int textColor = capturing ? -1 : (mapping.isUnbound() ? 0xFF667186 : 0xFFEEF2F8);
            if (conflict != null && !capturing) {
                Ui.icon(g, "warning", cx + 6, cy + 4, 10, 0xFFFBBF24);
                Ui.text(g, keyText(key), cx + 19, cy + 5, textColor, Ui.Font.LABEL);
            } else {
                Ui.textCentered(g, keyText(key), cx + cw / 2, cy + 5, textColor, Ui.Font.LABEL);
            }
            if (over) Ui.requestTooltip(capturing
                            ? "Neue Taste drücken · Entf = nicht belegt · Esc = abbrechen"
                            : (conflict != null ? "Auch belegt: " + conflict + " · Klick zum Ändern"
                               : "Klick, dann die neue Taste drücken"),
                    mouseX, mouseY);
            if (!mapping.isDefault() && !capturing) {
                int rx = cx - 22;
                boolean overReset = Ui.inside(mouseX, mouseY, rx, cy, 18, 18);
                if (overReset) {
                    Ui.rect(g, rx, cy, 18, 18, 6, 0x22FFFFFF);
                    Ui.requestTooltip("Standard: " + defaultKeyText(mapping), mouseX, mouseY);
                }
                Ui.icon(g, "reset", rx + 4, cy + 4, 10, overReset ? 0xFFEEF2F8 : 0xFF9BA6B8);
            }
            // Remembers the center of the reset button.
            settingCenters.put(key.label() + "#reset", new int[]{cx - 13, cy + 9});
        }

        private boolean clickKey(Setting.Key key, double mouseX, double mouseY, int x, int y, int w, int h) {
            KeyMapping mapping = key.mapping();
            int cw = keyChipWidth(key), cx = x + w - 12 - cw, cy = y + (h - 18) / 2;
            // Same 18 px square that drawKey paints 22 px left of the chip, and only when drawKey
            // shows it (non-default and not capturing).
            if (!mapping.isDefault() && mapping != keyCapture && Ui.inside(mouseX, mouseY, cx - 22, cy, 18, 18)) {
                bindKey(mapping, mapping.getDefaultKey());
                return true;
            }
            // A click on the mapping recorded in captureCancelled is consumed without restarting
            // capture.
            if (mapping == captureCancelled) return true;
            HeldixMenuScreen.this.click();
            // Clicking the chip that is already capturing ends the capture; clicking another chip
            // moves the capture to it.
            keyCapture = mapping == keyCapture ? null : mapping;
            return true;
        }

        // Color palette: width-bound grid of swatches below the header.
        private int paletteColumns(int w) {
            // Usable width leaves 12 px padding per side; one gap is added back because the last
            // swatch has none after it. Example: w=200 gives (200 - 24 + 6) / 22 = 8 columns.
            // Never less than 1, so narrow rows cannot divide by zero.
            return Math.max(1, (w - 24 + SWATCH_GAP) / (SWATCH + SWATCH_GAP));
        }

        private int paletteHeight(Setting.Color color, int w) {
            // Ceiling division for rows. Example: 10 colors in 8 columns give 2 rows, so 2 * 22 -
            // 6 = 38 px. An empty palette gives -6, which the +6 in height() cancels.
            int rows = (color.palette().size() + paletteColumns(w) - 1) / paletteColumns(w);
            return rows * (SWATCH + SWATCH_GAP) - SWATCH_GAP;
        }

        private int paletteY(int y) {
            // Must match the header height used in height() and rowHeight(), or swatches drift off
            // the area reserved for them.
            return y + (hasDescription() ? 34 : 26) + (grouped ? 2 : 0);
        }

        private int[] swatch(int index, int x, int y, int w) {
            int columns = paletteColumns(w);
            return new int[]{x + 12 + (index % columns) * (SWATCH + SWATCH_GAP),
                    paletteY(y) + (index / columns) * (SWATCH + SWATCH_GAP)};
        }

        // Row slice for hit testing / rendering – without a palette it is the full height.
        private int rowHeight(int w) {
            // For a color setting only the header counts, so hits on the palette below are not
            // taken as header hits.
            return setting instanceof Setting.Color ? (hasDescription() ? 34 : 26) + (grouped ? 2 : 0) : height(w);
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int h = height(w);
            boolean hover = Ui.inside(mouseX, mouseY, x, y, w, h);
            float t = HeldixMenuScreen.this.animate(this, hover ? 1.0F : 0.0F);
            // Grouped rows drop their own background and outline and only show an inset hover
            // highlight.
            if (grouped) {
                if (t > 0.01F) {
                    Ui.rect(g, x + 3, y + 2, w - 6, h - 4, 7.0F, Ui.withAlpha(Ui.SURFACE, t));
                }
            } else {
                Ui.rect(g, x, y, w, h, 9.0F, Ui.lerp(Ui.SURFACE, Ui.SURFACE_HOVER, t));
                Ui.outline(g, x, y, w, h, 9.0F, Ui.LINE);
            }
            // Sliders and text fields put their control below the label, across the full width.
            boolean wide = setting instanceof Setting.Slider || setting instanceof Setting.Text;
            int rh = rowHeight(w);
            // Sliders keep 80 px on the right for the value text. Other narrow rows stop the label
            // 8 px before the control.
            int textW = setting instanceof Setting.Slider ? w - 80 : wide ? w - 24 : w - 24 - controlWidth() - 8;
            // With a description, the label and the line 12 px below it are centered as one block
            // about 20 px tall.
            int labelY = hasDescription() ? y + (rh - 20) / 2 : y + (rh - 8) / 2;
            if (wide) {
                labelY = y + 8;
            }
            Ui.text(g, Ui.ellipsize(setting.label(), textW, Ui.Font.LABEL), x + 12, labelY, Ui.TEXT, Ui.Font.LABEL);
            if (hasDescription()) {
                Ui.text(g, Ui.ellipsize(setting.description(), wide ? w - 24 : textW, Ui.Font.SMALL), x + 12,
                        labelY + 12, Ui.MUTED, Ui.Font.SMALL);
            }
            // Controls, text fields and the open palette are all keyed by label, so labels must be
            // unique on a page or rows overwrite each other's entries.
            HeldixMenuScreen.this.settingCenters.put(setting.label(), switch (setting) {
                case Setting.Toggle toggle -> new int[]{x + w - 21, y + h / 2};
                case Setting.Slider s -> new int[]{x + w / 2, y + h - 9};
                case Setting.Text text -> new int[]{x + w / 2, y + h - 16 - (grouped ? 2 : 0)};
                default -> new int[]{x + w - 12 - controlWidth() / 2, y + rh / 2};
            });
            // What the keyboard does on this row: activate it, and adjust it left/right.
            HeldixMenuScreen.this.keyTarget(x, y, w, rh, switch (setting) {
                case Setting.Toggle toggle -> () -> {
                    toggle.set().accept(!toggle.get().getAsBoolean());
                    HeldixMenuScreen.this.click();
                };
                case Setting.Choice choice -> () -> {
                    choice.set().accept(Math.floorMod(choice.get().getAsInt() + 1, choice.options().size()));
                    HeldixMenuScreen.this.click();
                };
                case Setting.Action action -> () -> {
                    HeldixMenuScreen.this.click();
                    action.run().run();
                };
                case Setting.Color color -> () -> {
                    HeldixMenuScreen.this.click();
                    // Activating the open row closes it. Opening another row replaces the single
                    // open label, which closes the previous one.
                    HeldixMenuScreen.this.colorOpen = color.label().equals(HeldixMenuScreen.this.colorOpen) ? null
                            : color.label();
                    HeldixMenuScreen.this.revealPalette = HeldixMenuScreen.this.colorOpen != null;
                };
                case Setting.Text text -> () -> {
                    SearchField textField = HeldixMenuScreen.this.textFields.get(text.label());
                    // Visibility is set during draw, so a field scrolled partly out of the column
                    // cannot be focused from the keyboard.
                    if (textField != null && textField.visible) {
                        HeldixMenuScreen.this.keyMode = false;
                        HeldixMenuScreen.this.setFocused(textField);
                        textField.setFocused(true);
                    }
                };
                case Setting.Slider slider -> null;
                case Setting.Key key -> () -> {
                    HeldixMenuScreen.this.click();
                    // Pressing the same key row again cancels the capture. Mappings are compared
                    // by reference.
                    HeldixMenuScreen.this.keyCapture = key.mapping() == HeldixMenuScreen.this.keyCapture ? null
                            : key.mapping();
                };
            }, switch (setting) {
                case Setting.Slider slider -> direction -> {
                    // Keyboard steps are at least a twentieth of the range, so any slider crosses
                    // in 20 presses or fewer. For example, with min 0, max 100 and step 1 the step
                    // is 5. The value is then snapped.
                    double step = Math.max(slider.step(), (slider.max() - slider.min()) / 20.0);
                    double newValue = slider.snap(slider.get().getAsDouble() + direction * step);
                    // Compared after snapping, so presses at either end change nothing and do not
                    // save the config.
                    if (newValue != slider.get().getAsDouble()) {
                        slider.set().accept(newValue);
                        HeldixConfig.save();
                    }
                };
                case Setting.Choice choice -> direction -> {
                    // floorMod wraps both ways: with 3 options, index 0 minus 1 gives 2. The
                    // options must not be empty, because floorMod by zero throws
                    // ArithmeticException.
                    choice.set().accept(Math.floorMod(choice.get().getAsInt() + direction, choice.options().size()));
                    HeldixMenuScreen.this.click();
                };
                default -> null;
            });
            switch (setting) {
                case Setting.Toggle toggle -> {
                    float on = HeldixMenuScreen.this.animate(setting.label() + "#toggle",
                            toggle.get().getAsBoolean() ? 1.0F : 0.0F);
                    Ui.toggle(g, x + w - 30, y + (h - 10) / 2.0F, on);
                }
                case Setting.Slider s -> drawSlider(g, s, x, y, w, h, mouseX, mouseY);
                case Setting.Choice choice -> {
                    int cw = controlWidth();
                    int cx = x + w - 12 - cw;
                    int cy = y + (h - 18) / 2;
                    boolean over = Ui.inside(mouseX, mouseY, cx, cy, cw, 18.0F);
                    Ui.rect(g, cx, cy, cw, 18.0F, 9.0F, over ? Ui.SURFACE_STRONG : 352321535);
                    Ui.icon(g, "chevron-left", cx + 4, cy + 4, 10.0F, Ui.ACCENT_TEXT);
                    Ui.icon(g, "chevron-right", cx + cw - 14, cy + 4, 10.0F, Ui.ACCENT_TEXT);
                    String value = choice.current();
                    Ui.textCentered(g, value, cx + cw / 2, cy + 5, Ui.TEXT, Ui.Font.LABEL);
                }
                case Setting.Action action -> {
                    int bw = controlWidth();
                    int bx = x + w - 12 - bw;
                    int by = y + (h - 18) / 2;
                    boolean over = Ui.inside(mouseX, mouseY, bx, by, bw, 18.0F);
                    Ui.rect(g, bx, by, bw, 18.0F, 9.0F, over ? Ui.ACCENT_HOVER : Ui.ACCENT);
                    Ui.textCentered(g, action.button(), bx + bw / 2, by + 5, -1, Ui.Font.LABEL);
                }
                case Setting.Color color -> drawColor(g, color, x, y, w, rh, mouseX, mouseY);
                case Setting.Key key -> drawKey(g, key, x, y, w, h, mouseX, mouseY);
                case Setting.Text text -> {
                    SearchField field = HeldixMenuScreen.this.textFields.get(text.label());
                    if (field != null) {
                        // The field is 20 px tall and sits 26 px above the row bottom. Grouped
                        // rows lift it 2 px more to match their inset background.
                        int fy = y + h - 26 - (grouped ? 2 : 0);
                        field.setX(x + 12);
                        field.setY(fy);
                        field.setWidth(w - 24);
                        // Only usable while it lies wholly inside the visible column.
                        field.visible = fy >= HeldixMenuScreen.this.bodyY
                                && fy + 20 <= HeldixMenuScreen.this.bodyY + HeldixMenuScreen.this.bodyH;
                        // A focused field is left alone so typing isn't overwritten. Otherwise it
                        // re-syncs whenever the setting changed elsewhere.
                        if (!field.isFocused() && !field.getValue().equals(text.get().get())) {
                            field.setValue(text.get().get());
                        }
                    }
                }
            }
        }

        private void drawColor(GuiGraphicsExtractor g, Setting.Color color, int x, int y, int w, int rh, int mouseX,
                int mouseY) {
            // One shot: the flag is cleared on the first draw after opening. Scrolling brings the
            // palette's bottom plus a 6 px margin into view. For example, a bottom at 410 with the
            // column ending at 400 adds 16 to the scroll, clamped to 0..maxScroll.
            if (color.label().equals(HeldixMenuScreen.this.colorOpen) && HeldixMenuScreen.this.revealPalette) {
                HeldixMenuScreen.this.revealPalette = false;
                int bottom = y + height(w);
                if (bottom > HeldixMenuScreen.this.bodyY + HeldixMenuScreen.this.bodyH) {
                    HeldixMenuScreen.this.scroll = Math.clamp(HeldixMenuScreen.this.scroll + bottom
                            - (HeldixMenuScreen.this.bodyY + HeldixMenuScreen.this.bodyH) + 6.0, 0.0,
                            HeldixMenuScreen.this.maxScroll());
                }
            }
            int current = color.get().getAsInt();
            int cw = controlWidth();
            int cx = x + w - 12 - cw;
            int cy = y + (rh - 18) / 2;
            boolean open = color.label().equals(HeldixMenuScreen.this.colorOpen);
            boolean over = Ui.inside(mouseX, mouseY, cx, cy, cw, 18.0F);
            Ui.rect(g, cx, cy, cw, 18.0F, 9.0F, !over && !open ? 352321535 : Ui.SURFACE_STRONG);
            // The swatch is forced opaque whatever alpha the stored color has.
            Ui.rect(g, cx + 4, cy + 3, 18.0F, 12.0F, 6.0F, current | 0xff000000);
            Ui.outline(g, cx + 4, cy + 3, 18.0F, 12.0F, 6.0F, Ui.LINE_STRONG);
            Ui.icon(g, open ? "chevron-down" : "chevron-right", cx + cw - 15, cy + 4, 10.0F, Ui.ACCENT_TEXT);
            if (!open) {
                return;
            }
            List<Integer> palette = color.palette();
            for (int i = 0; i < palette.size(); i++) {
                int[] s = swatch(i, x, y, w);
                HeldixMenuScreen.this.settingCenters.put(color.label() + "#" + i, new int[]{s[0] + 8, s[1] + 8});
                int value = palette.get(i);
                // Selection ignores alpha, while the default-dot test below compares the full
                // value.
                boolean selected = (value | 0xff000000) == (current | 0xff000000);
                boolean hover = Ui.inside(mouseX, mouseY, s[0], s[1], 16.0F, 16.0F);
                if (selected) {
                    Ui.rect(g, s[0] - 2, s[1] - 2, 20.0F, 20.0F, 10.0F, -1);
                } else if (hover) {
                    Ui.rect(g, s[0] - 2, s[1] - 2, 20.0F, 20.0F, 10.0F, Ui.LINE_STRONG);
                }
                Ui.circle(g, s[0] + 8.0F, s[1] + 8.0F, 8.0F, value | 0xff000000);
                // A dot marks the default color.
                if (value == color.defaultColor()) {
                    Ui.circle(g, s[0] + 8.0F, s[1] + 8.0F, 2.0F, -1728053248);
                }
            }
        }

        private void drawSlider(GuiGraphicsExtractor g, Setting.Slider slider, int x, int y, int w, int h, int mouseX,
                int mouseY) {
            double value = slider.get().getAsDouble();
            String shown = slider.format().apply(value);
            Ui.textRight(g, shown, x + w - 12, y + 8, Ui.ACCENT_TEXT, Ui.Font.LABEL);
            float tx = x + 12;
            float tw = w - 24;
            float ty = y + h - 11;
            // A value outside min..max gives t outside 0..1. The clamp below keeps the fill inside
            // the track.
            float t = (float) ((value - slider.min()) / (slider.max() - slider.min()));
            Ui.rect(g, tx, ty, tw, 4.0F, 2.0F, 620756991);
            float fill = tw * Math.clamp(t, 0.0F, 1.0F);
            if (fill > 0.0F) {
                Ui.rect(g, tx, ty, fill, 4.0F, 2.0F, Ui.ACCENT);
            }
            // The knob grows while this slider is dragged or the mouse is over the track band.
            boolean active = HeldixMenuScreen.this.dragging == slider
                    || Ui.inside(mouseX, mouseY, tx - 3.0F, ty - 6.0F, tw + 6.0F, 16.0F);
            float knob = active ? 5.5F : 4.5F;
            Ui.circle(g, tx + fill, ty + 2.0F, knob + 1.0F, 1426063360);
            Ui.circle(g, tx + fill, ty + 2.0F, knob, -1);
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            int h = height(w);
            switch (setting) {
                case Setting.Toggle toggle -> {
                    toggle.set().accept(!toggle.get().getAsBoolean());
                    HeldixMenuScreen.this.click();
                    return true;
                }
                case Setting.Slider slider -> {
                    float tx = x + 12;
                    float tw = w - 24;
                    float ty = y + h - 11;
                    // The hit band is wider than the drawn hover band (6 px instead of 3 on each
                    // side, 20 px instead of 16 high). Clicks elsewhere on a slider row are not
                    // consumed.
                    if (!Ui.inside(mouseX, mouseY, tx - 6.0F, ty - 9.0F, tw + 12.0F, 20.0F)) {
                        return false;
                    }
                    // The track's left edge and width are kept so the drag can continue between
                    // frames. dragTo then applies the press position at once, so a click jumps the
                    // knob there.
                    HeldixMenuScreen.this.dragging = slider;
                    HeldixMenuScreen.this.dragX = tx;
                    HeldixMenuScreen.this.dragW = tw;
                    HeldixMenuScreen.this.dragTo(mouseX);
                    return true;
                }
                case Setting.Choice choice -> {
                    int cw = controlWidth();
                    // The left half of the control steps back, everything else steps forward.
                    boolean back = mouseX < x + w - 12 - cw / 2.0 && mouseX >= x + w - 12 - cw;
                    int size = choice.options().size();
                    choice.set().accept(Math.floorMod(choice.get().getAsInt() + (back ? -1 : 1), size));
                    HeldixMenuScreen.this.click();
                    return true;
                }
                case Setting.Action action -> {
                    int bw = controlWidth();
                    // Only the button's column, over the full row height, triggers the action.
                    if (!Ui.inside(mouseX, mouseY, x + w - 12 - bw, y, bw, h)) {
                        return false;
                    }
                    HeldixMenuScreen.this.click();
                    action.run().run();
                    return true;
                }
                case Setting.Color color -> {
                    // While this palette is open, clicks below the control line go to the
                    // swatches. A click that hits no swatch returns false and leaves the palette
                    // open.
                    if (color.label().equals(HeldixMenuScreen.this.colorOpen) && mouseY >= y + rowHeight(w)) {
                        List<Integer> palette = color.palette();
                        for (int i = 0; i < palette.size(); i++) {
                            int[] s = swatch(i, x, y, w);
                            if (Ui.inside(mouseX, mouseY, s[0] - 2, s[1] - 2, 20.0F, 20.0F)) {
                                HeldixMenuScreen.this.click();
                                color.set().accept(palette.get(i));
                                // Picking a swatch also closes the palette.
                                HeldixMenuScreen.this.colorOpen = null;
                                return true;
                            }
                        }
                        return false;
                    }
                    HeldixMenuScreen.this.click();
                    HeldixMenuScreen.this.colorOpen = color.label().equals(HeldixMenuScreen.this.colorOpen) ? null
                            : color.label();
                    HeldixMenuScreen.this.revealPalette = HeldixMenuScreen.this.colorOpen != null;
                    return true;
                }
                case Setting.Key key -> {
                    return clickKey(key, mouseX, mouseY, x, y, w, h);
                }
                case Setting.Text text -> {
                    SearchField field = HeldixMenuScreen.this.textFields.get(text.label());
                    if (field == null) {
                        return false;
                    }
                    // Scroll the row fully into view before focusing its field.
                    if (y + h > HeldixMenuScreen.this.bodyY + HeldixMenuScreen.this.bodyH) {
                        HeldixMenuScreen.this.scroll = Math.clamp(HeldixMenuScreen.this.scroll
                                + (y + h - HeldixMenuScreen.this.bodyY - HeldixMenuScreen.this.bodyH), 0.0,
                                HeldixMenuScreen.this.maxScroll());
                    } else if (y < HeldixMenuScreen.this.bodyY) {
                        HeldixMenuScreen.this.scroll = Math.clamp(HeldixMenuScreen.this.scroll
                                - (HeldixMenuScreen.this.bodyY - y), 0.0, HeldixMenuScreen.this.maxScroll());
                    }
                    HeldixMenuScreen.this.setFocused(field);
                    field.setFocused(true);
                    return true;
                }
            }
        }

    }

    /** A grid of selectable labels, one of them active. */
    private final class Chips implements Row {
        private final List<String> labels;
        private final int cols;
        private final IntSupplier active;
        private final IntConsumer select;

        Chips(List<String> labels, int cols, IntSupplier active, IntConsumer select) {
            this.labels = labels;
            this.cols = cols;
            this.active = active;
            this.select = select;
        }

        private int columns(int w) {
            // Each chip needs 76 px plus a 6 px gap. For example, a width of 250 gives 256 / 82 =
            // 3 columns, each (250 - 12) / 3 = 79 px, never fewer than 1 and never more than cols.
            return Math.max(1, Math.min(cols, (w + 6) / 82));
        }

        /** x, y and width of the chip at {@code index}. */
        int[] cell(int index, int x, int y, int w) {
            int c = columns(w);
            int cw = (w - 6 * (c - 1)) / c;
            // Row-major order: with 3 columns, index 4 is column 1, row 1.
            return new int[]{x + index % c * (cw + 6), y + index / c * 28, cw};
        }

        @Override
        public int height(int width) {
            int c = columns(width);
            // Ceiling of labels / columns rows, 28 px each (a 22 px chip and a 6 px gap), minus
            // the last gap. For example, 7 labels in 3 columns give 3 × 28 - 6 = 78. No labels
            // give -6.
            return (labels.size() + c - 1) / c * 28 - 6;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int current = active.getAsInt();
            for (int i = 0; i < labels.size(); i++) {
                int[] cell = cell(i, x, y, w);
                boolean on = i == current;
                boolean hover = Ui.inside(mouseX, mouseY, cell[0], cell[1], cell[2], CHIP_H);
                Ui.rect(g, cell[0], cell[1], cell[2], CHIP_H, 8.0F, on ? Ui.ACCENT_SOFT : hover ? Ui.SURFACE_HOVER : Ui.SURFACE);
                Ui.outline(g, cell[0], cell[1], cell[2], CHIP_H, 8.0F, on ? Ui.ACCENT_LINE : Ui.LINE);
                String label = Ui.ellipsize(labels.get(i), cell[2] - 10, Ui.Font.LABEL);
                Ui.textCentered(g, label, cell[0] + cell[2] / 2, cell[1] + 7, on ? Ui.TEXT : Ui.MUTED, Ui.Font.LABEL);
            }
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            for (int i = 0; i < labels.size(); i++) {
                int[] cell = cell(i, x, y, w);
                if (Ui.inside(mouseX, mouseY, cell[0], cell[1], cell[2], CHIP_H)) {
                    HeldixMenuScreen.this.click();
                    select.accept(i);
                    return true;
                }
            }
            return false;
        }
    }

    /** The module cards: click toggles a module, the gear opens its settings. */
    private final class ModuleGrid implements Row {
        private final List<dev.priderix.module.Module> modules;

        ModuleGrid(List<dev.priderix.module.Module> modules) {
            this.modules = modules;
        }

        private int columns(int w) {
            // Each card needs 118 px plus an 8 px gap, and there are 1 to 5 columns. For example,
            // a width of 500 gives 508 / 126 = 4 columns of (500 - 24) / 4 = 119 px.
            return Math.clamp((w + GAP) / (TILE_MIN_W + GAP), 1, 5);
        }

        /** x, y and width of the card at {@code index}. */
        int[] cell(int index, int x, int y, int w) {
            int c = columns(w);
            int cw = (w - GAP * (c - 1)) / c;
            return new int[]{x + index % c * (cw + GAP), y + index / c * (TILE_H + GAP), cw};
        }

        @Override
        public int height(int width) {
            int c = columns(width);
            // 74 px per row: a 66 px card and an 8 px gap, minus the last gap.
            return (modules.size() + c - 1) / c * (TILE_H + GAP) - GAP;
        }

        private boolean onSettings(dev.priderix.module.Module module, double mouseX, double mouseY, int[] cell) {
            // Modules without settings have no gear, so a click on that corner toggles them like
            // the rest of the card.
            return !module.settings().isEmpty()
                    && Ui.inside(mouseX, mouseY, cell[0] + cell[2] - 26, cell[1] + 7, 20.0F, 20.0F);
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            for (int i = 0; i < modules.size(); i++) {
                dev.priderix.module.Module module = modules.get(i);
                int[] cell = cell(i, x, y, w);
                int cx = cell[0];
                int cy = cell[1];
                int cw = cell[2];
                boolean on = module.isEnabled();
                boolean hover = Ui.inside(mouseX, mouseY, cx, cy, cw, TILE_H);
                float t = HeldixMenuScreen.this.animate(module, on ? 1.0F : 0.0F);
                float h = HeldixMenuScreen.this.animate("hover#" + module.id(), hover ? 1.0F : 0.0F);
                // Modules with a source get the other accent and show the source in place of the
                // description.
                int accent = module.source() != null ? Ui.SUCCESS : Ui.ACCENT;
                // The accent keeps its RGB but takes alpha 0x17 here, 0x26 on hover and 0x80 for
                // the outline.
                int base = Ui.lerp(Ui.SURFACE, accent & 0xffffff | 0x17000000, t);
                Ui.rect(g, cx, cy, cw, TILE_H, 10.0F,
                        Ui.lerp(base, Ui.lerp(Ui.SURFACE_HOVER, accent & 0xffffff | 0x26000000, t), h));
                Ui.outline(g, cx, cy, cw, TILE_H, 10.0F, Ui.lerp(Ui.LINE, accent & 0xffffff | 0x80000000, t));
                Ui.rect(g, cx + 10, cy + 10, 26.0F, 26.0F, 8.0F, Ui.lerp(Ui.LINE, accent, t));
                Ui.icon(g, module.icon(), cx + 16, cy + 16, 14.0F, Ui.lerp(Ui.MUTED, -1, t));
                boolean hasSettings = !module.settings().isEmpty();
                if (hasSettings) {
                    boolean overGear = onSettings(module, mouseX, mouseY, cell);
                    if (overGear) {
                        Ui.rect(g, cx + cw - 26, cy + 7, 20.0F, 20.0F, 6.0F, Ui.SURFACE_STRONG);
                    }
                    Ui.icon(g, "options", cx + cw - 21, cy + 12, 10.0F, overGear ? Ui.TEXT : Ui.FAINT);
                    if (overGear) {
                        Ui.requestTooltip("Einstellungen", mouseX, mouseY);
                    }
                }
                // The name stops short of the toggle on the right.
                int textW = cw - 20 - 24;
                Ui.text(g, Ui.ellipsize(module.name(), textW, Ui.Font.LABEL), cx + 10, cy + 42, Ui.TEXT, Ui.Font.LABEL);
                String description = module.source() != null ? module.source() : module.description();
                Ui.text(g, Ui.ellipsize(description, cw - 20, Ui.Font.SMALL), cx + 10, cy + 54,
                        module.source() != null ? -9508937 : Ui.MUTED, Ui.Font.SMALL);
                Ui.toggle(g, cx + cw - 28, cy + 41, t);
            }
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            // Cells never overlap, so the first hit is the only one.
            int i = 0;
            while (i < modules.size()) {
                int[] cell = cell(i, x, y, w);
                if (!Ui.inside(mouseX, mouseY, cell[0], cell[1], cell[2], TILE_H)) {
                    i++;
                    continue;
                }
                dev.priderix.module.Module module = modules.get(i);
                HeldixMenuScreen.this.click();
                // The gear is tested before the card, so clicking it opens the settings without
                // toggling the module.
                if (onSettings(module, mouseX, mouseY, cell)) {
                    HeldixMenuScreen.this.openSubmenu(module);
                } else {
                    module.toggle();
                }
                return true;
            }
            return false;
        }
    }

    /** The player avatar and the panel listing every capability of what you wear. */
    private final class CapeShowcase implements Row {
        private static final int H = 124;

        @Override
        public int height(int width) {
            return H;
        }

        @Override
        public int gapAfter() {
            return 10;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int width, int mx, int my) {
            dev.priderix.cosmetic.Capes.Cape selected =
                    dev.priderix.cosmetic.Capes.selected();
            // A hovered tile wins over the equipped cape. Hovering the empty "no cape"
            // tile is a choice to preview a plain avatar, not to keep this cape.
            Object shown =
                    capeHoverShown != NO_HOVER
                            ? capeHoverShown
                            : selected == null ? NO_CAPE : selected;
            dev.priderix.cosmetic.Capes.Cape cape =
                    shown instanceof dev.priderix.cosmetic.Capes.Cape c ? c : null;
            // Hovering the tile that is already equipped gives cape == selected, so no preview is
            // shown. Hovering the empty tile while nothing is equipped gives null == null, which
            // also counts as no preview.
            boolean preview = capeHoverShown != NO_HOVER && cape != selected;

            // The avatar panel takes a third of the width, kept within 84 to 128. For example,
            // width 300 gives 100, width 600 gives 128, and width 200 gives 84.
            int pw = Math.clamp(width / 3, 84, 128);
            Ui.rect(g, x, y, pw, H, 12f, 318767103);
            Ui.outline(g, x, y, pw, H, 12f, Ui.LINE);
            Ui.rect(g, x + pw / 2f - 24, y + H - 17, 48, 7, 3.5f, 805306368);

            dev.priderix.cosmetic.Capes.drawPlayer(
                    g,
                    Shell.skin(minecraft).get(),
                    cape,
                    x + 4,
                    y + 6,
                    x + pw - 4,
                    y + H - 8,
                    (System.nanoTime() - capeStart) / 1_000_000_000f);

            int tx = x + pw + 14;
            int tw = width - pw - 14;
            // The eyebrow says what the avatar shows, so a preview can never be
            // mistaken for the choice that is actually equipped.
            Ui.text(
                    g,
                    preview ? "VORSCHAU" : "DEIN CAPE",
                    tx,
                    y + 6,
                    preview ? Ui.ACCENT_TEXT : Ui.FAINT,
                    Ui.Font.SMALL);
            String name = cape != null ? cape.name() : "Kein Cape";
            Ui.text(g, Ui.ellipsize(name, tw, Ui.Font.TITLE), tx, y + 25, Ui.TEXT, Ui.Font.TITLE);
            // A named nothing says what it stands for instead of dangling bare.
            String description = cape != null
                    ? cape.description()
                    : "Ohne Heldix-Cape. Ein Cape deines Minecraft-Kontos bleibt sichtbar.";
            int ly = y + 45;
            List<FormattedCharSequence> lines = Ui.wrap(description, tw, Ui.Font.BODY);
            // The cape description is cut to three lines. Anything beyond is dropped without an
            // ellipsis.
            for (int i = 0; i < Math.min(3, lines.size()); i++) {
                g.text(minecraft.font, lines.get(i), tx, ly, Ui.MUTED, false);
                ly += 11;
            }
            if (preview) {
                Ui.text(g, "Klicken zum Ausw\u00e4hlen", tx, ly + 3, Ui.FAINT, Ui.Font.SMALL);
            }

            // Every gate a cape passes through, laid out as one row of pills.
            int px = tx;
            int py = y + H - 20;
            dev.priderix.config.HeldixConfig.Data config =
                    dev.priderix.config.HeldixConfig.get();
            List<String[]> pills = new ArrayList<>();
            // Custom capes never count as shared. Other capes count only while social is online
            // and the player has made themselves visible.
            boolean shared =
                    cape != null
                            && !cape.custom()
                            && dev.priderix.social.Social.online()
                            && config.socialVisible;
            pills.add(new String[] {"eye", shared ? "Andere Heldix-Spieler sehen es" : "Nur für dich sichtbar"});
            if (cape != null && cape.glows() && config.capeGlow) {
                pills.add(new String[] {"sparkles", "Leuchtet im Dunkeln"});
            }
            if (cape != null && cape.animated() && config.capeAnimation) {
                pills.add(new String[] {"play", "Animiert"});
            }
            if (cape != null && config.capeElytra) {
                pills.add(new String[] {"check", "Auch auf der Elytra"});
            }
            // Pills are placed left to right, and the first one that overflows ends the row.
            // Later, shorter pills are not tried. The visibility pill is added first so it is the
            // last to be dropped.
            for (String[] p : pills) {
                // The width must match what pill() measures, text width + 24. If they differ, the
                // overflow check and the drawn pill disagree.
                int pillW = Ui.width(p[1], Ui.Font.SMALL) + 24;
                if (px + pillW > x + width) {
                    break;
                }
                px += pill(g, px, py, p[0], p[1]) + 6;
            }
        }

        /**
         * Returns the pill width so the caller can advance past it.
         */
        private int pill(GuiGraphicsExtractor g, int x, int y, String icon, String text) {
            int pw = Ui.width(text, Ui.Font.SMALL) + 24;
            Ui.rect(g, x, y, pw, 16, 8, Ui.SURFACE);
            Ui.outline(g, x, y, pw, 16, 8, Ui.LINE);
            Ui.icon(g, icon, x + 6, y + 4, 8, Ui.MUTED);
            Ui.text(g, text, x + 17, y + 5, Ui.MUTED, Ui.Font.SMALL);
            return pw;
        }
    }

    private final class CapeGrid implements Row {
        private static final int MIN_W = 58;

        private static final int TILE = 84;
        private final List<Object> capes;

        CapeGrid(List<Object> capes) {
            this.capes = capes;
        }

        private int columns(int width) {
            // As many columns as fit at the minimum tile width, between 3 and 8.
            return Math.clamp((width + 8) / (MIN_W + 8), 3, 8);
        }

        /** {x, y, width} of the tile at {@code index}. */
        int[] cell(int index, int x, int y, int width) {
            int c = columns(width);
            // Tile width after the 8px gutters. For example, width 400 with 6 columns gives (400 -
            // 40) / 6 = 60. When the column count is forced up to 3, tiles can fall below MIN_W:
            // width 150 gives 44.
            int cw = (width - 8 * (c - 1)) / c;
            return new int[] {x + (index % c) * (cw + 8), y + (index / c) * (TILE + 8), cw};
        }

        @Override
        public int height(int width) {
            int c = columns(width);
            // Rows are rounded up and the trailing 8px gap is dropped. For example, 7 capes in 6
            // columns make 2 rows: 2 * 92 - 8 = 184.
            return ((capes.size() + c - 1) / c) * (TILE + 8) - 8;
        }

        private boolean isSelected(Object entry, dev.priderix.cosmetic.Capes.Cape selected) {
            // The empty tile counts as selected exactly when no cape is equipped.
            return entry == NO_CAPE ? selected == null : entry == selected;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int width, int mx, int my) {
            dev.priderix.cosmetic.Capes.Cape selected =
                    dev.priderix.cosmetic.Capes.selected();
            for (int i = 0; i < capes.size(); i++) {
                Object entry = capes.get(i);
                int[] cell = cell(i, x, y, width);
                int cx = cell[0], cy = cell[1], cw = cell[2];
                boolean on = isSelected(entry, selected);
                boolean hover = Ui.inside(mx, my, cx, cy, cw, TILE);
                float t = animate(entry, on ? 1 : 0);
                // The prefixed identity key keeps the hover fade separate from the selection fade,
                // which is keyed on the entry object itself. Both fades belong to the same tile.
                float hv = animate("cape-hover#" + System.identityHashCode(entry), hover ? 1 : 0);
                if (hover) {
                    capeHover = entry; // reports onto the showcase
                }
                Ui.rect(
                        g,
                        cx,
                        cy,
                        cw,
                        TILE,
                        10f,
                        Ui.lerp(Ui.lerp(0x0DFFFFFF, 0x18FFFFFF, hv), 0x2B3B82F6, t));
                Ui.outline(
                        g,
                        cx,
                        cy,
                        cw,
                        TILE,
                        10f,
                        Ui.lerp(0x16FFFFFF, 0x993B82F6, t));

                float ih = 46;
                float iw = ih * 10f / 16f; // real front proportions
                float ix = cx + (cw - iw) / 2;
                // A hovered preview lifts by up to 1.5px as the hover fade runs.
                float iy = cy + 9 - hv * 1.5f;
                String name;
                if (entry instanceof dev.priderix.cosmetic.Capes.Cape cape) {
                    Ui.shadow(g, ix, iy, iw, ih, 0.35f);
                    dev.priderix.cosmetic.Capes.drawFront(g, cape, ix, iy, iw, ih, 1);
                    Ui.outline(g, ix, iy, iw, ih, 0, 0x33000000);
                    name = cape.name();
                    // Custom capes show their description as a tooltip.
                    if (hover && cape.custom()) {
                        Ui.requestTooltip(cape.description(), mx, my);
                    }
                    // Only one top-left badge is shown per tile. Team-only wins over reward-only,
                    // and the glow badge appears only when neither applies and glow is switched
                    // on.
                    if (cape.teamOnly()) {
                        // Locked for anyone outside the team.
                        boolean locked = !dev.priderix.cosmetic.Cosmetics.team();
                        Ui.circle(g, cx + 10, cy + 10, 6, 0x66000000);
                        Ui.icon(
                                g,
                                locked ? "lock" : "shield",
                                cx + 5,
                                cy + 5,
                                10,
                                locked ? 0xFFFBBF24 : 0xFFFDE68A);
                        if (hover) {
                            Ui.requestTooltip(
                                    locked
                                            ? "Nur für das PrideRix-Team"
                                            : "Nur fürs Team \u2013 du darfst es tragen",
                                    mx,
                                    my);
                        }
                    } else if (cape.unlockOnly()) {
                        // Earned through invitations.
                        boolean locked = cape.lockReason() != null;
                        Ui.circle(g, cx + 10, cy + 10, 6, 0x66000000);
                        Ui.icon(
                                g,
                                locked ? "lock" : "star",
                                cx + 5,
                                cy + 5,
                                10,
                                locked ? 0xFFFBBF24 : 0xFFFDE68A);
                        if (hover) {
                            Ui.requestTooltip(
                                    locked
                                            ? "Belohnung für Einladungen \u2013 lade Freunde ein (Freunde \u2192 Freunde einladen)"
                                            : "Belohnung für Einladungen \u2013 freigeschaltet",
                                    mx,
                                    my);
                        }
                    } else if (cape.glows() && dev.priderix.config.HeldixConfig.get().capeGlow) {
                        Ui.circle(g, cx + 10, cy + 10, 6, 0x66000000);
                        Ui.icon(g, "sparkles", cx + 5, cy + 5, 10, 0xFFFDE68A);
                    }
                } else {
                    Ui.outline(g, ix, iy, iw, ih, 4, 0x2AFFFFFF);
                    Ui.icon(
                            g,
                            "close",
                            ix + iw / 2 - 6,
                            iy + ih / 2 - 6,
                            12,
                            Ui.FAINT);
                    name = "Ohne";
                }
                Ui.textCentered(
                        g,
                        Ui.ellipsize(name, cw - 8, Ui.Font.SMALL),
                        cx + cw / 2,
                        cy + TILE - 18,
                        on ? Ui.TEXT : Ui.MUTED,
                        Ui.Font.SMALL);

                // The check badge fades with the selection animation and is not drawn once it has
                // all but faded out.
                if (t > 0.01f) {
                    Ui.circle(g, cx + cw - 10, cy + 10, 6, Ui.withAlpha(0xFF3B82F6, t));
                    Ui.icon(g, "check", cx + cw - 14, cy + 6, 8, Ui.withAlpha(0xFFFFFFFF, t));
                }
            }
        }

        @Override
        public boolean click(double mx, double my, int x, int y, int width) {
            // The first tile under the pointer handles the click. Gated tiles count as handled
            // too, so the click goes no further.
            for (int i = 0; i < capes.size(); i++) {
                int[] cell = cell(i, x, y, width);
                if (Ui.inside(mx, my, cell[0], cell[1], cell[2], TILE)) {
                    HeldixMenuScreen.this.click();
                    Object entry = capes.get(i);
                    // Gated capes say why and never equip.
                    if (entry instanceof dev.priderix.cosmetic.Capes.Cape gate
                            && gate.teamOnly()
                            && !dev.priderix.cosmetic.Cosmetics.team()) {
                        // The message is stamped with the time and marked as not ok, so the
                        // showcase can show it as a refusal.
                        capeMessage =
                                "\u201e" + gate.name() + "\u201c gibt es nur für das PrideRix-Team.";
                        capeMessageOk = false;
                        capeMessageAt = System.currentTimeMillis();
                        return true;
                    }
                    if (entry instanceof dev.priderix.cosmetic.Capes.Cape gate
                            && gate.lockReason() != null) {
                        capeMessage = unlockText(gate.name());
                        capeMessageOk = false;
                        capeMessageAt = System.currentTimeMillis();
                        return true;
                    }
                    // The empty tile passes null here, which unequips. This is why NO_CAPE and
                    // NO_HOVER exist: null must stay free to mean "equip none".
                    dev.priderix.cosmetic.Capes.select(
                            entry instanceof dev.priderix.cosmetic.Capes.Cape cape ? cape : null);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The 3D mirror of the cape showcase for the cosmetics pages: the player avatar
     * wearing the hovered item (else the one you chose), and what that item means.
     */
    private final class CosmeticShowcase implements Row {
        private static final int H = 150;

        private final String slot;

        CosmeticShowcase(String slot) {
            this.slot = slot;
        }

        @Override
        public int height(int width) {
            return H;
        }

        @Override
        public int gapAfter() {
            return 10;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int width, int mx, int my) {
            String chosen = dev.priderix.cosmetic.Cosmetics.mine(slot);
            dev.priderix.cosmetic.CosmeticCatalog.Item selected =
                    dev.priderix.cosmetic.CosmeticCatalog.item(chosen, slot);
            boolean hovering = cosmeticHoverShown != NO_HOVER;
            dev.priderix.cosmetic.CosmeticCatalog.Item item =
                    hovering
                            ? cosmeticHoverShown
                                    instanceof dev.priderix.cosmetic.CosmeticCatalog.Item hovered
                                            ? hovered
                                            : null
                            : selected;
            // Hovering another item previews it; hovering the current one keeps it.
            boolean preview = hovering && item != selected;
            // Dress the avatar in your own cosmetics with this slot swapped for the shown item.
            cosmeticDress.copyOwn();
            cosmeticDress.set(slot, item == null ? null : item.id());

            // Two fifths of the width, between 104 and a slot-dependent cap. For example, width
            // 300 gives 120. Width 500 gives 150, or 190 for the companion slot.
            int pw = Math.clamp(width * 2 / 5, 104, slot.equals("companion") ? 190 : 150);
            Ui.rect(g, x, y, pw, H, 12f, 318767103);
            Ui.outline(g, x, y, pw, H, 12f, Ui.LINE);
            Ui.rect(g, x + pw / 2f - 26, y + H - 17, 52, 7, 3.5f, 805306368);

            // This uses the same clock as the cape avatar, so both showcases share one animation
            // phase.
            float seconds = (System.nanoTime() - capeStart) / 1_000_000_000f;

            // Each slot turns its avatar its own way.
            float bodyRot =
                    switch (slot) {
                        // The aura slot spins a full turn every 15 s (360 / 24). The other slots
                        // sway: back by ±38° around 0, companion by ±15° around 215, and the rest
                        // by ±30° around 208.
                        case "aura" -> 180f + (seconds * 24) % 360f;
                        case "back" -> (float) Math.sin(seconds * 0.6) * 38f;
                        case "companion" -> 215f + (float) Math.sin(seconds * 0.5) * 15f;
                        default -> 208f + (float) Math.sin(seconds * 0.6) * 30f;
                    };
            float zoom = slot.equals("companion") ? 0.72f : slot.equals("head") ? 0.92f : 0.9f;
            float focus = slot.equals("companion") ? 1.2f : slot.equals("head") ? 1.05f : -1f;
            dev.priderix.cosmetic.Capes.drawFigure(
                    g,
                    Shell.skin(minecraft).get(),
                    dev.priderix.cosmetic.Capes.own(),
                    cosmeticDress,
                    x + 4,
                    y + 6,
                    x + pw - 4,
                    y + H - 8,
                    seconds,
                    bodyRot,
                    zoom,
                    focus);

            int tx = x + pw + 14;
            int tw = width - pw - 14;
            Ui.text(
                    g,
                    preview ? "VORSCHAU" : "DU TRÄGST",
                    tx,
                    y + 6,
                    preview ? Ui.ACCENT_TEXT : Ui.FAINT,
                    Ui.Font.SMALL);
            // Hovering the empty tile says wearing nothing; otherwise nothing is chosen.
            String name =
                    item != null
                            ? item.name()
                            : hovering ? "Ohne" : "Nichts gewählt";
            Ui.text(g, Ui.ellipsize(name, tw, Ui.Font.TITLE), tx, y + 25, Ui.TEXT, Ui.Font.TITLE);

            // An item with an empty description falls back to its slot name, so the line is never
            // blank.
            String description =
                    item != null
                            ? (item.description().isEmpty()
                                    ? dev.priderix.cosmetic.Cosmetics.slotName(slot)
                                    : item.description())
                            : "In \u201e" + dev.priderix.cosmetic.Cosmetics.slotName(slot) + "\u201c trägst du nichts.";
            int ly = y + 45;
            List<FormattedCharSequence> lines = Ui.wrap(description, tw, Ui.Font.BODY);
            // Four lines fit here because this panel is taller than the cape showcase (150 vs
            // 124).
            for (int i = 0; i < Math.min(4, lines.size()); i++) {
                g.text(minecraft.font, lines.get(i), tx, ly, Ui.MUTED, false);
                ly += 11;
            }
            if (preview) {
                // A locked item says why instead of offering the click.
                String lock = dev.priderix.cosmetic.Cosmetics.lockReason(item);
                Ui.text(
                        g,
                        lock != null ? lock : "Klicken zum Anlegen",
                        tx,
                        ly + 3,
                        lock != null ? Ui.WARNING : Ui.FAINT,
                        Ui.Font.SMALL);
            }

            // Pills: who sees the item, then its flags.
            int px = tx;
            int py = y + H - 20;
            dev.priderix.config.HeldixConfig.Data config =
                    dev.priderix.config.HeldixConfig.get();
            List<String[]> pills = new ArrayList<>();
            // Unlike the cape showcase, sharing here does not depend on the item itself, only on
            // being online and visible.
            boolean shared = dev.priderix.social.Social.online() && config.socialVisible;
            if (item != null) {
                pills.add(
                        new String[] {
                            "eye",
                            shared ? "Andere Heldix-Spieler sehen es" : "Nur für dich sichtbar"
                        });
                if (item.teamOnly()) {
                    pills.add(new String[] {"lock", "Nur fürs Team"});
                }
                if (item.unlockOnly()) {
                    pills.add(
                            new String[] {
                                dev.priderix.cosmetic.Cosmetics.unlocked(item.id()) ? "star" : "lock",
                                "Belohnung"
                            });
                }
                if (item.manifest().glow() != null) {
                    pills.add(new String[] {"sparkles", "Leuchtet"});
                }
                if (item.animated()) {
                    pills.add(new String[] {"play", "Animiert"});
                }
            }
            // This is the same pill layout as CapeShowcase.pill, written inline. Sizes and colours
            // must stay in step with it.
            for (String[] p : pills) {
                int pillW = Ui.width(p[1], Ui.Font.SMALL) + 24;
                if (px + pillW > x + width) {
                    break;
                }
                Ui.rect(g, px, py, pillW, 16, 8, Ui.SURFACE);
                Ui.outline(g, px, py, pillW, 16, 8, Ui.LINE);
                Ui.icon(g, p[0], px + 6, py + 4, 8, Ui.MUTED);
                Ui.text(g, p[1], px + 17, py + 5, Ui.MUTED, Ui.Font.SMALL);
                px += pillW + 6;
            }
        }
    }

    /* ===== cosmetic pickers ===== */

    /**
     * A settings row rendered as a grid of square item tiles: icon on top, name below.
     * Locked tiles show why they are locked.
     */
    private final class CosmeticGrid implements Row
    {
        /**
         * MIN_W is the smallest tile width used to work out the column count. TILE is the fixed
         * tile height.
         */
        private static final int MIN_W = 64;
        private static final int TILE = 90;

        private final String slot;
        private final List<Object> entries; // CosmeticCatalog.Item entries; anything else stands for "Ohne"

        CosmeticGrid(String slot, List<Object> entries)
        {
            this.slot = slot;
            this.entries = entries;
        }

        private int columns(int w)
        {
            // The count is how many tiles of at least MIN_W plus an 8 px gap fit, clamped to 3..8.
            // For example, w = 400 gives 408 / 72 = 5 columns. Below 3 * 72 the tiles shrink under
            // MIN_W instead of dropping a column.
            return Math.clamp((w + 8) / (MIN_W + 8), 3, 8);
        }

        int[] cell(int index, int x, int y, int w)
        {
            int cols = columns(w);
            // Three gaps of 8 px sit between four tiles, so w = 400 with 5 columns gives (400 -
            // 32) / 5 = 73. Integer division leaves any remainder unused at the right edge.
            int cellW = (w - 8 * (cols - 1)) / cols;
            return new int[]{x + (index % cols) * (cellW + 8),
                y + (index / cols) * (TILE + 8), cellW};
        }

        @Override public int height(int width)
        {
            int cols = columns(width);
            // This is the row count rounded up, times the tile height plus gap, minus the gap
            // after the last row. For example, 10 entries in 4 columns give 3 * 98 - 8 = 286.
            return ((entries.size() + cols - 1) / cols) * (TILE + 8) - 8;
        }

        @Override public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY)
        {
            String chosen = Cosmetics.mine(this.slot);
            for (int i = 0; i < this.entries.size(); i++)
            {
                Object entry = this.entries.get(i);
                CosmeticCatalog.Item item = entry instanceof CosmeticCatalog.Item it ? it : null;
                String id = item == null ? null : item.id();
                int[] cell = this.cell(i, x, y, w);
                int cx = cell[0], cy = cell[1], cw = cell[2];
                // Objects.equals lets a null choice match the "Ohne" tile, whose id is null.
                boolean on = Objects.equals(chosen, id);
                String lock = Cosmetics.lockReason(item);
                boolean locked = lock != null;
                boolean pending = HeldixMenuScreen.this.cosmeticPending != null
                    && HeldixMenuScreen.this.cosmeticPending.equals(this.slot + ":" + (id == null ? "" : id));
                boolean hover = Ui.inside(mouseX, mouseY, cx, cy, cw, TILE);
                // Keys are per slot and id, so every tile fades on its own. A null id turns into
                // the text "null" here, which gives the "Ohne" tile a key of its own.
                float t = HeldixMenuScreen.this.animate("cosmetic:" + this.slot + ":" + id, on ? 1F : 0F);
                float hv = HeldixMenuScreen.this.animate("cosmetic-hover:" + this.slot + ":" + id, hover ? 1F : 0F);

                // This keeps the hovered entry from the current frame, including the non-Item
                // "Ohne" entry.
                if (hover)
                    HeldixMenuScreen.this.cosmeticHover = entry;

                Ui.rect(g, cx, cy, cw, TILE, 10F,
                    Ui.lerp(Ui.lerp(0x0DFFFFFF, 0x18FFFFFF, hv), 0x2B3B82F6, t));
                Ui.outline(g, cx, cy, cw, TILE, 10F,
                    Ui.lerp(0x16FFFFFF, 0x993B82F6, t));

                // Square icon area, lifted slightly while hovered.
                float size = 54F;
                float ix = cx + (cw - size) / 2F, iy = cy + 7 - hv * 1.5F;
                String name;

                if (item != null)
                {
                    Identifier icon = item.icon();
                    if (icon != null)
                        Ui.region(g, icon, ix, iy, size, size, 0, 0, 96, 96, 96, 96, locked ? 0.45F : 1F);

                    name = item.name();

                    if (locked)
                    {
                        // Gesperrt: bei Einladungs-Belohnungen zusätzlich zeigen, wie man sie freischaltet.
                        boolean reward = item.unlockOnly() && !item.teamOnly();
                        Ui.circle(g, cx + 10, cy + 10, 6F, 0x66000000);
                        Ui.icon(g, "lock", cx + 5, cy + 5, 10F, 0xFFFBBF24);
                        if (hover)
                            Ui.requestTooltip(reward ? lock
                                    + " – lade Freunde ein (Freunde → Freunde einladen)"
                                    : lock, mouseX, mouseY);
                    }
                    else if (item.teamOnly())
                    {
                        // Nicht gesperrt, sondern nur fürs Team freigegeben: klar markieren.
                        Ui.circle(g, cx + 10, cy + 10, 6F, 0x66000000);
                        Ui.icon(g, "shield", cx + 5, cy + 5, 10F, 0xFFFDE68A);
                        if (hover)
                            Ui.requestTooltip("Nur fürs Team – du darfst es tragen", mouseX, mouseY);
                    }
                    else if (item.unlockOnly())
                    {
                        // Frei verfügbar, aber nur als Einladungs-Belohnung: verraten, was es heißt.
                        Ui.circle(g, cx + 10, cy + 10, 6F, 0x66000000);
                        Ui.icon(g, "star", cx + 5, cy + 5, 10F, 0xFFFDE68A);
                        if (hover)
                            Ui.requestTooltip("Belohnung für Einladungen – freigeschaltet", mouseX, mouseY);
                    }
                    else if (item.manifest().glow() != null)
                    {
                        Ui.circle(g, cx + 10, cy + 10, 6F, 0x66000000);
                        Ui.icon(g, "sparkles", cx + 5, cy + 5, 10F, 0xFFFDE68A);
                    }
                }
                else
                {
                    Ui.outline(g, ix + 8, iy + 8, size - 16, size - 16, 6F, 0x2AFFFFFF);
                    Ui.icon(g, "close", ix + size / 2F - 6, iy + size / 2F - 6, 12F, 0xFF667186);
                    name = "Ohne";
                }

                int col = on ? 0xFFEEF2F8 : locked ? 0xFF667186 : 0xFF9BA6B8;
                Ui.textCentered(g, Ui.ellipsize(pending ? "Speichert …" : name, cw - 8, Ui.Font.SMALL),
                    cx + cw / 2, cy + TILE - 18, col, Ui.Font.SMALL);

                // This skips the check badge once it has faded out almost fully.
                if (t > 0.01F)
                {
                    Ui.circle(g, cx + cw - 10, cy + 10, 6F, Ui.withAlpha(0xFF3B82F6, t));
                    Ui.icon(g, "check", cx + cw - 14, cy + 6, 8F, Ui.withAlpha(0xFFFFFFFF, t));
                }
            }
        }

        @Override public boolean click(double mouseX, double mouseY, int x, int y, int w)
        {
            for (int i = 0; i < this.entries.size(); i++)
            {
                int[] cell = this.cell(i, x, y, w);
                if (Ui.inside(mouseX, mouseY, cell[0], cell[1], cell[2], TILE))
                {
                    // Each tile's hitbox here matches its drawn cell. A non-Item entry is passed
                    // on as null, which means no cosmetic.
                    HeldixMenuScreen.this.click();
                    Object entry = this.entries.get(i);
                    HeldixMenuScreen.this.chooseCosmetic(this.slot,
                        entry instanceof CosmeticCatalog.Item item ? item : null);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One installed addon: icon, name + version, its run state and an on/off switch.
     * Turning off an addon that reaches into Minecraft only takes effect after a restart.
     */
    private final class AddonCard implements Row
    {
        private final LoadedAddon addon;

        AddonCard(LoadedAddon addon)
        {
            this.addon = addon;
        }

        @Override public int height(int width)
        {
            return ADDON_H;
        }

        private boolean switchable()
        {
            // The id also forms the settingCenters key, so addons without one get no switch.
            return !this.addon.pendingRemoval() && this.addon.id() != null;
        }

        @Override public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY)
        {
            boolean removing = this.addon.pendingRemoval();
            // A pending removal hides the restart notice, so only one of the two amber states
            // shows.
            boolean restart = !removing && this.addon.restartNeeded();
            boolean disabled = this.addon.state() == LoadedAddon.State.DISABLED;
            var loaderProblems = this.addon.loaderProblems();
            boolean problem = this.addon.state() == LoadedAddon.State.FAILED
                || this.addon.isActive() && !loaderProblems.isEmpty();
            // Tone precedence: removal or restart is amber, then disabled is grey, then a problem
            // is red, otherwise green.
            int tone = removing || restart ? 0xFFFBBF24 : disabled ? 0xFF667186 : problem ? 0xFFF87171 : 0xFF34D399;

            Ui.rect(g, x, y, w, ADDON_H, 10F, 0x0DFFFFFF);
            Ui.outline(g, x, y, w, ADDON_H, 10F, (tone & 0x00FFFFFF) | 0x44000000);

            Ui.rect(g, x + 10, y + 10, 26, 26, 8F, (tone & 0x00FFFFFF) | 0x33000000);
            // The warning icon is not shown while a restart is pending, so it does not clash with
            // the amber tone.
            Ui.icon(g, problem && !restart ? "warning" : this.addon.icon(), x + 16, y + 16, 14F,
                tone);

            int right = x + w - 10;
            if (this.switchable())
            {
                boolean on = this.addon.switchedOn();
                float t = HeldixMenuScreen.this.animate(this.addon, on ? 1F : 0F);
                Ui.toggle(g, right - 20, y + 18, t);
                // The switch centre is refreshed on every draw, keyed "addon:" plus the id.
                HeldixMenuScreen.this.settingCenters.put("addon:" + this.addon.id(),
                    new int[]{right - 11, y + 23});
                // This hover box matches the click box in click(), because right - 24 equals x + w
                // - 34. Keep the two in step.
                if (Ui.inside(mouseX, mouseY, right - 24, y + 11, 28, 24))
                    Ui.requestTooltip(on
                            ? (this.addon.minecraftAccess()
                            ? "Ausschalten – wirkt nach dem Neustart"
                            : "Ausschalten")
                            : "Einschalten – wirkt nach dem Neustart",
                        mouseX, mouseY);
                // This reserves the switch's width so the status pill moves left of it.
                right -= 28;
            }

            String status = removing ? "Wird entfernt"
                : restart ? "Wirkt nach dem Neustart"
                : disabled ? "Ausgeschaltet"
                : this.addon.state() == LoadedAddon.State.FAILED
                    ? (this.addon.loaderAddon() != null && !this.addon.loaderAddon().loaded() ? "Nicht geladen" : "Fehler")
                    : problem ? "Problem"
                    : this.addon.moduleCount() == 0 ? "Aktiv" :
                    "Aktiv · " + this.addon.moduleCount() + (this.addon.moduleCount() == 1 ? " Modul" : " Module");
            int statusW = Ui.width(status, Ui.Font.SMALL) + 14;
            int statusX = right - statusW;
            Ui.rect(g, statusX, y + 9, statusW, 14, 7F, (tone & 0x00FFFFFF) | 0x2A000000);
            Ui.text(g, status, statusX + 7, y + 12, tone, Ui.Font.SMALL);

            int textX = x + 46;
            int room = statusX - textX - 8;
            String title = this.addon.name();
            int verWidth = Ui.width(this.addon.version(), Ui.Font.SMALL) + 6;
            // The title gets its natural width, capped so the version still fits after it, but
            // never below 20 px. For example, room 200 and version width 40 allow a title of up to
            // 160 px.
            int titleW = Math.min(Ui.width(title, Ui.Font.LABEL), Math.max(20, room - verWidth));
            Ui.text(g, Ui.ellipsize(title, titleW, Ui.Font.LABEL), textX, y + 11, disabled ? 0xFF9BA6B8 : 0xFFEEF2F8,
                Ui.Font.LABEL);
            // The version gets whatever room the title left. If nothing is left it is clipped to
            // zero width.
            Ui.text(g, Ui.ellipsize(this.addon.version(), Math.max(0, room - titleW - 6), Ui.Font.SMALL),
                textX + titleW + 6, y + 12, 0xFF667186, Ui.Font.SMALL);

            int lineX = textX;
            if (this.addon.minecraftAccess())
                lineX += HeldixMenuScreen.minecraftChip(g, "Greift in Minecraft ein", textX, y + 23) + 6;

            String line, shown;
            int lineCol;
            if (removing)
            {
                line = "Im Addon-Store entfernt – verschwindet beim nächsten Start";
                lineCol = tone;
            }
            else if (restart)
            {
                line = this.addon.switchedOn()
                    ? "Wird beim nächsten Start geladen"
                    : "Wird beim nächsten Start ausgeschaltet – Eingriffe in Minecraft lassen "
                    + "sich nicht im laufenden Spiel abschalten";
                lineCol = tone;
            }
            else if (this.addon.state() == LoadedAddon.State.FAILED)
            {
                line = this.addon.error();
                lineCol = 0xFFF87171;
            }
            else if (problem)
            {
                // This cannot fail on an empty list: the FAILED state was handled above, so
                // problem is true here only when the addon is active and loaderProblems has at
                // least one entry.
                line = loaderProblems.getFirst();
                lineCol = 0xFFF87171;
            }
            else
            {
                line = this.addon.description();
                lineCol = disabled ? 0xFF667186 : 0xFF9BA6B8;
            }
            // A null line draws as empty and gets no tooltip.
            shown = Ui.ellipsize(line == null ? "" : line, Math.max(0, right - lineX - 4),
                Ui.Font.SMALL);
            Ui.text(g, shown, lineX, y + 26, lineCol, Ui.Font.SMALL);
            // The full text is offered as a tooltip only when it was shortened.
            if (line != null && !shown.equals(line)
                && Ui.inside(mouseX, mouseY, lineX, y + 24, right - lineX, 12))
                Ui.requestTooltip(line, mouseX, mouseY);
        }

        @Override public boolean click(double mouseX, double mouseY, int x, int y, int w)
        {
            if (this.switchable() && Ui.inside(mouseX, mouseY, x + w - 34, y + 11, 28, 24))
            {
                HeldixMenuScreen.this.click();
                // Only the switched-on flag is flipped here; the tooltip above tells when it takes
                // effect.
                AddonManager.setEnabled(this.addon, !this.addon.switchedOn());
                return true;
            }
            return false;
        }
    }

    /** Draws a small label chip and returns its width. */
    private static int minecraftChip(GuiGraphicsExtractor g, String text, int x, int y)
    {
        int w = Ui.width(text, Ui.Font.SMALL) + 12;
        Ui.rect(g, x, y, w, 13, 6.5F, 0x2B3B82F6);
        Ui.text(g, text, x + 6, y + 3, 0xFF93C5FD, Ui.Font.SMALL);
        return w;
    }

    /** Info card for a Heldix mod found in the mods folder. */
    private final class HeldixModCard implements Row
    {
        private final ModInfo mod;

        HeldixModCard(ModInfo mod)
        {
            this.mod = mod;
        }

        @Override public int height(int width)
        {
            return ADDON_H;
        }

        @Override public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY)
        {
            int tone = 0xFF34D399;

            Ui.rect(g, x, y, w, ADDON_H, 10F, 0x0DFFFFFF);
            Ui.outline(g, x, y, w, ADDON_H, 10F, (tone & 0x00FFFFFF) | 0x44000000);

            Ui.rect(g, x + 10, y + 10, 26, 26, 8F, (tone & 0x00FFFFFF) | 0x33000000);
            Ui.icon(g, "modules", x + 16, y + 16, 14F, tone);

            String status = "Aktiv · Heldix-Mod";
            int statusW = Ui.width(status, Ui.Font.SMALL) + 14;
            int statusX = x + w - statusW - 10;
            Ui.rect(g, statusX, y + 9, statusW, 14, 7F, (tone & 0x00FFFFFF) | 0x2A000000);
            Ui.text(g, status, statusX + 7, y + 12, tone, Ui.Font.SMALL);

            int textX = x + 46;
            int room = statusX - textX - 8;
            int verWidth = Ui.width(this.mod.version(), Ui.Font.SMALL) + 6;
            int titleW = Math.min(Ui.width(this.mod.name(), Ui.Font.LABEL),
                Math.max(20, room - verWidth));
            Ui.text(g, Ui.ellipsize(this.mod.name(), titleW, Ui.Font.LABEL), textX, y + 11, 0xFFEEF2F8,
                Ui.Font.LABEL);
            Ui.text(g, Ui.ellipsize(this.mod.version(), Math.max(0, room - titleW - 6), Ui.Font.SMALL),
                textX + titleW + 6, y + 12, 0xFF667186, Ui.Font.SMALL);

            // Heldix mods always carry the Minecraft chip, so the info line always starts after
            // it.
            int lineX = textX + HeldixMenuScreen.minecraftChip(g, "Greift in Minecraft ein", textX, y + 23)
                + 6;
            // The description is only appended when it is not blank.
            String line = "Heldix-Mod aus dem Ordner mods, nur zur Info"
                + (this.mod.description().isBlank() ? "" : " · " + this.mod.description());
            String shown = Ui.ellipsize(line, Math.max(0, x + w - 10 - lineX), Ui.Font.SMALL);
            Ui.text(g, shown, lineX, y + 26, 0xFF9BA6B8, Ui.Font.SMALL);
            if (!shown.equals(line)
                && Ui.inside(mouseX, mouseY, lineX, y + 24, x + w - 10 - lineX, 12))
                Ui.requestTooltip(line, mouseX, mouseY);
        }
    }

    private record StoreLine(FormattedCharSequence text, int color) {}

    private final class FriendRow implements Row, Groupable {
        private final Social.Friend friend;

        FriendRow(Social.Friend f) {
            friend = f;
        }

        public void grouped() {
        }

        @Override
        public int height(int width) {
            return 36;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            boolean hovered = Ui.inside(mouseX, mouseY, x, y, w, 36);
            if (hovered) Ui.rect(g, x + 3, y + 2, w - 6, 32, 7, 0x0DFFFFFF);

            avatar(g, friend, x + 9, y + 7);

            int[] join = joinPill(x, w);
            // Width left for name and status: from x + 38 (text start) up to 8 px before the join
            // pill, or before x + w - 60 without one. Example: w = 300 and no pill gives 300 - 60
            // - 46 = 194.
            int labelW = (join != null ? join[0] : x + w - 60) - x - 46;
            boolean removing = friend.uuid().equals(confirmRemove)
                    && System.currentTimeMillis() - confirmAt < 4000;
            // The row tooltip is suppressed over the pill and the icon columns so it doesn't cover
            // their own tooltips.
            if (hovered && !removing && mouseX < (join != null ? join[0] : x + w - 56)) {
                Ui.requestTooltip(Social.friends2() ? "Klick: Profil · Rechtsklick: Aktionen" : friend.name(),
                        mouseX, mouseY);
            }
            // While a removal is pending, chat, unread dot and join pill are hidden to leave room
            // for the confirm text.
            if (!removing) {
                boolean chatHover = Ui.inside(mouseX, mouseY, x + w - 56, y, 26, 36);
                Ui.icon(g, "chat", x + w - 49, y + 12, 12, chatHover ? 0xFF93C5FD : 0xFF667186);
                if (chatHover) Ui.requestTooltip("Nachricht an " + friend.name(), mouseX, mouseY);
                if (Messages.unread(friend.uuid()) > 0) Ui.circle(g, x + w - 37, y + 12, 3, 0xFF3B82F6);
                if (join != null) {
                    boolean confirming = friend.uuid().equals(confirmJoin)
                            && System.currentTimeMillis() - confirmJoinAt < 4000;
                    boolean pillHover = Ui.inside(mouseX, mouseY, join[0], y + 10, join[1], 16);
                    String label = confirming ? "Welt verlassen?" : "Beitreten";
                    int pillFill = confirming ? (pillHover ? 0xFFFCD34D : 0xFFFBBF24)
                            : (pillHover ? 0xFF5A97F8 : 0xFF3B82F6);
                    Ui.rect(g, join[0], y + 10, join[1], 16, 8, pillFill);
                    Ui.icon(g, "play", join[0] + 7, y + 14, 8, confirming ? 0xFF111111 : 0xFFFFFFFF);
                    Ui.text(g, label, join[0] + 19, y + 14, confirming ? 0xFF111111 : 0xFFFFFFFF, Ui.Font.SMALL);
                    if (pillHover && !confirming) Ui.requestTooltip("Auf " + friend.server() + " mitspielen", mouseX, mouseY);
                }
            }

            int nameEnd = friendName(g, friend, x + 38, y + 8, labelW);
            // The Party tag is drawn only if at least 34 px of the label area remain after the
            // name, badge and star.
            if (Party.contains(friend.uuid()) && nameEnd + 34 < x + 38 + labelW) {
                tag(g, "Party", nameEnd + 5, y + 7, 0x2B3B82F6, 0xFF93C5FD);
            }
            int statusColor = friend.online() ? (friend.dnd() ? 0xFFFBBF24 : 0xFF34D399) : 0xFF667186;
            // Without a status text only the activity is shown.
            String status = friend.statusText() == null ? friend.activity()
                    : friend.activity() + " · „" + Messages.clean(friend.statusText()) + "“";
            Ui.text(g, Ui.ellipsize(status, labelW, Ui.Font.SMALL),
                    x + 38, y + 21, statusColor, Ui.Font.SMALL);

            boolean removeHover = Ui.inside(mouseX, mouseY, x + w - 30, y, 30, 36);
            if (removing) {
                Ui.textRight(g, "Nochmal klicken zum Entfernen", x + w - 30, y + 14, 0xFFF87171, Ui.Font.SMALL);
                Ui.icon(g, "trash", x + w - 22, y + 12, 12, 0xFFF87171);
            } else {
                Ui.icon(g, "more", x + w - 22, y + 12, 12, removeHover ? 0xFFEEF2F8 : 0xFF667186);
                if (removeHover) Ui.requestTooltip("Aktionen", mouseX, mouseY);
            }
        }

        /** Join pill rect {x, width}, or null when the friend can't be joined. */
        private int[] joinPill(int x, int w) {
            // The confirming label is wider, so the pill's width and x change while a join is
            // pending; draw and click both call this to stay in sync.
            if (!joinable(friend)) return null;
            boolean confirming = friend.uuid().equals(confirmJoin)
                    && System.currentTimeMillis() - confirmJoinAt < 4000;
            // Label width plus 15 + 12: the icon sits at +7 and the text at +19. It is placed 6 px
            // left of the 56 px chat and actions columns. Example: label width 40 gives width 67
            // at x + w - 129.
            int width = Ui.width(confirming ? "Welt verlassen?" : "Beitreten", Ui.Font.SMALL) + 15 + 12;
            return new int[]{x + w - 56 - 6 - width, width};
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            int[] join = joinPill(x, w);
            // The hit box spans y + 8 to y + 28, 2 px taller on each side than the drawn pill.
            if (join != null && Ui.inside(mouseX, mouseY, join[0], y + 8, join[1], 20)) {
                HeldixMenuScreen.this.click();
                boolean confirmed = friend.uuid().equals(confirmJoin)
                        && System.currentTimeMillis() - confirmJoinAt < 4000;
                // Confirmation is asked only while a world is loaded; from the menu the first
                // click joins at once.
                if (minecraft.level != null && !confirmed) {
                    confirmJoin = friend.uuid();
                    confirmJoinAt = System.currentTimeMillis();
                } else {
                    confirmJoin = null;
                    joinFriend(friend);
                }
                return true;
            }
            if (Ui.inside(mouseX, mouseY, x + w - 56, y, 26, 36)) {
                HeldixMenuScreen.this.click();
                openChat(friend.uuid(), friend.name());
                return true;
            }
            // Clicks on the row body open the profile only when Social.friends2() is true;
            // otherwise the click is not consumed.
            if (mouseX < x + w - 30) {
                if (!Social.friends2()) return false;
                HeldixMenuScreen.this.click();
                openProfile(friend.uuid());
                return true;
            }
            // Only the rightmost 30 px reach here. A second click within 4 s of a pending removal
            // removes the friend, otherwise it opens the action menu.
            if (friend.uuid().equals(confirmRemove)
                    && System.currentTimeMillis() - confirmAt < 4000) {
                confirmRemove = null;
                HeldixMenuScreen.this.click();
                report(Social.removeFriend(friend.uuid()), friend.name() + " ist nicht mehr dein Freund");
            } else {
                HeldixMenuScreen.this.click();
                openFriendMenu(friend, (int) mouseX, (int) mouseY);
            }
            return true;
        }

        @Override
        public boolean secondaryClick(double mouseX, double mouseY, int x, int y, int w) {
            HeldixMenuScreen.this.click();
            openFriendMenu(friend, (int) mouseX, (int) mouseY);
            return true;
        }
    }

    /** Draws the name, then the role badge and the favorite star; returns the x after them. */
    private int friendName(GuiGraphicsExtractor g, Social.Friend friend, int x, int y, int maxWidth) {
        boolean favorite = friend.favorite();
        Badge.Role badge = friend.badge() == null || friend.badge() == Badge.Role.PLAYER
                ? null : friend.badge();
        // Reserves 12 px for the star and 11 px for the badge. The name keeps at least 20 px, so a
        // narrow maxWidth can push the icons past it.
        int reserved = (favorite ? 12 : 0) + (badge != null ? 11 : 0);
        String name = Ui.ellipsize(friend.shownName(), Math.max(20, maxWidth - reserved), Ui.Font.LABEL);
        Ui.text(g, name, x, y, 0xFFEEF2F8, Ui.Font.LABEL);
        int sx = x + Ui.width(name, Ui.Font.LABEL) + 4;
        if (badge != null) {
            g.text(font, Badge.symbol(badge), sx, y, 0xFFFFFFFF, false);
            if (Ui.inside(lastMouseX, lastMouseY, sx, y - 1, 9, 10)) {
                Ui.requestTooltip(badge.label() + " · " + badge.group().label(),
                        (int) lastMouseX, (int) lastMouseY);
            }
            sx += 11;
        }
        if (favorite) {
            Ui.icon(g, "star", sx, y, 8, 0xFFFACC15);
            sx += 12;
        }
        return sx;
    }

    private void tag(GuiGraphicsExtractor g, String text, int x, int y, int fill, int color) {
        int w = Ui.width(text, Ui.Font.SMALL) + 8;
        Ui.rect(g, x, y, w, 11, 5.5f, fill);
        Ui.text(g, text, x + 4, y + 2, color, Ui.Font.SMALL);
    }

    private final class StoreCard implements Row {
        private static final int HEAD_H = 58;
        private final AddonStore.Entry entry;

        StoreCard(AddonStore.Entry e) {
            entry = e;
        }

        private boolean open() {
            return entry.id().equals(storeOpen);
        }

        /** Description, release notes and meta line, wrapped. Blank lines separate paragraphs. */
        private List<StoreLine> details(int w) {
            List<StoreLine> out = new ArrayList<>();
            // Text column width: row width minus the 50 px left inset and 14 px right margin,
            // never below 60.
            int width = Math.max(60, w - 50 - 14);
            // Paragraphs are separated by blank lines, which may contain whitespace. A null-text
            // StoreLine is a 5 px spacer, added only after a paragraph that produced text.
            for (String paragraph : entry.description().split("\n\\s*\n")) {
                boolean any = false;
                for (String raw : paragraph.split("\n")) {
                    String line = raw.strip();
                    if (line.isEmpty()) continue;
                    // A leading "- " becomes a bullet.
                    String shown = line.startsWith("- ") ? "•  " + line.substring(2) : line;
                    for (var part : Ui.wrap(shown, width, Ui.Font.SMALL)) {
                        out.add(new StoreLine(part, 0xFF9BA6B8));
                    }
                    any = true;
                }
                if (any) out.add(new StoreLine(null, 0));
            }
            // Release notes of this version.
            if (!entry.notes().isEmpty()) {
                for (var part : Ui.wrap("Neu in " + entry.version() + ": "
                        + String.join(" · ", entry.notes()), width, Ui.Font.SMALL)) {
                    out.add(new StoreLine(part, 0xFFEEF2F8));
                }
                out.add(new StoreLine(null, 0));
            }
            // Authors, size and compatibility.
            String meta = "von " + String.join(", ", entry.authors())
                    + " · Addon-API " + entry.api()
                    + " · " + sizeText(entry.size());
            if (entry.minecraftAccess()) meta += " · Greift in Minecraft ein";
            if (!entry.minecraft().isEmpty()) {
                meta += " · Minecraft " + AddonManifest.versionList(entry.minecraft());
            }
            // Both loaders give the shared text, "fabric" alone gives Fabric only, and anything
            // else, an empty list included, is shown as Heldix only.
            meta += entry.loaders().containsAll(java.util.List.of("heldix", "fabric"))
                            ? " · Heldix- und Fabric-Instanzen"
                            : entry.loaders().contains("fabric") ? " · Nur Fabric-Instanzen" : " · Nur Heldix-Instanzen";
            for (var part : Ui.wrap(meta, width, Ui.Font.SMALL)) {
                out.add(new StoreLine(part, 0xFF667186));
            }
            return out;
        }

        private int detailsHeight(List<StoreLine> lines) {
            int h = 0;
            // Must match the draw loop: 10 px per text line, 5 px per spacer.
            for (StoreLine line : lines) h += line.text() == null ? 5 : 10;
            return h;
        }

        @Override
        public int height(int width) {
            // Open height: 4 px below the head, the details, and 10 px bottom padding. Example:
            // three lines and one spacer give 58 + 4 + 35 + 10 = 107.
            return open() ? HEAD_H + 4 + detailsHeight(details(width)) + 10 : HEAD_H;
        }

        private String installed() {
            return AddonStore.installedVersion(entry.id());
        }

        private boolean update() {
            String installed = installed();
            // An update needs an installed copy, no problem and a strictly newer store version.
            return installed != null && entry.problem() == null
                    && AddonManager.compareVersions(entry.version(), installed) > 0;
        }

        private String label() {
            Float progress = AddonStore.progress(entry.id());
            // Progress is a fraction; 0.456 shows as "46 %".
            if (progress != null) return "Lädt … " + Math.round(progress * 100) + " %";
            if (entry.problem() != null) return "Nicht verfügbar";
            if (installed() == null) return "Installieren";
            return update() ? "Aktualisieren" : "Installiert";
        }

        private boolean actionable() {
            // Clickable only when no download runs, there is no problem, and the addon is missing
            // or outdated.
            return AddonStore.progress(entry.id()) == null && entry.problem() == null
                    && (installed() == null || update());
        }

        private int[] button(int x, int w) {
            // Label width plus 30: icon at +9, text at +21 and 9 px right padding. The button ends
            // 12 px from the card edge.
            int bw = Ui.width(label(), Ui.Font.SMALL) + 30;
            return new int[]{x + w - 12 - bw, bw};
        }

        private boolean removable() {
            return installed() != null && AddonStore.progress(entry.id()) == null;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int h = height(w);
            boolean update = update();
            boolean hover = Ui.inside(mouseX, mouseY, x, y, w, HEAD_H);
            Ui.rect(g, x, y, w, h, 10f, hover ? 0x18FFFFFF : 0x0DFFFFFF);
            Ui.outline(g, x, y, w, h, 10f, update ? 0x993B82F6 : hover ? 0x2AFFFFFF : 0x16FFFFFF);

            Ui.rect(g, x + 10, y + 14, 30, 30, 8f, 0x2B3B82F6);
            Ui.icon(g, Ui.hasIcon(entry.icon()) ? entry.icon() : "addons", x + 17, y + 21, 16, 0xFF93C5FD);

            int[] btn = button(x, w);
            int by = y + 19;
            Float progress = AddonStore.progress(entry.id());
            boolean btnHover = Ui.inside(mouseX, mouseY, btn[0], by, btn[1], 20);
            String label = label();
            if (progress != null) {
                Ui.rect(g, btn[0], by, btn[1], 20, 10f, 0x2B3B82F6);
                // The fill is at least 20 px wide so the 10 px corner radius still fits at low
                // progress.
                Ui.rect(g, btn[0], by, Math.max(20, btn[1] * progress), 20, 10f, 0x993B82F6);
                Ui.icon(g, "download", btn[0] + 9, by + 6, 8, 0xFFEEF2F8);
                Ui.text(g, label, btn[0] + 21, by + 6, 0xFFEEF2F8, Ui.Font.SMALL);
            } else if (entry.problem() != null) {
                Ui.rect(g, btn[0], by, btn[1], 20, 10f, 0x14FFFFFF);
                Ui.icon(g, "ban", btn[0] + 9, by + 6, 8, 0xFF667186);
                Ui.text(g, label, btn[0] + 21, by + 6, 0xFF667186, Ui.Font.SMALL);
                if (btnHover) Ui.requestTooltip(entry.problem(), mouseX, mouseY);
            } else if (actionable()) {
                Ui.rect(g, btn[0], by, btn[1], 20, 10f, btnHover ? 0xFF5A97F8 : 0xFF3B82F6);
                Ui.icon(g, update ? "refresh" : "download", btn[0] + 9, by + 6, 8, 0xFFFFFFFF);
                Ui.text(g, label, btn[0] + 21, by + 6, 0xFFFFFFFF, Ui.Font.SMALL);
            } else {
                Ui.outline(g, btn[0], by, btn[1], 20, 10f, 0x6634D399);
                Ui.icon(g, "check", btn[0] + 9, by + 6, 8, 0xFF34D399);
                Ui.text(g, label, btn[0] + 21, by + 6, 0xFF34D399, Ui.Font.SMALL);
            }

            int right = btn[0] - 8;
            boolean confirming = entry.id().equals(storeConfirmRemove)
                    && System.currentTimeMillis() - storeConfirmAt < 4000;
            if (removable()) {
                boolean trashHover = Ui.inside(mouseX, mouseY, right - 20, by, 20, 20);
                Ui.icon(g, "trash", right - 15, by + 5, 10, confirming || trashHover ? 0xFFF87171 : 0xFF667186);
                if (trashHover && !confirming) Ui.requestTooltip(entry.name() + " entfernen", mouseX, mouseY);
                // The trash slot takes 24 px; the click check at btn[0] - 28 matches right - 20
                // here.
                right -= 24;
            }

            int textX = x + 50;
            int textW = right - textX;
            String version = entry.version();
            // The title is capped so the version text plus a 6 px gap fits after it, and never
            // drops below 20 px.
            int titleW = Math.min(Ui.width(entry.name(), Ui.Font.LABEL),
                    Math.max(20, textW - Ui.width(version, Ui.Font.SMALL) - 8));
            Ui.text(g, Ui.ellipsize(entry.name(), titleW, Ui.Font.LABEL),
                    textX, y + 10, 0xFFEEF2F8, Ui.Font.LABEL);
            Ui.text(g, Ui.ellipsize(version, textW - titleW - 6, Ui.Font.SMALL),
                    textX + titleW + 6, y + 11, update ? 0xFF93C5FD : 0xFF667186, Ui.Font.SMALL);
            Ui.text(g, Ui.ellipsize(entry.summary(), textW, Ui.Font.SMALL),
                    textX, y + 24, 0xFF9BA6B8, Ui.Font.SMALL);

            String failure = AddonStore.failure(entry.id());
            String change = AddonStore.changes().get(entry.id());
            String third;
            int thirdColor;
            // Priority of the third line: pending removal, then failure, then pending change, then
            // the chip list.
            if (confirming) {
                third = "Nochmal klicken zum Entfernen";
                thirdColor = 0xFFF87171;
            } else if (failure != null) {
                third = failure;
                thirdColor = 0xFFF87171;
            } else if (change != null) {
                // The first character is upper-cased, so change must be non-empty; substring(0, 1)
                // throws on an empty string.
                third = change.substring(0, 1).toUpperCase(Locale.ROOT) + change.substring(1)
                        + " – aktiv nach einem Neustart";
                thirdColor = 0xFFFBBF24;
            } else {
                List<String> chips = new ArrayList<>();
                if (update) chips.add("Update von " + installed());
                chips.add(entry.origin());
                if (entry.minecraftAccess()) chips.add("Greift in Minecraft ein");
                if (entry.ratingText() != null) chips.add(entry.ratingText());
                chips.add(entry.categoryLabel());
                // At most one of problem, Minecraft versions or a platform restriction is shown,
                // in that order of precedence.
                if (entry.problem() != null) chips.add(entry.problem());
                else if (!entry.minecraft().isEmpty()) chips.add("Minecraft " + AddonManifest.versionList(entry.minecraft()));
                else if (!entry.platforms().isEmpty()
                        && !entry.platforms().containsAll(java.util.List.of("windows", "mac", "linux"))) {
                    chips.add("Nur " + platformNames(entry.platforms()));
                }
                chips.add(entry.downloads() == 1 ? "1 Download" : entry.downloads() + " Downloads");
                chips.add(open() ? "Weniger" : "Details");
                third = String.join("  ·  ", chips);
                thirdColor = update ? 0xFF93C5FD : 0xFF667186;
            }
            Ui.text(g, Ui.ellipsize(third, textW, Ui.Font.SMALL), textX, y + 38, thirdColor, Ui.Font.SMALL);
            if (failure != null && hover && Ui.inside(mouseX, mouseY, textX, y + 36, textW, 12)) {
                Ui.requestTooltip(failure, mouseX, mouseY);
            }

            if (open()) {
                int ly = y + HEAD_H + 4;
                Ui.rect(g, textX, y + HEAD_H - 2, w - 50 - 12, 1, 0, 0x16FFFFFF);
                // details(w) is rebuilt on every frame, as it is in height().
                for (StoreLine line : details(w)) {
                    if (line.text() == null) {
                        ly += 5;
                        continue;
                    }
                    g.text(font, line.text(), textX, ly, line.color(), false);
                    ly += 10;
                }
            }
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            // Clicks outside the card are not consumed so other rows can handle them.
            if (!Ui.inside(mouseX, mouseY, x, y, w, height(w))) return false;
            int[] btn = button(x, w);
            int by = y + 19;
            // A click on the button is consumed even when nothing is actionable, without a click
            // sound.
            if (Ui.inside(mouseX, mouseY, btn[0], by, btn[1], 20)) {
                if (actionable()) {
                    HeldixMenuScreen.this.click();
                    AddonStore.install(entry);
                }
                return true;
            }
            if (removable() && Ui.inside(mouseX, mouseY, btn[0] - 28, by, 20, 20)) {
                HeldixMenuScreen.this.click();
                boolean confirmed = entry.id().equals(storeConfirmRemove)
                        && System.currentTimeMillis() - storeConfirmAt < 4000;
                if (confirmed) {
                    storeConfirmRemove = null;
                    AddonStore.remove(entry.id());
                } else {
                    storeConfirmRemove = entry.id();
                    storeConfirmAt = System.currentTimeMillis();
                }
                return true;
            }
            HeldixMenuScreen.this.click();
            // storeOpen holds a single id, so opening one card closes any other.
            storeOpen = open() ? null : entry.id();
            return true;
        }
    }

    private static String platformNames(List<String> platforms) {
        List<String> names = new ArrayList<>();
        for (String p : platforms) {
            names.add(switch (p) {
                case "windows" -> "Windows";
                case "mac" -> "macOS";
                // Every value other than "windows" and "mac" is shown as Linux.
                default -> "Linux";
            });
        }
        return String.join(" und ", names);
    }

    private static String sizeText(long bytes) {
        // Below 1 MiB the size is shown in KB, rounded and at least 1 (300 bytes gives "1 KB").
        // Above that, German number format applies: 2621440 bytes give "2,5 MB".
        if (bytes < 1024L * 1024L) return Math.max(1, Math.round(bytes / 1024.0)) + " KB";
        return String.format(Locale.GERMANY, "%.1f MB", bytes / 1024.0 / 1024.0);
    }

	/** The context menu on a friend row. */
	private void openFriendMenu(Social.Friend friend, int x, int y) {
		List<ContextMenu.Item> items = new ArrayList<>();
		items.add(new ContextMenu.Header(friend.shownName(), "user"));

		// When this is off, only the message, join and remove entries remain.
		boolean friendsOn = Social.friends2();
		if (friendsOn) {
			items.add(new ContextMenu.Action("Profil anzeigen", "user", () -> openProfile(friend.uuid())));
		}
		items.add(new ContextMenu.Action("Nachricht schreiben", "chat",
				() -> openChat(friend.uuid(), friend.name())));

		if (friendsOn && Party.available()) {
			boolean member = Party.contains(friend.uuid());
			items.add(new ContextMenu.Action(member ? "Schon in der Party" : "In Party einladen", "headphones",
					null, !member && Party.canInvite(friend.uuid()), false,
					() -> report(Party.invite(friend.uuid()), friend.name() + " ist in die Party eingeladen")));
		}

		if (joinable(friend)) {
			items.add(new ContextMenu.Action(
					minecraft.level != null ? "Welt verlassen und beitreten" : "Beitreten", "play",
					friend.server(), true, false, () -> joinFriend(friend)));
		}

		if (friendsOn) {
			items.add(new ContextMenu.Separator());
			items.add(new ContextMenu.Action(friend.favorite() ? "Favorit entfernen" : "Als Favorit markieren", "star",
					() -> Social.setFavorite(friend.uuid(), !friend.favorite())
							.exceptionally(e -> { minecraft.execute(() -> pageMessage(errorText(e), false)); return null; })));
			items.add(new ContextMenu.Action("Spitzname und Notiz …", "edit",
					() -> openProfile(friend.uuid())));
		}

		items.add(new ContextMenu.Separator());
		// Removal does not happen here; it only records the friend and the time for a later
		// confirmation step.
		items.add(new ContextMenu.Action("Entfernen …", "trash", null, true, true, () -> {
			confirmRemove = friend.uuid();
			confirmAt = System.currentTimeMillis();
		}));
		if (friendsOn) {
			// Blocking also goes through a confirmation, armed on the profile page with its own
			// timestamp.
			items.add(new ContextMenu.Action("Blockieren …", "ban", null, true, true, () -> {
				openProfile(friend.uuid());
				profileConfirm = "block";
				profileConfirmAt = System.currentTimeMillis();
			}));
		}

		menu.open(items, x, y, width, height);
	}

	/* ================================================================================= */
	/*  Party                                                                              */
	/* ================================================================================= */

	/** An incoming party invite with accept and decline buttons. */
	private final class PartyInviteRow implements Row, Groupable {
		private final Party.Invite invite;

		PartyInviteRow(Party.Invite invite) {
			this.invite = invite;
		}

		@Override public void grouped() {}

		@Override
		public int height(int width) {
			return 36;
		}

		private int[] buttons(int x, int w) {
			int accept = Ui.width("Annehmen", Ui.Font.SMALL) + 16;
			int decline = Ui.width("Ablehnen", Ui.Font.SMALL) + 16;
			int declineX = x + w - 10 - decline;
			// Returns {acceptX, acceptW, declineX, declineW}. Decline sits 10px from the right
			// edge and accept 6px left of it. Example with x = 0, w = 300, decline 50 and accept
			// 56 wide: declineX = 240, acceptX = 178.
			return new int[] { declineX - 6 - accept, accept, declineX, decline };
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			if (Ui.inside(mouseX, mouseY, x, y, w, 36)) {
				Ui.rect(g, x + 3, y + 2, w - 6, 32, 7, 0x0DFFFFFF);
			}
			if (invite.fromUuid() != null) {
				FriendWidget.face(g, invite.fromUuid(), invite.fromName(), x + 11, y + 9, 18, 1f);
			}
			int[] b = buttons(x, w);
			// The text starts at x + 38 and stops 8px before the accept button.
			int textW = b[0] - x - 46;
			Ui.text(g, Ui.ellipsize(invite.fromName() + " lädt dich in die Party ein", textW, Ui.Font.LABEL),
					x + 38, y + 8, 0xFFEEF2F8, Ui.Font.LABEL);
			// Minutes are floored and clamped to at least 1, so 150000 ms left shows "2 Min." and
			// an invite under a minute from expiry, or already past it, shows "1 Min.". An expiry
			// of 0 or less shows no time.
			String detail = (invite.members() == 1 ? "1 Mitglied" : invite.members() + " Mitglieder")
					+ " · Leiter: " + invite.leaderName()
					+ (invite.expires() > 0
							? " · noch " + Math.max(1, (invite.expires() - System.currentTimeMillis()) / 60000) + " Min."
							: "");
			Ui.text(g, Ui.ellipsize(detail, textW, Ui.Font.SMALL), x + 38, y + 21, 0xFF9BA6B8, Ui.Font.SMALL);

			pill(g, "Annehmen", b[0], y + 10, b[1], true, Ui.inside(mouseX, mouseY, b[0], y + 10, b[1], 16));
			pill(g, "Ablehnen", b[2], y + 10, b[3], false, Ui.inside(mouseX, mouseY, b[2], y + 10, b[3], 16));
			settingCenters.put("party-accept:" + invite.party(), new int[] { b[0] + b[1] / 2, y + 18 });
			settingCenters.put("party-decline:" + invite.party(), new int[] { b[2] + b[3] / 2, y + 18 });
		}

		@Override
		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			int[] b = buttons(x, w);
			if (Ui.inside(mouseX, mouseY, b[0], y + 10, b[1], 16)) {
				HeldixMenuScreen.this.click();
				report(Party.accept(invite.party()), "Du bist jetzt in der Party von " + invite.leaderName() + ".");
				return true;
			}
			if (Ui.inside(mouseX, mouseY, b[2], y + 10, b[3], 16)) {
				HeldixMenuScreen.this.click();
				report(Party.decline(invite.party()), "Einladung abgelehnt");
				return true;
			}
			return false;
		}
	}

	/** Your party as one row that opens the party page. */
	private final class PartySummaryRow implements Row, Groupable {
		@Override public void grouped() {}

		@Override
		public int height(int width) {
			return 34;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			Party.State party = Party.party();
			// With no party the row draws nothing, but it still takes 34px and a click still opens
			// the party page.
			if (party == null) {
				return;
			}
			boolean hover = Ui.inside(mouseX, mouseY, x, y, w, 34);
			if (hover) {
				Ui.rect(g, x + 3, y + 2, w - 6, 30, 7, 0x0DFFFFFF);
			}

			Ui.rect(g, x + 10, y + 8, 18, 18, 5, 0x2B3B82F6);
			Ui.icon(g, "headphones", x + 14, y + 12, 10, 0xFF93C5FD);

			int fx = x + w - 30;
			// At most five faces are drawn, spaced 13px, with the last one at fx. With three
			// members they sit at fx - 26, fx - 13 and fx.
			int shown = Math.min(5, party.members().size());
			for (int i = 0; i < shown; i++) {
				Party.Member member = party.members().get(i);
				FriendWidget.face(g, member.uuid(), member.name(), fx - (shown - 1 - i) * 13, y + 11, 12,
						member.online() ? 1f : 0.5f);
			}

			Party.Member leader = party.leaderMember();
			// The text width leaves room for the face strip and the chevron.
			int textW = w - 40 - shown * 13 - 30;
			Ui.text(g, Ui.ellipsize("Party · " + party.members().size() + " von " + party.max(), textW, Ui.Font.LABEL),
					x + 36, y + 7, 0xFFEEF2F8, Ui.Font.LABEL);
			Party.Location target = Party.leaderTarget();
			// The location line is shown only when both a target and a leader are known; otherwise
			// it shows the leader's name, or "?", plus the unread count.
			String detail = target != null && leader != null
					? leader.name() + " ist " + (target.world()
							? "in der " + target.shown() : "auf " + target.title()) + " · Beitreten auf der Seite Party"
					: "Leiter: " + (leader != null ? leader.name() : "?")
							+ (Party.unreadChat() > 0 ? " · " + Party.unreadChat() + " neue Nachrichten" : "");
			Ui.text(g, Ui.ellipsize(detail, textW, Ui.Font.SMALL), x + 36, y + 20,
					target != null ? 0xFF93C5FD : 0xFF9BA6B8, Ui.Font.SMALL);

			Ui.icon(g, "chevron-right", x + w - 16, y + 13, 8, hover ? 0xFFEEF2F8 : 0xFF667186);
		}

		@Override
		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			// The whole row is one button, so every click on it is consumed.
			HeldixMenuScreen.this.click();
			go(Shell.Page.PARTY);
			return true;
		}
	}

	/** A party member with the actions allowed on them. */
	private final class PartyMemberRow implements Row, Groupable {
		private final Party.Member member;
		private final boolean lead;

		PartyMemberRow(Party.Member member, boolean lead) {
			this.member = member;
			this.lead = lead;
		}

		@Override public void grouped() {}

		@Override
		public int height(int width) {
			return 36;
		}

		/** Whether this member is the local player. */
		private boolean self() {
			return member.uuid().equals(minecraft.getUser().getProfileId());
		}

		/**
		 * Only the local player gets "Verlassen"; other members get "Leitung geben" and
		 * "Entfernen" only when lead is set, otherwise no buttons. Buttons are laid out right to
		 * left with a 6px gap; addFirst keeps the result in left-to-right order, each entry being
		 * {label, x, width}.
		 */
		private List<Object[]> buttons(int x, int w) {
			List<String> labels = new ArrayList<>();
			if (self()) {
				labels.add("Verlassen");
			} else if (lead) {
				labels.add("Leitung geben");
				labels.add("Entfernen");
			}
			List<Object[]> result = new ArrayList<>();
			int right = x + w - 10;
			for (int i = labels.size() - 1; i >= 0; i--) {
				int bw = Ui.width(labels.get(i), Ui.Font.SMALL) + 16;
				right -= bw;
				result.addFirst(new Object[] { labels.get(i), right, bw });
				right -= 6;
			}
			return result;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			if (Ui.inside(mouseX, mouseY, x, y, w, 36)) {
				Ui.rect(g, x + 3, y + 2, w - 6, 32, 7, 0x0DFFFFFF);
			}
			FriendWidget.face(g, member.uuid(), member.name(), x + 10, y + 8, 20, member.online() ? 1f : 0.45f);
			if (member.online() && !member.away()) {
				// A darker ring under the green dot separates it from the face; it is shown only
				// for members who are online and not away.
				Ui.circle(g, x + 30, y + 28, 4f, 0xFF161C28);
				Ui.circle(g, x + 30, y + 28, 3f, 0xFF34D399);
			}

			List<Object[]> buttons = buttons(x, w);
			// With no buttons, the text may run up to the right padding.
			int left = buttons.isEmpty() ? x + w - 10 : (int) buttons.getFirst()[1];
			int textW = left - x - 46;

			Social.Friend friend = friendOf(member.uuid());
			String name = self() ? member.name() + " (du)" : (friend != null ? friend.shownName() : member.name());
			// 40px are kept free for the "Leiter" tag drawn after the name.
			name = Ui.ellipsize(name, textW - (member.leader() ? 40 : 0), Ui.Font.LABEL);
			Ui.text(g, name, x + 40, y + 8, 0xFFEEF2F8, Ui.Font.LABEL);
			if (member.leader()) {
				tag(g, "Leiter", x + 44 + Ui.width(name, Ui.Font.LABEL), y + 7, 0x33FACC15, 0xFFFACC15);
			}
			Ui.text(g, Ui.ellipsize(member.where(), textW, Ui.Font.SMALL), x + 40, y + 21,
					member.away() ? 0xFFFBBF24 : 0xFF9BA6B8, Ui.Font.SMALL);

			for (Object[] b : buttons) {
				int bx = (int) b[1];
				int bw = (int) b[2];
				pill(g, (String) b[0], bx, y + 10, bw, false, Ui.inside(mouseX, mouseY, bx, y + 10, bw, 16));
				settingCenters.put("party-member:" + b[0] + ":" + member.name(), new int[] { bx + bw / 2, y + 18 });
			}
		}

		@Override
		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			for (Object[] b : buttons(x, w)) {
				if (!Ui.inside(mouseX, mouseY, (int) b[1], y + 10, (int) b[2], 16)) {
					continue;
				}
				HeldixMenuScreen.this.click();
				// The button labels double as action keys, so any label changed in buttons() has
				// to be changed here too, or the click is swallowed by the empty default branch.
				switch ((String) b[0]) {
					case "Verlassen" -> report(Party.leave(), "Du hast die Party verlassen.");
					case "Leitung geben" -> report(Party.promote(member.uuid()), member.name() + " leitet jetzt die Party.");
					case "Entfernen" -> report(Party.kick(member.uuid()), member.name() + " ist nicht mehr in der Party.");
					default -> {}
				}
				return true;
			}
			return false;
		}
	}

	/** An invitation that has not been answered yet. */
	private final class PartyPendingRow implements Row, Groupable {
		private final Party.Pending pending;
		private final boolean lead;

		PartyPendingRow(Party.Pending pending, boolean lead) {
			this.pending = pending;
			this.lead = lead;
		}

		@Override public void grouped() {}

		@Override
		public int height(int width) {
			return 32;
		}

		private int pillWidth() {
			return Ui.width("Zurückziehen", Ui.Font.SMALL) + 16;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			FriendWidget.face(g, pending.uuid(), pending.name(), x + 12, y + 8, 16, 0.55f);
			int pw = lead ? pillWidth() : 0;
			int textW = w - 48 - pw - 10;
			Ui.text(g, Ui.ellipsize(pending.name(), textW, Ui.Font.LABEL), x + 40, y + 6, 0xFF9BA6B8, Ui.Font.LABEL);
			String left = pending.expires() > 0
					? " · noch " + Math.max(1, (pending.expires() - System.currentTimeMillis()) / 60000) + " Min." : "";
			Ui.text(g, Ui.ellipsize("eingeladen, wartet auf Antwort" + left, textW, Ui.Font.SMALL),
					x + 40, y + 18, 0xFF667186, Ui.Font.SMALL);
			if (lead) {
				int px = x + w - 10 - pw;
				pill(g, "Zurückziehen", px, y + 8, pw, false, Ui.inside(mouseX, mouseY, px, y + 8, pw, 16));
			}
		}

		@Override
		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			// Without lead no pill is drawn, so no click is taken.
			if (!lead) {
				return false;
			}
			int pw = pillWidth();
			if (!Ui.inside(mouseX, mouseY, x + w - 10 - pw, y + 8, pw, 16)) {
				return false;
			}
			HeldixMenuScreen.this.click();
			report(Party.revoke(pending.uuid()), "Einladung an " + pending.name() + " zurückgezogen");
			return true;
		}
	}

	/** A friend in the invite list of the party page. */
	private final class PartyInviteFriendRow implements Row, Groupable {
		private final Social.Friend friend;

		PartyInviteFriendRow(Social.Friend friend) {
			this.friend = friend;
		}

		@Override public void grouped() {}

		@Override
		public int height(int width) {
			return 34;
		}

		private int pillWidth() {
			// The extra width over the other pills makes room for the icon drawn before the label.
			return Ui.width("Einladen", Ui.Font.SMALL) + 28;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			if (Ui.inside(mouseX, mouseY, x, y, w, 34)) {
				Ui.rect(g, x + 3, y + 2, w - 6, 30, 7, 0x0DFFFFFF);
			}
			avatar(g, friend, x + 10, y + 6);

			int pw = pillWidth();
			int textW = w - 40 - pw - 16;
			friendName(g, friend, x + 38, y + 8, textW);
			Ui.text(g, Ui.ellipsize(friend.activity(), textW, Ui.Font.SMALL), x + 38, y + 20,
					friend.online() ? 0xFF34D399 : 0xFF667186, Ui.Font.SMALL);

			int px = x + w - 10 - pw;
			// When the friend cannot be invited, the pill is drawn greyed out with no hover.
			// click() checks canInvite again, so a click only counts if an invite is possible at
			// that moment.
			boolean can = Party.canInvite(friend.uuid());
			boolean over = can && Ui.inside(mouseX, mouseY, px, y + 9, pw, 16);
			Ui.rect(g, px, y + 9, pw, 16, 8, !can ? 0x0DFFFFFF : over ? 0xFF5A97F8 : 0xFF3B82F6);
			Ui.icon(g, "headphones", px + 7, y + 12.5f, 9, can ? 0xFFFFFFFF : 0xFF667186);
			Ui.text(g, "Einladen", px + 20, y + 13, can ? 0xFFFFFFFF : 0xFF667186, Ui.Font.SMALL);
			settingCenters.put("party-invite:" + friend.name(), new int[] { px + pw / 2, y + 17 });
		}

		@Override
		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			int pw = pillWidth();
			if (Party.canInvite(friend.uuid()) && Ui.inside(mouseX, mouseY, x + w - 10 - pw, y + 9, pw, 16)) {
				HeldixMenuScreen.this.click();
				report(Party.invite(friend.uuid()), friend.name() + " ist in die Party eingeladen");
				return true;
			}
			return false;
		}
	}

	/** One message of the party chat. */
	private final class PartyChatRow implements Row, Groupable {
		private final Party.ChatMessage message;

		PartyChatRow(Party.ChatMessage message) {
			this.message = message;
		}

		@Override public void grouped() {}

		private List<FormattedCharSequence> lines(int w) {
			// Text starts at x + 34 and keeps 18px clear on the right. height() and draw() both
			// wrap with this width, so they agree on the line count; three lines give 20 + 3 * 11
			// = 53px.
			return Ui.wrap(message.text(), w - 52, Ui.Font.BODY);
		}

		@Override
		public int height(int width) {
			return 20 + lines(width).size() * 11;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			// A message with no sender uuid still shows its name, just without a face.
			if (message.from() != null) {
				FriendWidget.face(g, message.from(), message.name(), x + 12, y + 7, 14, 1f);
			}
			Ui.text(g, message.mine() ? message.name() + " (du)" : message.name(), x + 34, y + 6,
					message.mine() ? 0xFF93C5FD : 0xFFEEF2F8, Ui.Font.LABEL);
			Ui.textRight(g, clock(message.at()), x + w - 12, y + 7, 0xFF667186, Ui.Font.SMALL);
			int ly = y + 17;
			for (FormattedCharSequence line : lines(w)) {
				g.text(font, line, x + 34, ly, 0xFFD5DCE8, false);
				ly += 11;
			}
		}
	}

	/** A suggested player with the reason for the suggestion. */
	private final class SuggestionRow implements Row, Groupable {
		private final UUID uuid;
		private final String name;
		private final String why;
		private final boolean nearby;

		SuggestionRow(UUID uuid, String name, String why, boolean nearby) {
			this.uuid = uuid;
			this.name = name;
			this.why = why;
			this.nearby = nearby;
		}

		@Override public void grouped() {}

		@Override
		public int height(int width) {
			return 34;
		}

		private int pillWidth() {
			return Ui.width("Anfrage senden", Ui.Font.SMALL) + 16;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			if (Ui.inside(mouseX, mouseY, x, y, w, 34)) {
				Ui.rect(g, x + 3, y + 2, w - 6, 30, 7, 0x0DFFFFFF);
			}
			FriendWidget.face(g, uuid, name, x + 11, y + 8, 18, 1f);

			int pw = pillWidth();
			// When nearby, 24px are reserved on the right for the dismiss icon. click() repeats
			// this formula, so both must stay in step or the hit area drifts from the drawn pill.
			int px = x + w - 10 - pw - (nearby ? 24 : 0);
			int textW = px - x - 46;
			Ui.text(g, Ui.ellipsize(name, textW, Ui.Font.LABEL), x + 38, y + 7, 0xFFEEF2F8, Ui.Font.LABEL);
			Ui.text(g, Ui.ellipsize(why, textW, Ui.Font.SMALL), x + 38, y + 20, 0xFF9BA6B8, Ui.Font.SMALL);

			pill(g, "Anfrage senden", px, y + 9, pw, true, Ui.inside(mouseX, mouseY, px, y + 9, pw, 16));
			settingCenters.put("suggestion:" + name, new int[] { px + pw / 2, y + 17 });

			if (nearby) {
				boolean over = Ui.inside(mouseX, mouseY, x + w - 30, y, 26, 34);
				Ui.icon(g, "close", x + w - 24, y + 11, 11, over ? 0xFFEEF2F8 : 0xFF667186);
				if (over) {
					Ui.requestTooltip("Nicht mehr vorschlagen", mouseX, mouseY);
				}
			}
		}

		@Override
		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			int pw = pillWidth();
			int px = x + w - 10 - pw - (nearby ? 24 : 0);
			if (Ui.inside(mouseX, mouseY, px, y + 9, pw, 16)) {
				HeldixMenuScreen.this.click();
				// Nearby players are requested by name; other suggestions are requested by uuid.
				report(nearby ? Social.sendRequest(name) : Suggestions.request(uuid),
						"Anfrage an " + name + " gesendet");
				return true;
			}
			// The dismiss area covers the full row height at the right edge and starts past the
			// pill, so the two never overlap.
			if (nearby && Ui.inside(mouseX, mouseY, x + w - 30, y, 26, 34)) {
				HeldixMenuScreen.this.click();
				Suggestions.dismiss(uuid);
				return true;
			}
			return false;
		}
	}

    // ---------------- friend profile ----------------

    /** Profile header with the friend's face, name, status and action buttons. */
    private final class ProfileHero implements Row {
        private final dev.priderix.social.Social.Friend friend;

        ProfileHero(dev.priderix.social.Social.Friend friend) {
            this.friend = friend;
        }

        @Override
        public int height(int width) {
            return 86;
        }

        @Override
        public int gapAfter() {
            return 10;
        }

        /**
         * The labels double as action keys. The disabled check in draw, the switch in click and
         * the settingCenters keys all compare these exact strings, so a renamed label must change
         * everywhere. Buttons are laid out left to right from x + 12, each text width + 30 wide
         * with a 6 px gap. For example, a 40 px label gives bw 70, and the next button starts at x
         * + 88.
         */
        private java.util.List<Object[]> actions(int x, int y) {
            java.util.List<String[]> specs = new java.util.ArrayList<>();
            specs.add(new String[]{"Nachricht", "chat"});
            if (dev.priderix.social.Party.available()) {
                specs.add(new String[]{dev.priderix.social.Party.contains(friend.uuid()) ? "In der Party" : "In Party einladen", "headphones"});
            }
            if (joinable(friend)) {
                specs.add(new String[]{"Beitreten", "play"});
            }
            specs.add(new String[]{friend.favorite() ? "Favorit" : "Als Favorit", "star"});
            java.util.List<Object[]> actions = new java.util.ArrayList<>();
            int bx = x + 12;
            for (String[] spec : specs) {
                int bw = Ui.width(spec[0], Ui.Font.SMALL) + 30;
                actions.add(new Object[]{spec[0], spec[1], bx, bw});
                bx += bw + 6;
            }
            return actions;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            Ui.rect(g, x, y, w, 86, 12, 0x0DFFFFFF);
            Ui.outline(g, x, y, w, 86, 12, 0x16FFFFFF);
            // Offline friends are drawn at 60% opacity.
            dev.priderix.screen.FriendWidget.face(g, friend.uuid(), friend.name(), x + 12, y + 10, 36, friend.online() ? 1f : 0.6f);
            if (friend.online()) {
                // The dark disc is drawn first, one pixel larger, to ring the status dot. Amber
                // means do-not-disturb, green means online.
                Ui.circle(g, x + 48, y + 46, 5, 0xFF161C28);
                Ui.circle(g, x + 48, y + 46, 4, friend.dnd() ? 0xFFFBBF24 : 0xFF34D399);
            }
            int tx = x + 58;
            int textWidth = w - 70;
            // textWidth leaves 58 px on the left for the face and 12 px on the right. The name
            // gets 30 px less, to leave room for the badge symbol.
            int nameWidth = textWidth - 30;
            Ui.text(g, Ui.ellipsize(friend.shownName(), nameWidth, Ui.Font.TITLE), tx, y + 10, 0xFFEEF2F8, Ui.Font.TITLE);
            // The badge goes 5 px after the ellipsized name, so it follows the truncated text
            // rather than the full name.
            int nameX = tx + Ui.width(Ui.ellipsize(friend.shownName(), nameWidth, Ui.Font.TITLE), Ui.Font.TITLE) + 5;
            // A friend with no badge is shown as PLAYER.
            dev.priderix.social.Badge.Role role = friend.badge() != null ? friend.badge() : dev.priderix.social.Badge.Role.PLAYER;
            g.text(font, dev.priderix.social.Badge.symbol(role), nameX, y + 12, 0xFFFFFFFF, false);
            if (Ui.inside(mouseX, mouseY, nameX, y + 10, 10, 11)) {
                Ui.requestTooltip(role.label() + " \u00b7 " + role.group().label(), mouseX, mouseY);
            }
            String sub = (friend.nickname() != null ? friend.name() + " \u00b7 " : "") + friend.activity();
            Ui.text(g, Ui.ellipsize(sub, textWidth, Ui.Font.SMALL), tx, y + 25,
                    friend.online() ? (friend.dnd() ? 0xFFFBBF24 : 0xFF34D399) : 0xFF667186, Ui.Font.SMALL);
            if (friend.statusText() != null) {
                Ui.text(g, Ui.ellipsize("\u201e" + dev.priderix.social.Messages.clean(friend.statusText()) + "\u201c", textWidth, Ui.Font.BODY),
                        tx, y + 37, 0xFF9BA6B8, Ui.Font.BODY);
            }
            for (Object[] action : actions(x, y)) {
                int bx = (int) action[2];
                int bw = (int) action[3];
                int by = y + 60;
                // "In der Party" is always disabled. The invite is disabled when canInvite is
                // false. A click on a disabled button still plays the sound and is consumed, but
                // does nothing.
                boolean disabled = "In der Party".equals(action[0])
                        || "In Party einladen".equals(action[0]) && !dev.priderix.social.Party.canInvite(friend.uuid());
                boolean hover = !disabled && Ui.inside(mouseX, mouseY, bx, by, bw, 18);
                boolean primary = "Nachricht".equals(action[0]);
                Ui.rect(g, bx, by, bw, 18, 9,
                        disabled ? 0x0FFFFFFF : primary ? (hover ? 0xFF5A97F8 : 0xFF3B82F6) : (hover ? 0x22FFFFFF : 0x18FFFFFF));
                int color = disabled ? 0xFF667186 : primary ? 0xFFFFFFFF : 0xFFEEF2F8;
                Ui.icon(g, (String) action[1], bx + 8, by + 4.5f, 9, "star".equals(action[1]) && friend.favorite() ? 0xFFFACC15 : color);
                Ui.text(g, (String) action[0], bx + 21, by + 5, color, Ui.Font.SMALL);
                // Stores each button's centre under "profile:" + label, refreshed on every draw.
                settingCenters.put("profile:" + action[0], new int[]{bx + bw / 2, by + 9});
            }
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            for (Object[] action : actions(x, y)) {
                if (!Ui.inside(mouseX, mouseY, (int) action[2], y + 60, (int) action[3], 18)) continue;
                String label = (String) action[0];
                HeldixMenuScreen.this.click();
                switch (label) {
                    case "Nachricht" -> {
                        saveProfileDrafts();
                        // The chat screen gets the same parent, so leaving it returns where this
                        // screen would.
                        minecraft.gui.setScreen(new HeldixMenuScreen(parent, friend.uuid(), friend.name()));
                    }
                    case "In Party einladen" -> {
                        if (dev.priderix.social.Party.canInvite(friend.uuid())) {
                            report(dev.priderix.social.Party.invite(friend.uuid()), friend.name() + " ist in die Party eingeladen");
                        }
                    }
                    case "Beitreten" -> {
                        if (minecraft.level != null
                                && (!friend.uuid().equals(confirmJoin) || System.currentTimeMillis() - confirmJoinAt >= 4000)) {
                            confirmJoin = friend.uuid();
                            confirmJoinAt = System.currentTimeMillis();
                            pageMessage("Nochmal \u201eBeitreten\u201c klicken: Du verl\u00e4sst deine Welt und gehst auf " + friend.server() + ".", true);
                        } else {
                            joinFriend(friend);
                        }
                    }
                    // The failure callback may run off the client thread, so the message is posted
                    // back through minecraft.execute.
                    case "Favorit", "Als Favorit" -> dev.priderix.social.Social.setFavorite(friend.uuid(), !friend.favorite()).exceptionally(e -> {
                        minecraft.execute(() -> pageMessage(errorText(e), false));
                        return null;
                    });
                    default -> {
                    }
                }
                return true;
            }
            return false;
        }
    }

    /** A mutual friend of the one being viewed. Clicking opens their profile. */
    private final class MutualRow implements Row, Groupable {
        private final dev.priderix.social.Social.Mutual mutual;

        MutualRow(dev.priderix.social.Social.Mutual mutual) {
            this.mutual = mutual;
        }

        @Override
        public void grouped() {
        }

        @Override
        public int height(int width) {
            return 28;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            boolean hover = Ui.inside(mouseX, mouseY, x, y, w, 28);
            if (hover) {
                Ui.rect(g, x + 3, y + 2, w - 6, 24, 7, 0x0DFFFFFF);
            }
            dev.priderix.screen.FriendWidget.face(g, mutual.uuid(), mutual.name(), x + 12, y + 7, 14, 1f);
            // Mutuals who are not your friends show their plain name and no chevron. Their click
            // is not consumed.
            dev.priderix.social.Social.Friend friend = friendOf(mutual.uuid());
            Ui.text(g, Ui.ellipsize(friend != null ? friend.shownName() : mutual.name(), w - 60, Ui.Font.LABEL),
                    x + 34, y + 10, 0xFFEEF2F8, Ui.Font.LABEL);
            if (friend != null) {
                Ui.icon(g, "chevron-right", x + w - 16, y + 10, 8, hover ? 0xFFEEF2F8 : 0xFF667186);
            }
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            if (friendOf(mutual.uuid()) == null) {
                return false;
            }
            HeldixMenuScreen.this.click();
            openProfile(mutual.uuid());
            return true;
        }
    }

    // ---------------- friend request row ----------------

    /** An incoming or outgoing friend request with accept / decline controls. */
    private final class RequestRow implements Row, Groupable {
        private final dev.priderix.social.Social.Request request;
        private final boolean incoming;

        RequestRow(dev.priderix.social.Social.Request request, boolean incoming) {
            this.request = request;
            this.incoming = incoming;
        }

        @Override
        public void grouped() {
        }

        @Override
        public int height(int width) {
            return 36;
        }

        private int[] buttons(int x, int w) {
            int acceptWidth = Ui.width("Annehmen", Ui.Font.SMALL) + 16;
            int declineWidth = Ui.width(incoming ? "Ablehnen" : "Zur\u00fcckziehen", Ui.Font.SMALL) + 16;
            // Decline sits right-aligned 8 px from the edge, moved 26 px further left on incoming
            // rows to leave room for the block icon. Accept sits 6 px left of decline. For
            // example, with w = 300, a 50 px decline and an incoming request, declineX = x + 216.
            // Accept is computed for outgoing rows too, but never drawn there.
            int declineX = x + w - 8 - declineWidth - (incoming ? 26 : 0);
            int acceptX = declineX - 6 - acceptWidth;
            return new int[]{acceptX, acceptWidth, declineX, declineWidth};
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            if (Ui.inside(mouseX, mouseY, x, y, w, 36)) {
                Ui.rect(g, x + 3, y + 2, w - 6, 32, 7, 0x0DFFFFFF);
            }
            dev.priderix.screen.FriendWidget.face(g, request.uuid(), request.name(), x + 11, y + 9, 18, 1f);
            int[] b = buttons(x, w);
            // Text starts at x + 38 and stops 8 px before the leftmost drawn button. That is
            // accept when incoming, decline otherwise.
            int nameWidth = (incoming ? b[0] : b[2]) - x - 46;
            Ui.text(g, Ui.ellipsize(request.name(), nameWidth, Ui.Font.LABEL), x + 38, y + 8, 0xFFEEF2F8, Ui.Font.LABEL);
            Ui.text(g, Ui.ellipsize(incoming ? "m\u00f6chte mit dir befreundet sein" : "Anfrage gesendet, wartet auf Antwort", nameWidth, Ui.Font.SMALL),
                    x + 38, y + 21, 0xFF9BA6B8, Ui.Font.SMALL);
            if (incoming) {
                pill(g, "Annehmen", b[0], y + 10, b[1], true, Ui.inside(mouseX, mouseY, b[0], y + 10, b[1], 16));
            }
            pill(g, incoming ? "Ablehnen" : "Zur\u00fcckziehen", b[2], y + 10, b[3], false, Ui.inside(mouseX, mouseY, b[2], y + 10, b[3], 16));
            if (incoming) {
                // Block button for incoming requests.
                boolean block = Ui.inside(mouseX, mouseY, x + w - 30, y, 26, 36);
                Ui.icon(g, "ban", x + w - 24, y + 12, 12, block ? 0xFFF87171 : 0xFF667186);
                if (block) {
                    Ui.requestTooltip(request.name() + " blockieren (lehnt ab, keine weiteren Anfragen)", mouseX, mouseY);
                }
            }
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            int[] b = buttons(x, w);
            if (incoming && Ui.inside(mouseX, mouseY, b[0], y + 10, b[1], 16)) {
                HeldixMenuScreen.this.click();
                report(dev.priderix.social.Social.accept(request.uuid()), request.name() + " ist jetzt dein Freund");
                return true;
            }
            if (Ui.inside(mouseX, mouseY, b[2], y + 10, b[3], 16)) {
                HeldixMenuScreen.this.click();
                report(dev.priderix.social.Social.cancelRequest(request.uuid()),
                        incoming ? "Anfrage abgelehnt" : "Anfrage zur\u00fcckgezogen");
                return true;
            }
            if (incoming && Ui.inside(mouseX, mouseY, x + w - 30, y, 26, 36)) {
                HeldixMenuScreen.this.click();
                report(dev.priderix.social.Messages.block(request.uuid()), request.name() + " ist blockiert");
                return true;
            }
            return false;
        }
    }

    // ---------------- account rows ----------------

    /** One launcher account. The current one has no button, every other one switches. */
    private final class AccountRow implements Row, Groupable {
        private final LauncherAccount account;

        AccountRow(LauncherAccount account) {
            this.account = account;
        }

        @Override
        public void grouped() {
        }

        @Override
        public int height(int width) {
            return 40;
        }

        private boolean current() {
            return dev.priderix.account.AccountSwitcher.isCurrent(account);
        }

        /** True while a leave-and-switch click waits for its confirming second click (4 seconds). */
        private boolean confirming() {
            // confirmLeave holds an account id and is shared by all rows, so arming one account
            // disarms any other.
            return account.id().equals(confirmLeave)
                    && System.currentTimeMillis() - confirmLeaveAt < 4000;
        }

        /**
         * null means the current account, which has no button.
         */
        private String buttonLabel() {
            if (current()) {
                return null;
            }
            if (dev.priderix.account.AccountSwitcher.canSwitchHere()) {
                return "Wechseln";
            }
            return confirming() ? "Wirklich verlassen?" : "Welt verlassen und wechseln";
        }

        private int[] button(int x, int w) {
            String label = buttonLabel();
            if (label == null) {
                return null;
            }
            int bw = Ui.width(label, Ui.Font.SMALL) + 16;
            return new int[]{x + w - 10 - bw, bw};
        }

        /** Short state summary of this row. */
        String describe() {
            String label = buttonLabel();
            return account.name()
                    + (current() ? ":im-spiel" : "")
                    + (account.active() ? ":aktiv" : "")
                    + (label == null ? "" : label.equals("Wechseln") ? ":wechseln"
                    : confirming() ? ":welt-verlassen-bestaetigen" : ":welt-verlassen");
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            boolean current = current();
            if (current) {
                Ui.rect(g, x + 3, y + 2, w - 6, 36, 7, 0x123B82F6);
            } else if (Ui.inside(mouseX, mouseY, x, y, w, 40)) {
                Ui.rect(g, x + 3, y + 2, w - 6, 36, 7, 0x0DFFFFFF);
            }
            dev.priderix.screen.FriendWidget.face(g, account.uuid(), account.name(), x + 11, y + 11, 18, 1f);
            int[] b = button(x, w);
            // The name and markers end 8 px before the button, or 10 px from the row edge when
            // there is no button.
            int right = b != null ? b[0] - 8 : x + w - 10;
            Ui.text(g, Ui.ellipsize(account.name(), right - x - 38, Ui.Font.LABEL),
                    x + 38, y + 9, 0xFFEEF2F8, Ui.Font.LABEL);

            int markerX = x + 38;
            int markerY = y + 22;
            if (current) {
                // marker returns the x after the badge plus a 5 px gap, so badges chain left to
                // right.
                markerX = marker(g, "Im Spiel", markerX, markerY, 0xFF3B82F6, 0xFFFFFFFF);
            }
            if (account.active()) {
                markerX = marker(g, "Aktiv im Launcher", markerX, markerY, 0x22FFFFFF, 0xFFEEF2F8);
            }
            String kind = account.offline() ? "Offline-Konto (Entwicklung)" : "Microsoft-Konto";
            // The account kind is only drawn when at least 20 px remain after the markers.
            if (markerX + 20 < right) {
                Ui.text(g, Ui.ellipsize(kind, right - markerX, Ui.Font.SMALL), markerX, markerY + 2, 0xFF667186, Ui.Font.SMALL);
            }

            if (b == null) {
                return;
            }
            boolean busy = dev.priderix.account.AccountSwitcher.phase() != dev.priderix.account.AccountSwitcher.Phase.IDLE;
            boolean hover = !busy && Ui.inside(mouseX, mouseY, b[0], y + 12, b[1], 16);
            boolean leaves = !dev.priderix.account.AccountSwitcher.canSwitchHere();
            boolean confirming = confirming();
            int fill = busy ? 0x18FFFFFF
                    : confirming ? (hover ? 0xFFFCD34D : 0xFFFBBF24)
                    : leaves ? (hover ? 0x22FFFFFF : 0x18FFFFFF)
                    : (hover ? 0xFF5A97F8 : 0xFF3B82F6);
            int textColor = busy ? 0xFF667186 : confirming ? 0xFF111111 : leaves ? 0xFFEEF2F8 : 0xFFFFFFFF;
            String label = buttonLabel();
            Ui.rect(g, b[0], y + 12, b[1], 16, 8, fill);
            Ui.text(g, label, b[0] + (b[1] - Ui.width(label, Ui.Font.SMALL)) / 2, y + 16, textColor, Ui.Font.SMALL);
            // Remembers the button center under this account's key.
            settingCenters.put("account:" + account.name(), new int[]{b[0] + b[1] / 2, y + 20});
            // The hint shows only for in-place switches, not for the leave-world variant.
            if (hover && !leaves && dev.priderix.account.AccountSwitcher.needsConfirmation(account)) {
                Ui.requestTooltip("Beim ersten Wechsel zu " + account.name() + " fragt der Launcher nach", mouseX, mouseY);
            }
        }

        /** Small status badge. Returns the x position after it. */
        private int marker(GuiGraphicsExtractor g, String label, int x, int y, int fill, int color) {
            int mw = Ui.width(label, Ui.Font.SMALL) + 10;
            Ui.rect(g, x, y, mw, 12, 6, fill);
            Ui.text(g, label, x + 5, y + 2, color, Ui.Font.SMALL);
            return x + mw + 5;
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            int[] b = button(x, w);
            // The hit area starts at y + 10 and is 20 high, so it reaches 2 px above and below the
            // 16 px pill drawn at y + 12.
            if (b == null || !Ui.inside(mouseX, mouseY, b[0], y + 10, b[1], 20)) {
                return false;
            }
            // While a switch is in progress, the click is swallowed without a sound, so it can't
            // start a second switch or fall through to rows beneath.
            if (dev.priderix.account.AccountSwitcher.phase() != dev.priderix.account.AccountSwitcher.Phase.IDLE) {
                return true;
            }
            HeldixMenuScreen.this.click();
            if (dev.priderix.account.AccountSwitcher.canSwitchHere()) {
                dev.priderix.account.AccountSwitcher.switchTo(account);
            } else if (confirming()) {
                // Cleared before leaving, so any later leave needs a fresh confirmation.
                confirmLeave = null;
                dev.priderix.account.AccountSwitcher.leaveWorldAndSwitch(account);
            } else {
                // Arming changes buttonLabel() to "Wirklich verlassen?" on the next draw, because
                // the label is derived from confirming().
                confirmLeave = account.id();
                confirmLeaveAt = System.currentTimeMillis();
            }
            return true;
        }
    }

    private static final Pattern LINK = Pattern.compile("https?://[^\\s]+");

    /** Eine Zeile: Farbpunkt, Name, Koordinaten und Entfernung - Augen und Mülleimer daneben. */
    private final class WaypointRow implements Row, Groupable {
        private final Waypoints.Waypoint waypoint;

        WaypointRow(Waypoints.Waypoint waypoint) {
            this.waypoint = waypoint;
        }

        @Override
        public void grouped() {
        }

        @Override
        public int height(int width) {
            return 36;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            boolean hover = Ui.inside(mouseX, mouseY, x, y, w, 36);
            if (hover) Ui.rect(g, x + 3, y + 2, w - 6, 32, 7, 0x0DFFFFFF);

            // Punkt in der eigenen Farbe (ausgegraut, wenn nicht zu sehen) - Klick schaltet vor
            int dot = waypoint.visible ? waypoint.color : Ui.withAlpha(waypoint.color, 0.35F);
            Ui.circle(g, x + 18, y + 18, 7, dot);
            if (Ui.inside(mouseX, mouseY, x + 8, y + 8, 20, 20)) Ui.circle(g, x + 18, y + 18, 3, 0x66FFFFFF);

            // 40 px on the left are kept for the dot and 60 px on the right for the eye and trash
            // icons.
            int textW = w - 40 - 60;
            Ui.text(g, Ui.ellipsize(waypoint.name, textW, Ui.Font.LABEL), x + 36, y + 8,
                    waypoint.visible ? 0xFFEEF2F8 : 0xFF667186, Ui.Font.LABEL);

            StringBuilder line = new StringBuilder(waypoint.coordinates())
                    .append("  ·  ").append(Waypoints.dimensionName(waypoint.dimension));
            // Entfernung nur in der Dimension, in der man steht
            if (minecraft.player != null
                    && waypoint.dimension.equals(Waypoints.dimension(minecraft))) {
                // x and z are measured to the block centre (+0.5). y is taken as stored, which
                // compares the player's feet with the waypoint height.
                double dx = waypoint.x + 0.5 - minecraft.player.getX();
                double dy = waypoint.y - minecraft.player.getY();
                double dz = waypoint.z + 0.5 - minecraft.player.getZ();
                line.append("  ·  ").append(
                        WaypointsModule.formatDistance(
                                Math.sqrt(dx * dx + dy * dy + dz * dz)));
            }
            Ui.text(g, Ui.ellipsize(line.toString(), textW, Ui.Font.SMALL), x + 36, y + 21,
                    0xFF9BA6B8, Ui.Font.SMALL);

            // These hit areas must match the ones in click, or hover and click will disagree.
            boolean overEye = Ui.inside(mouseX, mouseY, x + w - 56, y, 26, 36);
            boolean overTrash = Ui.inside(mouseX, mouseY, x + w - 30, y, 30, 36);
            Ui.icon(g, waypoint.visible ? "eye" : "eye-off", x + w - 49, y + 12, 12,
                    overEye ? 0xFFEEF2F8 : 0xFF667186);
            Ui.icon(g, "trash", x + w - 22, y + 12, 12,
                    overTrash ? 0xFFF87171 : 0xFF667186);
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            // The colour dot is checked first, then the eye, then the trash. Their areas do not
            // overlap: the eye covers w-56 to w-30 and the trash covers w-30 to w.
            if (Ui.inside(mouseX, mouseY, x + 8, y + 8, 20, 20)) {
                HeldixMenuScreen.this.click();
                Waypoints.nextColor(waypoint);
                return true;
            }
            if (Ui.inside(mouseX, mouseY, x + w - 56, y, 26, 36)) {
                HeldixMenuScreen.this.click();
                Waypoints.toggleVisible(waypoint);
                return true;
            }
            if (Ui.inside(mouseX, mouseY, x + w - 30, y, 30, 36)) {
                HeldixMenuScreen.this.click();
                Waypoints.remove(minecraft, waypoint);
                return true;
            }
            return false;
        }
    }

    /** Der Begrüßungs-Streifen: der Held mit Cape, Name, Status und bis zu drei Knöpfe. */
    private final class OverviewHero implements Row {
        /** Bei niedrigem Inhaltsbereich der knappe Streifen. */
        private boolean compactHero() {
            // With a content area under 300 px high, the strip shrinks from 124 to 92.
            return bodyH < 300;
        }

        private int heroH() {
            return compactHero() ? 92 : 124;
        }

        @Override
        public int height(int width) {
            return heroH();
        }

        @Override
        public int gapAfter() {
            return 12;
        }

        /** Breite des Helden: alles andere bekommt das, was er übrig lässt. */
        private int figureW() {
            return compactHero() ? 56 : 76;
        }

        /** Der große Knopf: in einer Welt zurück ins Spiel, sonst die Weltenwahl. */
        private String primary() {
            return minecraft.level != null ? "Zurück zum Spiel" : "Spielen";
        }

        /** {@code {x, Breite}} von Spielen, Cape und HUD; Breite 0 heißt: kein Platz. */
        private int[][] buttons(int x, int y, int w) {
            int playW = Ui.width(primary(), Ui.Font.SMALL) + 26;
            int capeW = Ui.width("Cape ändern", Ui.Font.SMALL) + 26;
            int hudW = Ui.width("HUD-Editor", Ui.Font.SMALL) + 26;
            int bx = x + figureW() + 18;
            int room = x + w - 12 - bx;
            // The optional buttons give way in a fixed order. Cape is dropped first, then HUD is
            // checked again without Cape. The primary button is never dropped. For example, with
            // room 200, play 80, cape 90 and hud 80: the full row needs 262, so Cape goes; 166
            // still fits, so HUD stays.
            if (playW + 6 + capeW + 6 + hudW > room) capeW = 0;
            if (playW + 6 + hudW > room) hudW = 0;
            // When Cape is hidden, HUD moves into its slot right after the primary button, with no
            // empty gap.
            return new int[][]{{bx, playW}, {bx + playW + 6, capeW},
                    {bx + playW + 6 + (capeW > 0 ? capeW + 6 : 0), hudW}};
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            Ui.rect(g, x, y, w, heroH(), 12, 0x1A3B82F6);
            Ui.outline(g, x, y, w, heroH(), 12, 0x333B82F6);

            // Der Held - und waagerecht der Boden, auf dem er steht
            int fx = x + 10;
            Ui.rect(g, fx + 6, y + heroH() - 14, figureW() - 12, 7, 3, 0x3D3B82F6);
            // This is the time in seconds since the menu was created, so the showcase animation
            // starts at zero every time the menu is opened.
            float seconds = (System.nanoTime() - created) / 1.0E9F;
            Capes.drawShowcase(g, Shell.skin(minecraft).get(), Capes.selected(),
                    fx, y + 8, fx + figureW(), y + heroH() - 10, seconds);

            int tx = x + figureW() + 18;
            int tw = w - (tx - x) - 12;
            // The compact strip lifts its text by 6 so that the buttons still fit below it.
            int top = compactHero() ? -6 : 0;
            Ui.text(g, greeting() + ",", tx, y + 16 + top, 0xFF9BA6B8, Ui.Font.BODY);
            Ui.text(g, Ui.ellipsize(minecraft.getUser().getName(), tw, Ui.Font.TITLE), tx, y + 28 + top,
                    0xFFEEF2F8, Ui.Font.TITLE);

            Capes.Cape cape = Capes.selected();
            String status = (cape == null ? "Ohne Heldix-Cape" : "Cape: " + cape.name())
                    + "  ·  " + place();
            Ui.text(g, Ui.ellipsize(status, tw, Ui.Font.SMALL), tx, y + 48 + top, 0xFF9BA6B8, Ui.Font.SMALL);

            // Der Dienstzustand, nur im großen Streifen; bei Ausfall mit dem Grund
            String service = FriendWidget.serviceHint();
            boolean ok = service == null;
            // The service line needs the extra height of the large strip. In the compact strip it
            // would collide with the buttons.
            if (!compactHero()) Ui.circle(g, tx + 3, y + 64, 2.5F, ok ? 0xFF34D399 : 0xFF667186);
            if (!compactHero()) Ui.text(g, Ui.ellipsize(ok ? "Mit dem Heldix-Dienst verbunden" : service, tw - 10, Ui.Font.SMALL),
                    tx + 10, y + 60, ok ? 0xFF34D399 : 0xFF667186, Ui.Font.SMALL);

            // Die Knöpfe - der Erste der wichtigste, die Übrigen je nach Platz
            int[][] b = buttons(x, y, w);
            int by = y + heroH() - 30;
            pill(g, primary(), b[0][0], by, b[0][1], true, Ui.inside(mouseX, mouseY, b[0][0], by, b[0][1], 16));
            if (b[1][1] > 0) pill(g, "Cape ändern", b[1][0], by, b[1][1], false,
                    Ui.inside(mouseX, mouseY, b[1][0], by, b[1][1], 16));
            if (b[2][1] > 0) pill(g, "HUD-Editor", b[2][0], by, b[2][1], false,
                    Ui.inside(mouseX, mouseY, b[2][0], by, b[2][1], 16));
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            int[][] b = buttons(x, y, w);
            int by = y + heroH() - 30;
            if (Ui.inside(mouseX, mouseY, b[0][0], by, b[0][1], 16)) {
                HeldixMenuScreen.this.click();
                // The config is saved before the menu is left, both when going back to the game
                // and when going to the world list.
                HeldixConfig.save();
                if (minecraft.level != null) minecraft.gui.setScreen(null);
                else Shell.open(minecraft, Shell.Page.WORLDS, HeldixMenuScreen.this);
                return true;
            }
            // The whole figure area is also a way to the cape page, even when the Cape button is
            // hidden. It starts left of the buttons (figureW + 14 against figureW + 18), so it
            // never overlaps the primary button.
            if (Ui.inside(mouseX, mouseY, x, y, figureW() + 14, heroH()) || (b[1][1] > 0
                    && Ui.inside(mouseX, mouseY, b[1][0], by, b[1][1], 16))) {
                HeldixMenuScreen.this.click();
                go(Shell.Page.CAPE);
                return true;
            }
            if (b[2][1] > 0 && Ui.inside(mouseX, mouseY, b[2][0], by, b[2][1], 16)) {
                HeldixMenuScreen.this.click();
                minecraft.gui.setScreen(new HudEditorScreen(HeldixMenuScreen.this));
                return true;
            }
            return false;
        }
    }

    /** Seit wann das Menü besteht; treibt die Animation im Streifen an. */
    private final long created = System.nanoTime();

    private static String greeting() {
        int hour = LocalTime.now().getHour();
        // The hours map like this: 0 to 4 is night, 5 to 10 is morning, 11 to 17 is "Hallo", and
        // 18 to 23 is evening.
        return hour < 5 ? "Gute Nacht" : hour < 11 ? "Guten Morgen" : hour < 18 ? "Hallo" : "Guten Abend";
    }

    private String place() {
        if (minecraft.level == null) return "im Hauptmenü";
        if (minecraft.getSingleplayerServer() != null) {
            return "Einzelspieler: " + minecraft.getSingleplayerServer().getWorldData().getLevelName();
        }
        ServerData server = minecraft.getCurrentServer();
        return server == null ? "Mehrspieler" : "auf " + server.name;
    }

    /** Module als Chips; ein Klick öffnet ihr Untermenü. */
    private final class ModuleChips implements Row {
        private final List<dev.priderix.module.Module> modules;

        ModuleChips(List<dev.priderix.module.Module> modules) {
            this.modules = modules;
        }

        /** {@code {x, y relativ zur Zeile, Breite}} je Chip, umbrochen auf die Breite. */
        private List<int[]> cells(int x, int w) {
            List<int[]> cells = new ArrayList<>();
            int cx = x;
            int cy = 0;
            for (int i = 0; i < modules.size(); i++) {
                int cw = Ui.width(modules.get(i).name(), Ui.Font.SMALL) + 28;
                // A chip wraps only when it would overflow and is not already first in its row. A
                // chip wider than the whole row therefore sits alone on its own row instead of
                // leaving an empty row above it.
                if (cx + cw > x + w && cx > x) {
                    cx = x;
                    cy += 24;
                }
                cells.add(new int[]{cx, cy, cw});
                cx += cw + 6;
            }
            return cells;
        }

        @Override
        public int height(int width) {
            List<int[]> cells = cells(0, width);
            // The height is the y of the last row plus one chip height of 20. Two rows give 24 +
            // 20 = 44. getLast throws NoSuchElementException on an empty list, so this row needs
            // at least one module.
            return cells.getLast()[1] + 20;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            List<int[]> cells = cells(x, w);
            for (int i = 0; i < cells.size(); i++) {
                int[] c = cells.get(i);
                boolean hover = Ui.inside(mouseX, mouseY, c[0], y + c[1], c[2], 20);
                Ui.rect(g, c[0], y + c[1], c[2], 20, 10, hover ? 0x403B82F6 : 0x263B82F6);
                Ui.icon(g, modules.get(i).icon(), c[0] + 8, y + c[1] + 5, 10, 0xFF93C5FD);
                Ui.text(g, modules.get(i).name(), c[0] + 22, y + c[1] + 6, 0xFFEEF2F8, Ui.Font.SMALL);
                if (hover) Ui.requestTooltip("Einstellungen von " + modules.get(i).name(), mouseX, mouseY);
            }
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            List<int[]> cells = cells(x, w);
            for (int i = 0; i < cells.size(); i++) {
                int[] c = cells.get(i);
                if (Ui.inside(mouseX, mouseY, c[0], y + c[1], c[2], 20)) {
                    HeldixMenuScreen.this.click();
                    openSubmenu(modules.get(i));
                    return true;
                }
            }
            return false;
        }
    }

    /** Ein Freund in der Übersicht; ein Klick führt zur Freundesseite. */
    private final class OverviewFriend implements Row, Groupable {
        private final Social.Friend friend;

        OverviewFriend(Social.Friend friend) {
            this.friend = friend;
        }

        @Override
        public void grouped() {
        }

        @Override
        public int height(int width) {
            return 34;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            boolean hover = Ui.inside(mouseX, mouseY, x, y, w, 34);
            if (hover) Ui.rect(g, x + 3, y + 2, w - 6, 30, 7, 0x0DFFFFFF);
            avatar(g, friend, x + 10, y + 7);
            int textW = w - 46;
            friendName(g, friend, x + 38, y + 8, textW);
            Ui.text(g, Ui.ellipsize(friend.activity(), textW, Ui.Font.SMALL), x + 38, y + 20,
                    friend.online() ? 0xFF34D399 : 0xFF667186, Ui.Font.SMALL);
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            // A click anywhere on the row counts, so there is no bounds check here.
            HeldixMenuScreen.this.click();
            go(Shell.Page.FRIENDS);
            return true;
        }
    }

    /** Eine Unterhaltung in der Liste: Gesicht, Name, Vorschau, Uhrzeit und Ungelesen. */
    private final class ConversationRow implements Row, Groupable {
        private final Messages.Conversation conversation;

        ConversationRow(Messages.Conversation conversation) {
            this.conversation = conversation;
        }

        @Override
        public void grouped() {
        }

        @Override
        public int height(int width) {
            return 38;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            boolean hover = Ui.inside(mouseX, mouseY, x, y, w, 38);
            if (hover) Ui.rect(g, x + 3, y + 2, w - 6, 34, 7, 0x0DFFFFFF);

            Social.Friend friend = friendOf(conversation.uuid());
            FriendWidget.face(g, conversation.uuid(), conversation.name(), x + 10, y + 9, 20, 1.0F);
            if (friend != null && friend.online()) {
                Ui.circle(g, x + 30, y + 29, 4.0F, 0xFF161C28);
                Ui.circle(g, x + 30, y + 29, 3.0F, 0xFF34D399);
            }

            // Rechts die Uhrzeit (und die Anzahl darunter) - der Name bekommt den Rest
            String time = shortTime(conversation.last().at());
            int timeW = Ui.width(time, Ui.Font.SMALL);
            int unread = conversation.unread();
            // When there are unread messages, the right column keeps at least 20 for the badge,
            // even if the time text is narrower.
            int textW = w - 40 - Math.max(timeW, unread > 0 ? 20 : 0) - 16;

            Ui.text(g, Ui.ellipsize(friend != null ? friend.shownName() : conversation.name(), textW, Ui.Font.LABEL),
                    x + 40, y + 9, 0xFFEEF2F8, Ui.Font.LABEL);
            String preview = (conversation.last().mine() ? "Du: " : "") + Messages.clean(conversation.last().text());
            Ui.text(g, Ui.ellipsize(preview, textW, Ui.Font.SMALL), x + 40, y + 22,
                    unread > 0 ? 0xFFEEF2F8 : 0xFF9BA6B8, Ui.Font.SMALL);
            Ui.textRight(g, time, x + w - 12, y + 10, unread > 0 ? 0xFF93C5FD : 0xFF667186, Ui.Font.SMALL);
            if (unread > 0) {
                // Counts above 99 are shown as 99.
                String count = Integer.toString(Math.min(unread, 99));
                // The badge is at least 13 wide, so one digit still gets a round pill.
                int bw = Math.max(13, Ui.width(count, Ui.Font.SMALL) + 8);
                Ui.rect(g, x + w - 12 - bw, y + 21, bw, 11, 5.5F, 0xFF3B82F6);
                Ui.textCentered(g, count, x + w - 12 - bw / 2, y + 23, -1, Ui.Font.SMALL);
            }
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            HeldixMenuScreen.this.click();
            openChat(conversation.uuid(), conversation.name());
            return true;
        }
    }

    /** Ein Freund ohne Chat: ein Klick öffnet den Chat mit ihm. */
    private final class StartChatRow implements Row, Groupable {
        private final Social.Friend friend;

        StartChatRow(Social.Friend friend) {
            this.friend = friend;
        }

        @Override
        public void grouped() {
        }

        @Override
        public int height(int width) {
            return 34;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            boolean hover = Ui.inside(mouseX, mouseY, x, y, w, 34);
            if (hover) Ui.rect(g, x + 3, y + 2, w - 6, 30, 7, 0x0DFFFFFF);
            avatar(g, friend, x + 10, y + 6);
            int pw = Ui.width("Schreiben", Ui.Font.SMALL) + 30;
            int textW = w - 40 - pw - 16;
            friendName(g, friend, x + 38, y + 8, textW);
            Ui.text(g, Ui.ellipsize(friend.activity(), textW, Ui.Font.SMALL), x + 38, y + 20,
                    friend.online() ? 0xFF34D399 : 0xFF667186, Ui.Font.SMALL);
            int px = x + w - 10 - pw;
            Ui.rect(g, px, y + 9, pw, 16, 8, hover ? 0x22FFFFFF : 0x18FFFFFF);
            Ui.icon(g, "chat", px + 7, y + 12.5F, 9, 0xFF93C5FD);
            Ui.text(g, "Schreiben", px + 20, y + 13, 0xFFEEF2F8, Ui.Font.SMALL);
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            HeldixMenuScreen.this.click();
            openChat(friend.uuid(), friend.name());
            return true;
        }
    }

    /** Eine Sprechblase mit Zitat, Karte und Reaktionen darunter. */
    private final class Bubble implements Row {
        private static final int HEAD = 14;
        private static final int QUOTE_H = 22;
        private static final int CARD_H = 34;
        private static final int REACTIONS_H = 16;

        private final long key;
        private final String text;
        private final long at;
        private final boolean mine;
        private final boolean continued;
        private final boolean last;
        private final PendingMessage pending;
        private final Messages.Message message;
        private final Messages.Reply reply;
        private final Messages.Card card;
        private final String link;

        /** Eine vom Dienst bekannte Nachricht. */
        Bubble(Messages.Message message, boolean continued, boolean last) {
            this(message.id(), message.text(), message.at(), message.mine(), continued, last,
                    null, message, message.replyTo(), message.card());
        }

        /** Eine eigene Nachricht, deren Bestätigung noch aussteht. */
        Bubble(PendingMessage pending, boolean continued) {
            // localId starts at 1, so this key is always negative. A pending message is always
            // shown as mine and as the last of its group.
            this(-pending.localId, pending.text, pending.at, true, continued, true, pending, null,
                    pending.replyPreview(), pending.card);
        }

        private Bubble(long key, String text, long at, boolean mine, boolean continued, boolean last,
                       PendingMessage pending, Messages.Message message, Messages.Reply reply,
                       Messages.Card card) {
            this.key = key;
            this.text = Messages.clean(text);
            this.at = at;
            this.mine = mine;
            this.continued = continued;
            this.last = last;
            this.pending = pending;
            this.message = message;
            this.reply = reply;
            this.card = card;
            // Mit angehängter Karte wird kein Link angeboten
            Matcher matcher = LINK.matcher(this.text);
            // Only the first link in the text is offered.
            this.link = card == null && matcher.find() ? matcher.group() : null;
        }

        private int maxText(int w) {
            // The text gets at most three quarters of the row width, capped at 340, minus 18 for
            // the bubble padding. For w = 400: (400 - 20) * 3 / 4 = 285, minus 18 gives 267. For w
            // = 600: 435 is capped at 340, which gives 322.
            return Math.min((w - HEAD - 6) * 3 / 4, 340) - 18;
        }

        private List<FormattedCharSequence> lines(int w) {
            int maxW = maxText(w);
            // The key packs the bubble key and the wrap width into one long: key*4096 + maxW. For
            // example, message 7 at width 267 gives 28939. A pending bubble with localId 3 gives
            // -12288 + 267 = -12021. When the width changes, a new entry is made and the old one
            // stays in the map.
            long cacheKey = key * 4096L + maxW;
            return bubbleLines.computeIfAbsent(cacheKey, k -> Ui.wrap(text, maxW, Ui.Font.BODY));
        }

        /** Der Fuß: Uhrzeit, Sendestatus oder der Hinweis "Link öffnen". */
        private String footer() {
            // A pending bubble always has a footer, even when it is not the last of its group.
            if (pending != null) return pending.failed ? "Nicht gesendet · klicken zum erneut Senden" : "wird gesendet …";
            if (link != null) return (last ? clock(at) + "  ·  " : "") + "Link öffnen";
            return last ? clock(at) : null;
        }

        private int bubbleHeight(int w) {
            // The bubble height is 8 of padding plus 11 per line, plus 10 with a footer or 2
            // without. For example, 3 lines with a footer and a quote give 8 + 33 + 10 + 22 = 73.
            int h = 8 + lines(w).size() * 11 + (footer() != null ? 10 : 2);
            if (reply != null) h += QUOTE_H;
            // The card adds 4 on top of its own height as a gap to the text.
            if (card != null) h += CARD_H + 4;
            return h;
        }

        /** Reaktionen je Nutzer; leer, solange die Nachricht unbestätigt ist. */
        private Map<UUID, String> reactions() {
            // A pending bubble has no message, so it always shows no reactions.
            return message == null ? Map.of() : message.reactions();
        }

        @Override
        public int height(int width) {
            // A bubble that starts a new run gets 5 extra on top. The reactions strip is only
            // counted when reactions exist.
            return (continued ? 0 : 5) + bubbleHeight(width) + (reactions().isEmpty() ? 0 : REACTIONS_H);
        }

        @Override
        public int gapAfter() {
            // A tighter gap inside a run keeps follow-up bubbles close together. The last bubble
            // of a group leaves a little more room.
            return last ? 4 : 2;
        }

        /** x, y, w, h of the bubble, for measuring and drawing. */
        private int[] box(int x, int y, int w) {
            List<FormattedCharSequence> lines = lines(w);
            String footer = footer();
            int textW = footer != null ? Ui.width(footer, Ui.Font.SMALL) : 0;
            for (FormattedCharSequence line : lines) {
                textW = Math.max(textW, font.width(line));
            }
            //the quote line
            if (reply != null) {
                // The quote adds 8 for its bar, capped at maxText(w).
                textW = Math.max(textW, Math.min(maxText(w), Ui.width(replyText(), Ui.Font.SMALL) + 8));
            }
            //cards get a width of up to 190
            if (card != null) {
                textW = Math.max(textW, Math.min(maxText(w), 190));
            }
            // 9 padding on each side; text is drawn at b[0] + 9.
            int bw = textW + 18;
            int bh = bubbleHeight(w);
            // The first bubble of a group gets 5 above it; continued ones sit flush.
            int by = y + (continued ? 0 : 5);
            // Own bubbles end 2 before the right edge; others start at x + 20, leaving room for
            // the 14 wide head at x + 2.
            int bx = mine ? x + w - bw - 2 : x + HEAD + 6;
            return new int[] {bx, by, bw, bh};
        }

        /** The quote's author: the counterpart, you, or deleted. */
        private String replyName() {
            if (reply.deleted()) return "Gelöschte Nachricht";
            if (reply.from() != null && reply.from().equals(minecraft.getUser().getProfileId())) return "Du";
            Social.Friend friend = reply.from() == null ? null : friendOf(reply.from());
            // A sender who is not a friend falls back to the open chat's name.
            return friend != null ? friend.shownName() : openChatName;
        }

        /** The quote's text; deleted originals show a hint instead. */
        private String replyText() {
            return reply.deleted() ? "Diese Nachricht gibt es nicht mehr" : reply.text();
        }

        /**
         * The hover action buttons beside the bubble (id, x, y); empty without a message or without
         * {@link Social#friends2()}.
         */
        private List<Object[]> hoverActions(int[] b) {
            List<Object[]> list = new ArrayList<>();
            if (message == null || !Social.friends2()) return list;
            List<String> actions = new ArrayList<>(List.of("reply", "react"));
            if (mine) actions.add("delete");
            // A 15 high button sits 4 below the top, or higher on short bubbles: a 20 high bubble
            // gives 3.
            int ay = b[1] + Math.min(4, b[3] / 2 - 7);
            for (int i = 0; i < actions.size(); i++) {
                // Buttons step 17 apart (15 plus a 2 gap), leftwards from own bubbles and
                // rightwards from others.
                int ax = mine ? b[0] - 18 - i * 17 : b[0] + b[2] + 4 + i * 17;
                list.add(new Object[] {actions.get(i), ax, ay});
            }
            return list;
        }

        /** Reaction chips below the bubble (id, x, width, count), ordered by {@link Messages#REACTIONS}. */
        private List<Object[]> reactionChips(int[] b) {
            // Insertion order keeps chips in REACTIONS order; values not in REACTIONS get no chip.
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (String id : Messages.REACTIONS) {
                int n = 0;
                for (String value : reactions().values()) {
                    if (value.equals(id)) n++;
                }
                if (n > 0) counts.put(id, n);
            }
            List<Object[]> chips = new ArrayList<>();
            int total = 0;
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                // Each chip is 22 wide, plus the count width and 2 when the count is above 1, plus
                // 3 spacing. For example, chips with counts 1 and 3 (digit width 5) give 25 + 32 =
                // 57.
                total += 22 + (entry.getValue() > 1 ? Ui.width(Integer.toString(entry.getValue()), Ui.Font.SMALL) + 2 : 0) + 3;
            }
            // Own bubbles right-align the chips; the + 3 cancels the spacing after the last chip.
            int cx = mine ? b[0] + b[2] - total + 3 : b[0];
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                int cw = 22 + (entry.getValue() > 1 ? Ui.width(Integer.toString(entry.getValue()), Ui.Font.SMALL) + 2 : 0);
                chips.add(new Object[] {entry.getKey(), cx, cw, entry.getValue()});
                cx += cw + 3;
            }
            return chips;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int[] b = box(x, y, w);
            int rowH = height(w);
            boolean hover = Ui.inside(mouseX, mouseY, b[0], b[1], b[2], b[3]);
            boolean rowHover = mouseY >= y && mouseY < y + rowH && Ui.inside(mouseX, mouseY, x, y, w, rowH);
            boolean failed = pending != null && pending.failed;
            // Failed: red tint. Own pending: blue at 55% alpha. Hover lightens either side.
            int fill = failed ? 0x2EF87171 : mine
                ? (pending != null ? Ui.withAlpha(0xFF3B82F6, 0.55f) : hover ? 0xFF5A97F8 : 0xFF3B82F6)
                : (hover ? 0x30FFFFFF : 0x24FFFFFF);
            Ui.rect(g, b[0], b[1], b[2], b[3], 9, fill);
            if (failed) Ui.outline(g, b[0], b[1], b[2], b[3], 9, 0x99F87171);
            int ly = b[1] + 6;
            int color = mine && !failed ? 0xFFFFFFFF : 0xFFEEF2F8;
            if (reply != null) {
                Ui.rect(g, b[0] + 7, ly, 2, 18, 1, mine ? 0x99FFFFFF : 0x993B82F6);
                Ui.text(g, Ui.ellipsize(replyName(), b[2] - 26, Ui.Font.SMALL), b[0] + 13, ly + 1, mine ? 0xE6FFFFFF : 0xFF93C5FD, Ui.Font.SMALL);
                Ui.text(g, Ui.ellipsize(replyText(), b[2] - 26, Ui.Font.SMALL), b[0] + 13, ly + 10, mine ? 0xB3FFFFFF : 0xFF9BA6B8, Ui.Font.SMALL);
                ly += QUOTE_H;
            }
            for (FormattedCharSequence line : lines(w)) {
                g.text(font, line, b[0] + 9, ly, color, false);
                ly += 11;
            }
            if (card != null) {
                drawCard(g, b[0] + 6, ly + 2, b[2] - 12, mouseX, mouseY);
            }
            String footer = footer();
            if (footer != null) {
                int footerColor = failed ? 0xFFF87171 : mine ? 0xC8FFFFFF : link != null ? 0xFF93C5FD : 0xFF667186;
                Ui.textRight(g, footer, b[0] + b[2] - 8, b[1] + b[3] - 10, footerColor, Ui.Font.SMALL);
            }
            if (!mine && last && openChat != null) {
                // Only the counterpart's newest bubble of a group carries the 14 px head, aligned
                // to the bubble bottom.
                FriendWidget.face(g, openChat, openChatName, x + 2, b[1] + b[3] - HEAD, HEAD, 1);
            }
            String own = message == null ? null : Messages.ownReaction(message);
            for (Object[] chip : reactionChips(b)) {
                int cx = (int) chip[1];
                int cw = (int) chip[2];
                int cy = b[1] + b[3] + 2;
                boolean ownChip = chip[0].equals(own);
                boolean over = Ui.inside(mouseX, mouseY, cx, cy, cw, 13);
                Ui.rect(g, cx, cy, cw, 13, 6.5f, ownChip ? 0x2B3B82F6 : (over ? 0x22FFFFFF : 0x18FFFFFF));
                if (ownChip) Ui.outline(g, cx, cy, cw, 13, 6.5f, 0x993B82F6);
                ReactionIcons.draw(g, (String) chip[0], cx + 4, cy + 1.5f, 10, 1);
                if ((int) chip[3] > 1) Ui.text(g, Integer.toString((int) chip[3]), cx + 16, cy + 3, 0xFFEEF2F8, Ui.Font.SMALL);
                if (over) {
                    Ui.requestTooltip(Messages.reactionLabel((String) chip[0]) + " · " + reactionNames((String) chip[0])
                        + (ownChip ? " · Klick entfernt deine" : " · Klick: auch reagieren"), mouseX, mouseY);
                }
                // Keyed "reaction:<key>:<id>"; refreshed on each draw.
                settingCenters.put("reaction:" + key + ":" + chip[0], new int[] {cx + cw / 2, cy + 6});
            }
            //hover action buttons, only while the row is hovered and no menu is open
            if (rowHover && !menu.isOpen()) {
                // Must use the same key and 4000 ms window as deleteMessage, so the red state
                // shows exactly while a second click would delete.
                boolean confirming = confirmDeleteMessage == key
                    && System.currentTimeMillis() - confirmDeleteMessageAt < 4000;
                for (Object[] action : hoverActions(b)) {
                    int ax = (int) action[1];
                    int ay = (int) action[2];
                    boolean over = Ui.inside(mouseX, mouseY, ax, ay, 15, 15);
                    String id = (String) action[0];
                    boolean danger = "delete".equals(id);
                    Ui.rect(g, ax, ay, 15, 15, 5, over ? (danger && confirming ? 0xFFF87171 : 0x22FFFFFF) : 0x18FFFFFF);
                    Ui.icon(g, switch (id) {
                        case "reply" -> "back";
                        case "react" -> "sparkles";
                        default -> "trash";
                    }, ax + 3, ay + 3, 9, danger ? (confirming ? 0xFFFFFFFF : 0xFFF87171) : (over ? 0xFFEEF2F8 : 0xFF9BA6B8));
                    if (over) {
                        Ui.requestTooltip(switch (id) {
                            case "reply" -> "Antworten";
                            case "react" -> "Reagieren";
                            default -> confirming ? "Nochmal klicken: für beide löschen" : "Löschen (für beide)";
                        }, mouseX, mouseY);
                    }
                }
            }
            // Centers are stored every frame, even when the buttons are hidden, and are only as
            // fresh as the last draw.
            for (Object[] action : hoverActions(b)) {
                settingCenters.put("bubble:" + action[0] + ":" + key, new int[] {(int) action[1] + 7, (int) action[2] + 7});
            }
            if (card != null) {
                // Button center, matching drawCard: its left edge is b[0] + b[2] - 12 - bw, and
                // its top is 9 below the card top (ly + 2), plus half of its 16 height, so ly + 2
                // + 17.
                settingCenters.put("card:" + key, new int[] {b[0] + b[2] - 12 - cardButtonWidth() / 2, ly + 2 + 17});
            }
            if (hover) {
                // Shown in the system time zone.
                String when = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm")
                    .format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()));
                // A failed send with an error shows the error instead of the time.
                Ui.requestTooltip(failed && pending.error != null ? pending.error
                    : when + (link != null ? " · Klick öffnet den Link" : "") + (Social.friends2() ? " · Rechtsklick: Antworten, Reagieren …" : " · Rechtsklick kopiert"), mouseX, mouseY);
            }
        }

        /** Who reacted with this id: "du" and the names. */
        private String reactionNames(String id) {
            List<String> names = new ArrayList<>();
            for (Map.Entry<UUID, String> entry : reactions().entrySet()) {
                if (!entry.getValue().equals(id)) continue;
                if (entry.getKey().equals(minecraft.getUser().getProfileId())) {
                    names.add("du");
                } else {
                    Social.Friend friend = friendOf(entry.getKey());
                    // Reactors who are not friends show the open chat's name.
                    names.add(friend != null ? friend.shownName() : openChatName);
                }
            }
            return String.join(", ", names);
        }

        private int cardButtonWidth() {
            String label = cardButtonLabel();
            return label == null ? 0 : Ui.width(label, Ui.Font.SMALL) + 16;
        }

        /** The card's button label: "Annehmen" for invites, "Beitreten" otherwise; none for own cards. */
        private String cardButtonLabel() {
            if (mine || card == null) return null;
            return "invite".equals(card.kind()) ? "Annehmen" : "Beitreten";
        }

        /** The card inside the bubble: icon, title, detail and the button. */
        private void drawCard(GuiGraphicsExtractor g, int cx, int cy, int cw, int mouseX, int mouseY) {
            Ui.rect(g, cx, cy, cw, CARD_H, 7, mine ? 0x33000000 : 0x1AFFFFFF);
            Ui.outline(g, cx, cy, cw, CARD_H, 7, mine ? 0x40FFFFFF : 0x16FFFFFF);
            Ui.rect(g, cx + 6, cy + 7, 20, 20, 6, mine ? 0x33FFFFFF : 0x2B3B82F6);
            Ui.icon(g, switch (card.kind()) {
                case "invite" -> "user-plus";
                case "world" -> "lan";
                default -> "server";
            }, cx + 11, cy + 12, 10, mine ? 0xFFFFFFFF : 0xFF93C5FD);
            String button = cardButtonLabel();
            int bw = cardButtonWidth();
            // 40 for the icon and padding, and the button's width plus 8 when there is one.
            int textW = cw - 40 - (button != null ? bw + 8 : 0);
            Ui.text(g, Ui.ellipsize(card.shownTitle(), textW, Ui.Font.LABEL), cx + 32, cy + 7, mine ? 0xFFFFFFFF : 0xFFEEF2F8, Ui.Font.LABEL);
            // The target is appended only for server cards that have a title.
            String detail = card.kindLabel() + ("server".equals(card.kind()) && card.title() != null ? " · " + card.target() : "");
            Ui.text(g, Ui.ellipsize(detail, textW, Ui.Font.SMALL), cx + 32, cy + 20, mine ? 0xC8FFFFFF : 0xFF9BA6B8, Ui.Font.SMALL);
            if (button != null) {
                int bx = cx + cw - 6 - bw;
                int by = cy + 9;
                // Either address prefix counts, within the same 4000 ms window, and the label then
                // asks "Sicher?".
                boolean confirming = confirmAddress != null && System.currentTimeMillis() - confirmAddressAt < 4000
                    && (confirmAddress.equals("server:" + card.target()) || confirmAddress.equals("welt:" + card.target()));
                String label = confirming ? "Sicher?" : button;
                pill(g, label, bx, by, bw, true, Ui.inside(mouseX, mouseY, bx, by, bw, 16));
            }
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            int[] b = box(x, y, w);
            //hover action buttons first
            for (Object[] action : hoverActions(b)) {
                if (!Ui.inside(mouseX, mouseY, (int) action[1], (int) action[2], 15, 15)) continue;
                HeldixMenuScreen.this.click();
                switch ((String) action[0]) {
                    case "reply" -> startReply(message);
                    case "react" -> openReactionMenu(message, (int) mouseX, (int) mouseY);
                    default -> deleteMessage(message, key);
                }
                return true;
            }
            //a chip toggles the own reaction of its kind
            String own = message == null ? null : Messages.ownReaction(message);
            for (Object[] chip : reactionChips(b)) {
                if (!Ui.inside(mouseX, mouseY, (int) chip[1], b[1] + b[3] + 2, (int) chip[2], 13)) continue;
                HeldixMenuScreen.this.click();
                // Clicking your own chip removes it; another chip sets that reaction.
                react(message, chip[0].equals(own) ? null : (String) chip[0]);
                return true;
            }
            // Everything below needs the click inside the bubble.
            if (!Ui.inside(mouseX, mouseY, b[0], b[1], b[2], b[3])) return false;
            //a failed bubble is sent again on click
            if (pending != null && pending.failed) {
                HeldixMenuScreen.this.click();
                // The failed entry is dropped, then sent again with the same text, quote and card.
                pendingMessages.remove(pending);
                sendText(pending.text, pending.reply, pending.card);
                return true;
            }
            if (card != null && cardButtonLabel() != null) {
                int bw = cardButtonWidth();
                // This must mirror the layout in draw: 6 below the top, 22 for a quote, 11 per
                // text line, then 2 above the card. Change one and the button's hit box drifts
                // from where it is drawn.
                int cardY = b[1] + 6 + (reply != null ? QUOTE_H : 0) + lines(w).size() * 11 + 2;
                if (Ui.inside(mouseX, mouseY, b[0] + b[2] - 12 - bw, cardY + 9, bw, 16)) {
                    HeldixMenuScreen.this.click();
                    useCard(card);
                    return true;
                }
            }
            if (link != null) {
                // A malformed link throws IllegalArgumentException; the click then counts as
                // unhandled and plays no sound.
                try {
                    URI uri = URI.create(link);
                    HeldixMenuScreen.this.click();
                    ConfirmLinkScreen.confirmLinkNow(HeldixMenuScreen.this, uri);
                    return true;
                } catch (IllegalArgumentException ignored) {
                    return false;
                }
            }
            return false;
        }

        @Override
        public boolean secondaryClick(double mouseX, double mouseY, int x, int y, int w) {
            int[] b = box(x, y, w);
            if (!Ui.inside(mouseX, mouseY, b[0], b[1], b[2], b[3])) return false;
            HeldixMenuScreen.this.click();
            // Pending bubbles have no message; they, and everything without friends2, copy the
            // text instead.
            if (message != null && Social.friends2()) {
                openMessageMenu(message, text, (int) mouseX, (int) mouseY);
            } else {
                minecraft.keyboardHandler.setClipboard(text);
                pageMessage("Nachricht kopiert", true);
            }
            return true;
        }
    }

    private void startReply(Messages.Message message) {
        if (message == null) return;
        replyTo = message;
        // Focus the input so typing goes straight into the answer.
        if (chatInput != null) { setFocused(chatInput); chatInput.setFocused(true); }
    }

    /** Deletes an own message for both sides; the first click only arms the confirmation. */
    private void deleteMessage(Messages.Message message, long key) {
        if (message == null || !message.mine()) return;
        // Arms when another message was armed or the 4000 ms window has passed; only a second
        // click on the same key inside the window deletes.
        if (confirmDeleteMessage != key || System.currentTimeMillis() - confirmDeleteMessageAt >= 4000) {
            confirmDeleteMessage = key;
            confirmDeleteMessageAt = System.currentTimeMillis();
            return;
        }
        // 0 means nothing is armed.
        confirmDeleteMessage = 0;
        // Drop a pending reply to the deleted message so the next send does not quote it.
        if (replyTo != null && replyTo.id() == message.id()) replyTo = null;
        // The result arrives off the client thread; minecraft.execute brings the error message
        // back onto it.
        Messages.delete(openChat, message.id()).whenComplete((ok, error) -> minecraft.execute(() -> {
            if (error != null) pageMessage(errorText(error), false);
        }));
    }

    private void react(Messages.Message message, String reaction) {
        if (message == null || openChat == null) return;
        Messages.react(openChat, message.id(), reaction).whenComplete((ok, error) -> minecraft.execute(() -> {
            if (error != null) pageMessage(errorText(error), false);
        }));
    }

    /** The reaction menu at the given position. */
    private void openReactionMenu(Messages.Message message, int x, int y) {
        menu.open(reactionItems(message), x, y, width, height);
    }

    /** Reaction items for both the chip popup and the message menu's submenu. */
    private List<ContextMenu.Item> reactionItems(Messages.Message message) {
        List<ContextMenu.Item> items = new ArrayList<>();
        String own = Messages.ownReaction(message);
        for (String id : Messages.REACTIONS) {
            // The check mark reads the current reaction each time, but the click compares with the
            // reaction at menu creation. Picking the one you had removes it; any other replaces
            // it.
            items.add(new ContextMenu.Radio(Messages.reactionLabel(id), () -> id.equals(Messages.ownReaction(message)), () -> {
                react(message, id.equals(own) ? null : id);
                menu.close();
            }));
        }
        if (own != null) {
            items.add(new ContextMenu.Separator());
            // Offered only when an own reaction exists.
            items.add(new ContextMenu.Action("Reaktion entfernen", "close", () -> react(message, null)));
        }
        return items;
    }

    /** The right-click menu of a message. */
    private void openMessageMenu(Messages.Message message, String text, int x, int y) {
        List<ContextMenu.Item> items = new ArrayList<>();
        items.add(new ContextMenu.Action("Antworten", "back", () -> startReply(message)));
        items.add(new ContextMenu.Submenu("Reagieren", "sparkles",
            () -> { String own = Messages.ownReaction(message); return own == null ? null : Messages.reactionLabel(own); },
            () -> reactionItems(message)));
        items.add(new ContextMenu.Action("Text kopieren", "copy", () -> { minecraft.keyboardHandler.setClipboard(text); pageMessage("Nachricht kopiert", true); }));
        if (message.mine()) {
            items.add(new ContextMenu.Separator());
            items.add(new ContextMenu.Action("Für beide löschen", "trash", null, true, true, () -> {
                // The menu item is itself the confirmation, so it arms the delete with the message
                // id as key and deleteMessage deletes at once.
                confirmDeleteMessage = message.id();
                confirmDeleteMessageAt = System.currentTimeMillis();
                deleteMessage(message, message.id());
            }));
        }
        menu.open(items, x, y, width, height);
    }

    /** Divider above new messages. */
    private final class NewDivider implements Row {
        /**
         * Fixed 16 high with only 2 below, so the first new message follows closely.
         */
        @Override
        public int height(int w) {
            return 16;
        }

        @Override
        public int gapAfter() {
            return 2;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            String label = "Neue Nachrichten";
            int lw = Ui.width(label, Ui.Font.SMALL) + 14;
            // The line stops 4 short of the label pill at the right edge.
            Ui.hline(g, x + 4, x + w - lw - 8, y + 8, 0x993B82F6);
            Ui.rect(g, x + w - lw - 4, y + 2, lw, 12, 6, 0x2B3B82F6);
            Ui.textCentered(g, label, x + w - lw / 2 - 4, y + 4, 0xFF93C5FD, Ui.Font.SMALL);
        }
    }

    /** Centered day label between two thin lines. */
    private final class DayRow implements Row {
        private final String label;

        DayRow(String label) {
            this.label = label;
        }

        @Override
        public int height(int width) {
            return 18;
        }

        @Override
        public int gapAfter() {
            return 2;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int lw = Ui.width(label, Ui.Font.SMALL) + 16;
            int cx = x + w / 2;
            // The lines stop 4 px short of each side of the label badge.
            Ui.hline(g, x + 8, cx - lw / 2f - 4f, y + 9, 0x16FFFFFF);
            Ui.hline(g, cx + lw / 2f + 4f, x + w - 8, y + 9, 0x16FFFFFF);
            Ui.rect(g, cx - lw / 2f, y + 3, lw, 13f, 6.5f, 0x0DFFFFFF);
            Ui.textCentered(g, label, cx, y + 6, 0xFF667186, Ui.Font.SMALL);
        }
    }

    /** Link that loads older chat history. */
    private final class LoadOlderRow implements Row {
        @Override
        public int height(int width) {
            return 18;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            boolean loading = Messages.loading(openChat);
            String label = loading ? "Lade \u2026" : "\u00c4ltere Nachrichten laden";
            boolean hover = !loading && Ui.inside(mouseX, mouseY, x, y, w, 18f);
            Ui.textCentered(g, label, x + w / 2, y + 5, hover ? 0xFFEEF2F8 : 0xFF93C5FD, Ui.Font.SMALL);
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            // Clicks do nothing while a load is running, matching the hover being off.
            if (Messages.loading(openChat)) {
                return false;
            }
            HeldixMenuScreen.this.click();
            Messages.loadHistory(openChat, true);
            return true;
        }
    }

    /** Confirmation for reporting or blocking the open chat partner. */
    private final class ConfirmBar implements Row {
        private static final String[][] REASONS = {{"spam", "Spam"}, {"harassment", "Bel\u00e4stigung"},
                {"inappropriate", "Unangemessen"}, {"other", "Sonstiges"}};
        private final boolean report;

        ConfirmBar(boolean report) {
            this.report = report;
        }

        private String text() {
            // Wrapped to w - 34 because text starts at x + 28 and keeps a small right margin.
            return report
                    ? openChatName
                    + " melden? Mit der Meldung gehen die letzten 20 Nachrichten dieses Chats an den Betreiber des Heldix-Dienstes, damit er sie pr\u00fcfen kann."
                    : openChatName
                    + " blockieren? Freundschaft und Chat werden gel\u00f6scht, und "
                    + openChatName
                    + " kann dir keine Anfragen mehr schicken. Freigeben geht unter Privatsph\u00e4re.";
        }

        private List<FormattedCharSequence> lines(int w) {
            return Ui.wrap(text(), w - 34, Ui.Font.BODY);
        }

        /** x and width of each reason chip. */
        private int[][] chips(int x) {
            int[][] cells = new int[REASONS.length][];
            int cx = x + 28;
            for (int i = 0; i < REASONS.length; i++) {
                int cw = Ui.width(REASONS[i][1], Ui.Font.SMALL) + 18;
                cells[i] = new int[]{cx, cw};
                cx += cw + 5;
            }
            return cells;
        }

        private int chipsY(int y, int w) {
            // Text starts at y + 10 with 11 px per line, and the chips start 4 px below it. Three
            // lines give chipsY = y + 47.
            return y + 10 + lines(w).size() * 11 + 4;
        }

        private int buttonsY(int y, int w) {
            // Only the report bar has chips, so the buttons sit 24 px lower there.
            return report ? chipsY(y, w) + 24 : chipsY(y, w);
        }

        /** x and width of the confirm and cancel buttons. */
        private int[][] buttons(int x) {
            String ok = report ? "Melden" : "Blockieren";
            int okW = Ui.width(ok, Ui.Font.SMALL) + 24;
            int cancelW = Ui.width("Abbrechen", Ui.Font.SMALL) + 24;
            return new int[][]{{x + 28, okW}, {x + 28 + okW + 6, cancelW}};
        }

        @Override
        public int height(int width) {
            // Buttons are 16 high with 10 below them. With three lines, a report bar is 97 high
            // and a block bar is 73.
            return buttonsY(0, width) + 16 + 10;
        }

        @Override
        public int gapAfter() {
            return 10;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int h = height(w);
            int color = report ? 0xFFFBBF24 : 0xFFF87171;
            // Keeps the accent RGB and replaces its alpha. & binds before |.
            Ui.rect(g, x, y, w, h, 10f, color & 0xFFFFFF | 0x14000000);
            Ui.outline(g, x, y, w, h, 10f, color & 0xFFFFFF | 0x40000000);
            Ui.icon(g, report ? "flag" : "ban", x + 10, y + 9, 11f, color);
            int ly = y + 10;
            for (FormattedCharSequence line : lines(w)) {
                g.text(font, line, x + 28, ly, 0xFFD5DCE8, false);
                ly += 11;
            }
            if (report) {
                int[][] cells = chips(x);
                int cy = chipsY(y, w);
                for (int i = 0; i < REASONS.length; i++) {
                    boolean on = REASONS[i][0].equals(reportReason);
                    boolean hover = Ui.inside(mouseX, mouseY, cells[i][0], cy, cells[i][1], 18f);
                    Ui.rect(g, cells[i][0], cy, cells[i][1], 18f, 9f,
                            on ? 0x2B3B82F6 : (hover ? 0x18FFFFFF : 0x0DFFFFFF));
                    Ui.outline(g, cells[i][0], cy, cells[i][1], 18f, 9f, on ? 0x993B82F6 : 0x16FFFFFF);
                    Ui.textCentered(g, REASONS[i][1], cells[i][0] + cells[i][1] / 2, cy + 6,
                            on ? 0xFFEEF2F8 : 0xFF9BA6B8, Ui.Font.SMALL);
                }
            }
            int by = buttonsY(y, w);
            int[][] b = buttons(x);
            boolean overOk = Ui.inside(mouseX, mouseY, b[0][0], by, b[0][1], 16f);
            Ui.rect(g, b[0][0], by, b[0][1], 16f, 8f, overOk ? Ui.lerp(color, 0xFFFFFFFF, 0.15f) : color);
            Ui.textCentered(g, report ? "Melden" : "Blockieren", b[0][0] + b[0][1] / 2, by + 4, 0xFF111111,
                    Ui.Font.SMALL);
            pill(g, "Abbrechen", b[1][0], by, b[1][1], false,
                    Ui.inside(mouseX, mouseY, b[1][0], by, b[1][1], 16f));
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            // Chips are hit-tested only on the report bar, which is the only one that draws them.
            if (report) {
                int[][] cells = chips(x);
                int cy = chipsY(y, w);
                for (int i = 0; i < REASONS.length; i++) {
                    if (Ui.inside(mouseX, mouseY, cells[i][0], cy, cells[i][1], 18f)) {
                        HeldixMenuScreen.this.click();
                        reportReason = REASONS[i][0];
                        return true;
                    }
                }
            }
            int by = buttonsY(y, w);
            int[][] b = buttons(x);
            if (Ui.inside(mouseX, mouseY, b[1][0], by, b[1][1], 16f)) {
                HeldixMenuScreen.this.click();
                // Cancel clears both flags, whichever bar is open.
                reporting = false;
                confirmingBlock = false;
                return true;
            }
            if (!Ui.inside(mouseX, mouseY, b[0][0], by, b[0][1], 16f)) {
                return false;
            }
            HeldixMenuScreen.this.click();
            // Captured now, so the callback names the partner the user confirmed even if another
            // chat opens before the reply.
            UUID target = openChat;
            String name = openChatName;
            if (report) {
                // The bar closes at once. The outcome arrives later through pageMessage.
                reporting = false;
                Messages.report(target, reportReason, null)
                        .whenComplete((ok, error) -> minecraft.execute(() -> {
                    if (error == null) {
                        pageMessage("Meldung gesendet. Danke! \u00dcber das Symbol oben kannst du "
                                + name + " zus\u00e4tzlich blockieren.", true);
                    } else {
                        pageMessage(errorText(error), false);
                    }
                }));
            } else {
                confirmingBlock = false;
                Messages.block(target).whenComplete((ok, error) -> minecraft.execute(() -> {
                    if (error == null) {
                        // The chat is closed only after the block succeeds.
                        closeChat();
                        pageMessage(name + " ist blockiert.", true);
                    } else {
                        pageMessage(errorText(error), false);
                    }
                }));
            }
            return true;
        }
    }

    /** One blocked account with an unblock button. */
    private final class BlockedRow implements Row, Groupable {
        private final Messages.Blocked blocked;

        BlockedRow(Messages.Blocked blocked) {
            this.blocked = blocked;
        }

        @Override
        public void grouped() {}

        @Override
        public int height(int width) {
            return 32;
        }

        private int pillWidth() {
            return Ui.width("Freigeben", Ui.Font.SMALL) + 20;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            FriendWidget.face(g, blocked.uuid(), blocked.name(), x + 11, y + 8, 16, 0.6f);
            int pw = pillWidth();
            // Reserves room for the face, the pill and a 16 px gap, so the name never runs under
            // the button.
            int textW = w - 40 - pw - 16;
            Ui.text(g, Ui.ellipsize(blocked.name(), textW, Ui.Font.LABEL), x + 36, y + 7, 0xFFEEF2F8, Ui.Font.LABEL);
            // A non-positive timestamp shows plain "blockiert" without a date.
            String since = blocked.at() > 0L
                    ? "blockiert am " + DateTimeFormatter.ofPattern("dd.MM.yyyy")
                    .format(Instant.ofEpochMilli(blocked.at()).atZone(ZoneId.systemDefault())) : "blockiert";
            Ui.text(g, since, x + 36, y + 19, 0xFF667186, Ui.Font.SMALL);
            int px = x + w - 10 - pw;
            pill(g, "Freigeben", px, y + 8, pw, false, Ui.inside(mouseX, mouseY, px, y + 8, pw, 16f));
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            int pw = pillWidth();
            if (!Ui.inside(mouseX, mouseY, x + w - 10 - pw, y + 8, pw, 16f)) {
                return false;
            }
            HeldixMenuScreen.this.click();
            report(Messages.unblock(blocked.uuid()), blocked.name() + " ist freigegeben");
            return true;
        }
    }

    /**
     * Linear scan of the friend list; null when the account is not a friend.
     */
    private Social.Friend friendOf(UUID uuid) {
        for (Social.Friend friend : Social.friends()) {
            if (friend.uuid().equals(uuid)) {
                return friend;
            }
        }
        return null;
    }

    private static String clock(long at) {
        return DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()));
    }

    /**
     * Uses the system zone, like LocalDate.now(), so "Heute" and "Gestern" follow local midnight.
     */
    private static LocalDate day(long at) {
        return Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static String dayLabel(LocalDate day) {
        LocalDate today = LocalDate.now();
        if (day.equals(today)) {
            return "Heute";
        }
        if (day.equals(today.minusDays(1))) {
            return "Gestern";
        }
        return DateTimeFormatter.ofPattern("dd.MM.yyyy").format(day);
    }

    /** Time for today, "Gestern", or day and month. */
    private static String shortTime(long at) {
        LocalDate day = day(at);
        if (day.equals(LocalDate.now())) {
            return clock(at);
        }
        if (day.equals(LocalDate.now().minusDays(1))) {
            return "Gestern";
        }
        return DateTimeFormatter.ofPattern("dd.MM.").format(day);
    }

    /** Friend face, dimmed when offline, with a green dot when online. */
    private void avatar(GuiGraphicsExtractor g, Social.Friend friend, int x, int y) {
        FriendWidget.face(g, friend.uuid(), friend.name(), x, y + 1, 20, friend.online() ? 1f : 0.45f);
        if (friend.online()) {
            // The dark disc drawn first leaves a 1 px ring around the green dot.
            Ui.circle(g, x + 20, y + 21, 4f, 0xFF161C28);
            Ui.circle(g, x + 20, y + 21, 3f, 0xFF34D399);
        }
    }

    private void pill(GuiGraphicsExtractor g, String label, int x, int y, int w, boolean primary, boolean hover) {
        int fill = primary ? (hover ? 0xFF5A97F8 : 0xFF3B82F6) : (hover ? 0x22FFFFFF : 0x18FFFFFF);
        Ui.rect(g, x, y, w, 16f, 8f, fill);
        Ui.text(g, label, x + (w - Ui.width(label, Ui.Font.SMALL)) / 2, y + 4, primary ? 0xFFFFFFFF : 0xFFEEF2F8,
                Ui.Font.SMALL);
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        long now = System.nanoTime();
        // Clamped to 0.1 s so a long stall between frames cannot make animations jump; a 0.25 s
        // gap counts as 0.1 s.
        frameDt = Math.min((now - lastFrame) / 1_000_000_000f, 0.1f);
        lastFrame = now;
        // Hover values set during the previous frame's draw are shown this frame, then reset so
        // this frame's draw can set them again. NO_HOVER is compared by identity, and nothing else
        // equals it.
        capeHoverShown = capeHover;
        capeHover = NO_HOVER;
        cosmeticHoverShown = cosmeticHover;
        cosmeticHover = NO_HOVER;
        layout();
        // Moving the mouse takes the menu back from keyboard navigation.
        if (!Double.isNaN(lastMouseX)
                && (Math.abs(mouseX - lastMouseX) > 1 || Math.abs(mouseY - lastMouseY) > 1)) {
            keyMode = false;
        }
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        // In keyboard mode the rows see a mouse placed at the focus centre, so hover styling marks
        // the focused element. Focus {10, 20, 40, 16} gives (30, 28).
        float[] focus = keyMode ? focusOnScreen() : null;
        if (focus != null) {
            mouseX = Math.round(focus[0] + focus[2] / 2f);
            mouseY = Math.round(focus[1] + focus[3] / 2f);
        }

        g.enableScissor(bodyX - 2, bodyY, bodyX + bodyW + 2, bodyY + bodyH);

        // While the context menu is open, the rows get y = -1000, which puts the mouse off every
        // row so nothing under the menu lights up.
        boolean inBody = Ui.inside(mouseX, mouseY, bodyX, bodyY, bodyW, bodyH) && !menu.isOpen();
        // Targets are gathered only between the two collectTargets calls. The lists must be
        // cleared first, or last frame's targets would mix in.
        collecting.clear();
        collectingKeys.clear();
        Ui.collectTargets(collecting);
        int y = bodyY - (int) scroll;
        // Every field is hidden first. Only the row that owns a field shows it again, so fields of
        // rows that are gone or scrolled off stay hidden. pageButton is expected to exist whenever
        // pageInput does.
        if (pageInput != null) {
            pageInput.visible = false;
            pageButton.visible = false;
        }
        for (SearchField field : textFields.values()) {
            field.visible = false;
        }
        settingCenters.clear();
        for (Row row : rows) {
            int h = row.height(bodyW);
            if (row == inputRow && pageInput != null) {
                int bw = pageButton.getWidth();
                // The widgets are shown only when their whole 21-pixel band lies inside the body.
                boolean inside = y >= bodyY && y + 21 <= bodyY + bodyH;
                pageButton.setX(bodyX + bodyW - bw);
                pageButton.setY(y + 1);
                pageInput.setX(bodyX);
                pageInput.setY(y + 1);
                pageInput.setWidth(bodyW - bw - 6);
                pageInput.visible = inside;
                pageButton.visible = inside;
            }
            // Rows outside the body are skipped, but y still advances past them at the end of the
            // loop.
            if (y + h >= bodyY && y <= bodyY + bodyH) { // only rows inside the clip
                row.draw(g, bodyX, y, bodyW, mouseX, inBody ? mouseY : -1000);
            }
            y += h + row.gapAfter();
        }
        Ui.collectTargets(null);
        // These are copies, so clearing the collecting lists next frame leaves these lists intact.
        frameTargets = List.copyOf(collecting);
        frameKeyTargets = List.copyOf(collectingKeys);

        drawHighlight(g);
        g.disableScissor();

        // Scroll bar on the content edge.
        Ui.scrollbar(g, bodyX + bodyW + 4, bodyY, bodyH, scroll, maxScroll());
        if (keyMode) {
            drawKeyFocus(g);
        }
        if (openChat != null) {
            drawChatExtras(g, mouseX, mouseY);
        }
        // Apply one keypress after all targets have been collected.
        if (pendingMoveX != 0 || pendingMoveY != 0) {
            int dx = pendingMoveX;
            int dy = pendingMoveY;
            pendingMoveX = 0;
            pendingMoveY = 0;
            moveFocus(dx, dy);
        }
    }

    private void drawHighlight(GuiGraphicsExtractor g) {
        if (highlight == null || highlightScroll) {
            return;
        }
        // The highlight lasts 2.6 s and pulses with a period of 1.3 s. It fades over the last 0.6
        // s: at t = 2.3 the alpha is 0.5.
        float t = (System.nanoTime() - highlightAt) / 1_000_000_000f;
        if (t > 2.6f) {
            return;
        }
        int[] r = highlightRect();
        if (r == null) {
            return;
        }
        float x = bodyX + r[0];
        float y = bodyY - (float) scroll + r[1];
        // pulse is 1 at t = 0 and 0 at t = 0.65. The fill runs between 35 % and 100 % of the faded
        // alpha.
        float pulse = 0.5f + 0.5f * (float) Math.cos(t * Math.PI * 2 / 1.3);
        float alpha = Math.min(1f, (2.6f - t) / 0.6f);
        Ui.rect(g, x, y, r[2], r[3], 9, Ui.withAlpha(0x403B82F6, alpha * (0.35f + 0.65f * pulse)));
        Ui.outline(g, x, y, r[2], r[3], 9, Ui.withAlpha(0xFF3B82F6, alpha));
    }

    private void drawKeyFocus(GuiGraphicsExtractor g) {
        float[] f = focusOnScreen();
        if (f == null) {
            return;
        }
        // Snap to a nearby target of the same size, if there is one.
        float[] near = null;
        float best = 16;
        for (float[] t : allTargets()) {
            if (Math.abs(t[2] - f[2]) > 1.5f || Math.abs(t[3] - f[3]) > 1.5f) {
                continue;
            }
            float d = Math.abs(t[0] - f[0]) + Math.abs(t[1] - f[1]);
            if (d < best) {
                best = d;
                near = t;
            }
        }
        if (near != null) {
            // Stored with scroll added back, so keyFocus stays tied to the content while it
            // scrolls.
            keyFocus = new float[]{near[0], near[1] + (float) scroll, near[2], near[3]};
            f = near;
        }
        // The clip is a few pixels wider than the body so a ring around an edge element is not cut
        // off.
        g.enableScissor(bodyX - 5, bodyY - 3, bodyX + bodyW + 5, bodyY + bodyH + 3);
        // The radius is capped at half the height, so short targets get pill ends: a height of 16
        // gives 8.
        Ui.focusRing(g, f[0], f[1], f[2], f[3], Math.min(9, f[3] / 2f), 1f);
        g.disableScissor();
    }

    private void drawChatExtras(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int count = Messages.history(openChat).size();
        // Pinned: keep the seen-count current. Scrolled back: compare and hint.
        if (chatFromBottom < 2) {
            seenMessages = count;
        }
        if (chatSplit()) {
            drawChatList(g, mouseX, mouseY);
        }
        if (chatFromBottom > 30) {
            // The hint appears only if the history grew since the view was last pinned near the
            // bottom.
            boolean fresh = count > seenMessages;
            String label = fresh ? "Neue Nachricht" : null;
            int[] b = downButton();
            boolean over = Ui.inside(mouseX, mouseY, b[0], b[1], b[2], b[3]);
            Ui.shadow(g, b[0], b[1], b[2], b[3], 0.4f);
            Ui.rect(g, b[0], b[1], b[2], b[3], b[3] / 2f,
                    fresh ? (over ? 0xFF5A97F8 : 0xFF3B82F6) : (over ? 0xFF2A3244 : 0xFF202736));
            if (label != null) {
                Ui.text(g, label, b[0] + 10, b[1] + 6, 0xFFFFFFFF, Ui.Font.SMALL);
            }
            Ui.icon(g, "chevron-down", b[0] + b[2] - 16, b[1] + 5, 10, fresh ? 0xFFFFFFFF : 0xFFEEF2F8);
        }
        if (replyTo != null && chatInput != null) {
            int[] r = replyBar();
            Ui.rect(g, r[0], r[1], r[2], r[3], 6, 0x0DFFFFFF);
            Ui.rect(g, r[0] + 4, r[1] + 3, 2, r[3] - 6, 1, 0xFF3B82F6);
            Social.Friend friend = friendOf(replyTo.from());
            // Falls back to the chat name when the sender is not in the friend list.
            String who = replyTo.mine() ? "dich" : friend != null ? friend.shownName() : openChatName;
            String label = "Antwort an " + who + ": "
                    + Messages.clean(replyTo.text()).replaceAll("\\s+", " ");
            Ui.text(g, Ui.ellipsize(label, r[2] - 34, Ui.Font.SMALL), r[0] + 11, r[1] + 4,
                    0xFF9BA6B8, Ui.Font.SMALL);
            // The close hit area is the rightmost 18 px of the bar.
            boolean over = Ui.inside(mouseX, mouseY, r[0] + r[2] - 18, r[1], 18, r[3]);
            Ui.icon(g, "close", r[0] + r[2] - 13, r[1] + 3, 9, over ? 0xFFEEF2F8 : 0xFF667186);
            if (over) {
                Ui.requestTooltip("Antwort abbrechen", mouseX, mouseY);
            }
        }
        // Character counter while the message is running out of room.
        if (chatText.length() >= 400 && chatInput != null) {
            String counter = chatText.length() + "/500";
            Ui.textRight(g, counter, chatInput.getX() + chatInput.getWidth() - 4, chatInput.getY() - 10,
                    chatText.length() >= 500 ? 0xFFFBBF24 : 0xFF667186, Ui.Font.SMALL);
        }
    }

    /** Reply bar above the chat input. */
    private int[] replyBar() {
        // Sits 20 + 18 px above the content bottom and is 15 px high.
        return new int[]{chatX(), contentY + contentH - 20 - 18, chatW(), 15};
    }

    /** The "new message" button floating above the list's bottom edge. */
    private int[] downButton() {
        // "New" means the history has grown past what was seen.
        boolean fresh = Messages.history(openChat).size() > seenMessages;
        // For example, a label 70 px wide gives a 104 px button. Otherwise the button is a 22 px
        // square.
        int w = fresh ? Ui.width("Neue Nachricht", Ui.Font.SMALL) + 34 : 22;
        return new int[]{bodyX + bodyW - w - 4, bodyY + bodyH - 26, w, 20};
    }

    /** Mini chat list on the chat page's left side — offline friends included. */
    private void drawChatList(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int lw = chatListW();
        int top = contentY + 4 + 20;
        int listH = contentH - 28;
        Ui.rect(g, contentX, contentY, lw, contentH, 10, Ui.SURFACE);
        Ui.outline(g, contentX, contentY, lw, contentH, 10, Ui.LINE);
        Ui.text(g, "UNTERHALTUNGEN", contentX + 10, contentY + 9, Ui.FAINT, Ui.Font.SMALL);
        List<UUID[]> order = chatListEntries();
        int rowH = LIST_ITEM;
        double maxLS = Math.max(0, order.size() * rowH - listH);
        // This is the only place where the upper bound of listScroll is enforced.
        listScroll = Math.clamp(listScroll, 0.0, maxLS);
        // Clipped 1 px inside the outline so rows do not paint over the border.
        g.enableScissor(contentX + 1, top, contentX + lw - 1, top + listH);
        int y = top - (int) listScroll;
        // Built once per frame so each row looks up its conversation without rescanning the list.
        Map<UUID, Messages.Conversation> conversations = new HashMap<>();
        for (Messages.Conversation conversation : Messages.conversations()) {
            conversations.put(conversation.uuid(), conversation);
        }
        for (UUID[] entry : order) {
            UUID peer = entry[0];
            // Rows outside the visible band are skipped but still advance y, so later rows keep
            // their positions.
            if (y + rowH < top || y > top + listH) {
                y += rowH;
                continue;
            }
            Social.Friend friend = friendOf(peer);
            Messages.Conversation conversation = conversations.get(peer);
            String name = friend != null ? friend.shownName()
                    : conversation != null ? conversation.name() : "?";
            boolean active = peer.equals(openChat);
            // Hover also requires the pointer inside the clipped band, so a row partly scrolled
            // out is not highlighted through the clip.
            boolean hover = Ui.inside(mouseX, mouseY, contentX + 4, y, lw - 8, 30) && mouseY >= top && mouseY < top + listH;
            if (active) {
                Ui.rect(g, contentX + 4, y, lw - 8, 30, 7, Ui.ACCENT_SOFT);
            } else if (hover) {
                Ui.rect(g, contentX + 4, y, lw - 8, 30, 7, Ui.SURFACE_HOVER);
            }
            // Offline friends' faces are drawn at 0.55 opacity.
            FriendWidget.face(g, peer, name, contentX + 10, y + 7, 16, friend != null && friend.online() ? 1.0F : 0.55F);
            if (friend != null && friend.online()) {
                Ui.circle(g, contentX + 26, y + 23, 3.5F, -15328216);
                Ui.circle(g, contentX + 26, y + 23, 2.5F, Ui.SUCCESS);
            }
            // The open chat never shows an unread badge.
            int unread = active ? 0 : Messages.unread(peer);
            int textW = lw - 44 - (unread > 0 ? 18 : 0);
            Ui.text(g, Ui.ellipsize(name, textW, Ui.Font.LABEL), contentX + 34, y + 6,
                    active ? Ui.TEXT : Ui.TEXT, Ui.Font.LABEL);
            String preview = conversation != null
                    ? (conversation.last().mine() ? "Du: " : "") + Messages.clean(conversation.last().text())
                    : (friend != null ? friend.activity() : "");
            Ui.text(g, Ui.ellipsize(preview, textW, Ui.Font.SMALL), contentX + 34, y + 18,
                    unread > 0 ? Ui.TEXT : Ui.FAINT, Ui.Font.SMALL);
            if (unread > 0) {
                // Counts above 99 display as 99. The badge is at least 12 px wide.
                String count = Integer.toString(Math.min(unread, 99));
                int badgeW = Math.max(12, Ui.width(count, Ui.Font.SMALL) + 7);
                Ui.rect(g, contentX + lw - 12 - badgeW, y + 10, badgeW, 11, 5.5F, Ui.ACCENT);
                Ui.textCentered(g, count, contentX + lw - 12 - badgeW / 2, y + 12, -1, Ui.Font.SMALL);
            }
            y += rowH;
        }
        g.disableScissor();
        if (order.isEmpty()) {
            Ui.text(g, "Noch keine Freunde", contentX + 10, top + 6, Ui.MUTED, Ui.Font.SMALL);
        }
    }

    /** Conversations first, then friends without a conversation. */
    private List<UUID[]> chatListEntries() {
        List<UUID[]> out = new ArrayList<>();
        // seen.add returns false for a friend who already has a conversation, so nobody is listed
        // twice.
        Set<UUID> seen = new HashSet<>();
        for (Messages.Conversation conversation : Messages.conversations()) {
            out.add(new UUID[]{conversation.uuid()});
            seen.add(conversation.uuid());
        }
        for (Social.Friend friend : sortedFriends()) {
            if (seen.add(friend.uuid())) {
                out.add(new UUID[]{friend.uuid()});
            }
        }
        return out;
    }

    private boolean clickChatList(double mx, double my) {
        int lw = chatListW();
        int top = contentY + 4 + 20;
        int listH = contentH - 28;
        if (!Ui.inside(mx, my, contentX, top, lw, listH)) {
            return false;
        }
        // The divisor must match rowH (32) in drawChatList. Clicks in the 2 px gap under a 30 px
        // row still select that row.
        int idx = (int) ((my - top + listScroll) / LIST_ITEM);
        List<UUID[]> order = chatListEntries();
        if (idx < 0 || idx >= order.size()) {
            // A click on empty list space below the last entry is still consumed, so it never
            // reaches the rows behind the list.
            return true;
        }
        UUID peer = order.get(idx)[0];
        if (peer.equals(openChat)) {
            return true;
        }
        Social.Friend friend = friendOf(peer);
        String name = friend != null ? friend.name() : "?";
        // If both exist, a conversation's name replaces the friend name.
        for (Messages.Conversation conversation : Messages.conversations()) {
            if (conversation.uuid().equals(peer)) {
                name = conversation.name();
            }
        }
        click();
        Messages.setViewing(null);
        openChat(peer, name);
        return true;
    }

    /** Eases a value toward its target, keyed by content. */
    private float animate(Object key, float target) {
        // A key seen for the first time starts at its target, so content that has just appeared
        // does not animate in.
        float current = anim.getOrDefault(key, target);
        // The step factor is min(1, frameDt × 16). At 60 fps (frameDt ≈ 0.0167) that is about
        // 0.27, so roughly a quarter of the remaining gap closes each frame. At 16 fps or slower
        // it reaches 1 and jumps straight to the target.
        current += (target - current) * Math.min(1f, frameDt * 16f);
        // Snap once within 0.002 so the stored value settles exactly on the target instead of
        // approaching it forever.
        if (Math.abs(target - current) < 0.002f) {
            current = target;
        }
        anim.put(key, current);
        return current;
    }

    /** Plays the UI click sound. */
    private void click() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
    }

    /** Text of a key setting's chip, or the capture prompt while it listens. */
    private String keyText(Setting.Key key) {
        // Identity comparison: only the mapping being captured shows the prompt.
        if (key.mapping() == keyCapture) {
            return "Taste dr\u00fccken \u2026";
        }
        return key.mapping().isUnbound() ? "Nicht belegt" : key.mapping().getTranslatedKeyMessage().getString();
    }

    /** Text of the mapping's default key. */
    private static String defaultKeyText(KeyMapping mapping) {
        InputConstants.Key key = mapping.getDefaultKey();
        // UNKNOWN is treated as no default key.
        return key.equals(InputConstants.UNKNOWN) ? "nicht belegt" : key.getDisplayName().getString();
    }

    /** The first other engine mapping that the given binding shares a key with. */
    private String keyConflict(KeyMapping mapping) {
        // An unbound mapping never reports a conflict.
        if (mapping.isUnbound()) {
            return null;
        }
        for (KeyMapping other : minecraft.options.keyMappings) {
            // Skips the mapping itself and any mapping on a different key.
            if (other == mapping || !other.same(mapping)) {
                continue;
            }
            /* The player-menu/pick-item pair may share the key. */
            if ((mapping == PrideRix.playerMenuKey && other == minecraft.options.keyPickItem)
                    || (other == PrideRix.playerMenuKey && mapping == minecraft.options.keyPickItem)) {
                continue;
            }
            return Component.translatable(other.getName()).getString();
        }
        return null;
    }

    private void bindKey(KeyMapping mapping, InputConstants.Key key) {
        mapping.setKey(key);
        // Rebuilds the key lookup so the new key takes effect immediately. options.save then
        // persists it.
        KeyMapping.resetMapping();
        minecraft.options.save();
        keyCapture = null;
        click();
    }

    /** Whether a key is being captured. */
    public boolean capturingKey() {
        return keyCapture != null;
    }

    /** Center of a drawn key chip by label. */
    public int[] keyChipCenter(String label) {
        return settingCenters.get(label);
    }

    private void openSubmenu(dev.priderix.module.Module module) {
        openModule = module;
        // The expanded color and scroll offset belong to the previous content and are reset.
        colorOpen = null;
        scroll = 0;
        rebuildWidgets();
    }

    private void closeSubmenu() {
        // Opened straight into a submenu, there is no overview to return to, so the whole menu
        // closes.
        if (directSubmenu) {
            onClose();
            return;
        }
        openModule = null;
        colorOpen = null;
        scroll = 0;
        rebuildWidgets();
    }

    private void dragTo(double mouseX) {
        if (dragging == null) {
            return;
        }
        // Math.max(1, dragW) prevents division by zero on a zero-width track. For example, min 0,
        // max 10, dragX 100, dragW 200 and mouseX 150 give ratio 0.25, so 2.5 before snapping.
        double ratio = Math.clamp((mouseX - dragX) / Math.max(1.0F, dragW), 0.0, 1.0);
        double next = dragging.snap(dragging.min() + ratio * (dragging.max() - dragging.min()));
        // Writes only on an actual change, so holding still while dragging does not reassign the
        // same value.
        if (next != dragging.get().getAsDouble()) {
            dragging.set().accept(next);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // An open context menu takes all scrolling.
        if (menu.isOpen()) {
            return menu.mouseScrolled(mouseX, mouseY, scrollY);
        }
        if (chatSplit() && Ui.inside(mouseX, mouseY, contentX, contentY, chatListW(), contentH)) {
            // Only the lower bound is enforced here. drawChatList clamps the upper bound on the
            // next frame.
            listScroll = Math.max(0, listScroll - scrollY * 20);
            return true;
        }
        if (maxScroll() > 0) {
            // Scrolling inside the chat keeps chatFromBottom in step. For example, maxScroll 500
            // and scroll 420 mean 80 px from the newest message.
            scroll = Math.clamp(scroll - scrollY * 20, 0.0, maxScroll());
            if (openChat != null) {
                chatFromBottom = maxScroll() - scroll;
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (menu.isOpen()) {
            menu.mouseMoved(mouseX, mouseY);
        }
        super.mouseMoved(mouseX, mouseY);
    }

    @Override
    protected void drawOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.drawOverlay(g, mouseX, mouseY, delta);
        menu.render(g, mouseX, mouseY);
    }

    /** Entries of the open context menu, or empty. */
    public List<String> menuLabels() {
        return menu.isOpen() ? menu.labels(0) : List.of();
    }

    /** A context menu entry's center, or null when the menu is closed. */
    public int[] menuEntryCenter(String label) {
        return menu.isOpen() ? menu.rowCenter(0, label) : null;
    }

    /** The center of a drawn target by key. */
    public int[] targetCenter(String target) {
        return settingCenters.get(target);
    }

    /** Scrolls the player view to bring a name into the visible area. */
    public void scrollToPlayer(String name) {
        // Lays out first so rows and bodyW match the current state before offsets are summed.
        layout();
        Predicate<Row> match = row -> switch (row) {
            case FriendRow friend -> friend.friend.name().equals(name);
            case PartyMemberRow member -> member.member.name().equals(name);
            case PartyInviteFriendRow invite -> invite.friend.name().equals(name);
            case SuggestionRow suggestion -> suggestion.name.equals(name);
            default -> false;
        };
        int top = 0;
        for (Row row : rows) {
            int[] at = row.find(match, bodyW);
            if (at != null) {
                // Centers the matched part vertically. For example, a match at offset 300 with
                // height 40 in a 200 px body gives 300 − 80 = 220, clamped to the scroll range.
                scroll = Math.clamp(top + at[1] - (bodyH - at[3]) / 2.0, 0.0, maxScroll());
                return;
            }
            // Offsets must accumulate exactly as in drawing and hit testing: height plus gapAfter
            // per row.
            top += row.height(bodyW) + row.gapAfter();
        }
    }

    /** UUID of the open profile, or null. */
    public UUID openProfileId() {
        return openProfile;
    }

    /** Opens the context menu of a known friend. */
    public boolean openFriendMenuFor(UUID uuid) {
        Social.Friend found = friendOf(uuid);
        if (found == null) {
            return false;
        }
        // Opens at a fixed spot, slightly left of the center and a third down from the top.
        openFriendMenu(found, width / 2 - 60, height / 3);
        return true;
    }

    /** Starts a reply to a message of the open chat. */
    public void replyToMessage(long id) {
        if (openChat != null) {
            startReply(Messages.find(openChat, id));
        }
    }

    public boolean replying() {
        return replyTo != null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        /* An open context menu absorbs every click. */
        if (menu.isOpen()) {
            // Clicks outside the context menu are swallowed too. The menu handles them itself.
            menu.mouseClicked(event.x(), event.y());
            return true;
        }
        /* A pending key bind takes any button but 1 and 3 as the bind. */
        if (keyCapture != null && event.button() != 1
                && event.button() != 3) {
            bindKey(keyCapture, InputConstants.Type.MOUSE.getOrCreate(event.button()));
            return true;
        }
        // Reset on every click, so it only reports a capture ended by this click.
        captureCancelled = null;
        if (keyCapture != null) {
            /* Buttons 1 and 3 end the capture; button 3 is consumed */
            captureCancelled = keyCapture;
            keyCapture = null;
            // Button 1 falls through after ending the capture and is also handled as a normal
            // click.
            if (event.button() == 3) {
                return true;
            }
        }
        /* Child widgets claim the click first. */
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        /* Clicking outside a search or page field deactivates it. */
        if (search != null && !search.isMouseOver(event.x(), event.y())) {
            search.setFocused(false);
            if (getFocused() == search) {
                setFocused(null);
            }
        }
        if (pageInput != null && !pageInput.isMouseOver(event.x(), event.y())) {
            pageInput.setFocused(false);
            if (getFocused() == pageInput) setFocused(null);
        }
        /* Clicking away, or a hidden field, drops a text field's focus. */
        for (SearchField field : textFields.values()) {
            if (field.isFocused() && (!field.visible || !field.isMouseOver(event.x(), event.y()))) {
                field.setFocused(false);
                if (getFocused() == field) setFocused(null);
            }
        }
        // Refreshes bodyX/bodyY/bodyW/bodyH and the rows before hit testing.
        layout();
        double mx = event.x();
        double my = event.y();
        /* Secondary clicks go to the row under the pointer. */
        if (event.button() == 3 && Ui.inside(mx, my, bodyX, bodyY, bodyW, bodyH)) {
            int ry = bodyY - (int) scroll;
            for (Row row : rows) {
                int rowH = row.height(bodyW);
                if (my >= ry && my < ry + rowH && row.secondaryClick(mx, my, bodyX, ry, bodyW)) {
                    return true;
                }
                ry += rowH + row.gapAfter();
            }
            // A secondary click inside the body is consumed by no later branch, even if no row
            // took it.
            return false;
        }
        if (event.button() != 1) {
            return false;
        }
        /* Chat buttons ahead of the rows: reply bar close, chat list and scroll-down button. */
        if (openChat != null) {
            if (replyTo != null) {
                int[] quote = replyBar();
                if (Ui.inside(mx, my, quote[0] + quote[2] - 18, quote[1], 18, quote[3])) {
                    click();
                    replyTo = null;
                    return true;
                }
            }
            if (chatSplit() && clickChatList(mx, my)) {
                return true;
            }
            // The down button is clickable only while the view is more than 30 px above the newest
            // message.
            if (chatFromBottom > 30) {
                int[] down = downButton();
                if (Ui.inside(mx, my, down[0], down[1], down[2], down[3])) {
                    click();
                    chatFromBottom = 0;
                    return true;
                }
            }
        }
        if (Ui.inside(mx, my, bodyX, bodyY, bodyW, bodyH)) {
            int y = bodyY - (int) scroll;
            for (Row row : rows) {
                int rowH = row.height(bodyW);
                if (my >= y && my < y + rowH && row.click(mx, my, bodyX, y, bodyW)) {
                    return true;
                }
                y += rowH + row.gapAfter();
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (dragging != null) {
            dragTo(event.x());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging != null) {
            // The config is saved once on release rather than on every drag step.
            dragging = null;
            HeldixConfig.save();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        /* An open context menu gets the keyboard first */
        if (menu.isOpen() && menu.keyPressed(event.key())) {
            return true;
        }
        /* A pending key bind captures exactly one key: Escape (41) cancels,
           Backspace (42) / Delete (76) clear the binding, every other key
           becomes the assignment. */
        if (keyCapture != null) {
            int key = event.key();
            if (key == 41) {
                keyCapture = null;
                return true;
            }
            if (key == 42 || key == 76) {
                bindKey(keyCapture, InputConstants.UNKNOWN);
                return true;
            }
            bindKey(keyCapture, InputConstants.getKey(event));
            return true;
        }
        // While any text field has focus, the shortcut keys below are left to the field.
        boolean typing = (search != null && search.isFocused())
                || (pageInput != null && pageInput.isFocused())
                || (chatInput != null && chatInput.isFocused())
                || textFields.values().stream().anyMatch(AbstractWidget::isFocused);
        /* The menu key closes the menu — except while typing. */
        if (!typing && PrideRix.menuKey.matches(event)) {
            onClose();
            return true;
        }
        /* Backspace (42) goes back from a submenu, chat or profile. */
        if (!typing && openModule != null && event.key() == 42) {
            closeSubmenu();
            return true;
        }
        if (!typing && openChat != null && event.key() == 42) {
            closeChat();
            return true;
        }
        // Escape clears a pending reply even while typing, before the key can reach the base
        // screen.
        if (openChat != null && replyTo != null && event.key() == 41) {
            replyTo = null;
            return true;
        }
        if (!typing && openProfile != null && event.key() == 42) {
            closeProfile();
            return true;
        }
        /* Content keyboard navigation, outside the chat and without modifiers. */
        if (!typing && openChat == null && !event.hasControlDown() && !event.hasAltDown()) {
            if (contentKey(event)) return true;
        }
        return super.keyPressed(event);
    }

    private boolean contentKey(KeyEvent event) {
        int key = event.key();
        /* Tab (43) leaves keyboard mode. */
        if (key == 43) {
            keyMode = false;
            keyFocus = null;
            // Returns false so the base screen still handles Tab itself.
            return false;
        }
        int dx = event.isLeft() ? -1 : event.isRight() ? 1 : 0;
        int dy = event.isUp() ? -1 : event.isDown() ? 1 : 0;
        if (dx != 0 || dy != 0) {
            /* A focused widget handles arrows; moving down past it moves the focus on. */
            if (widgetKeyFocus() && !keyMode) {
                GuiEventListener before = getFocused();
                super.keyPressed(event);
                // If the widget kept the focus on a down arrow, focus moves to the next target
                // instead of getting stuck.
                if (dy > 0 && getFocused() == before) {
                    setFocused(null);
                    moveFocus(0, 1);
                }
                return true;
            }
            KeyTarget own = keyMode ? focusedKeyTarget() : null;
            // In keyboard mode left/right change the focused target's value rather than moving the
            // focus.
            if (dx != 0 && own != null && own.adjust() != null) {
                own.adjust().accept(dx);
                return true;
            }
            setFocused(null);
            moveFocus(dx, dy);
            return true;
        }
        /* Enter (40), keypad Enter (88) or Space (44) activates the focused target. */
        if (keyMode && keyFocus != null && (key == 40 || key == 88 || key == 44)) {
            activateFocus();
            return true;
        }
        /* Without a widget focus: Page Up/Down and Home/End scroll. */
        if (getFocused() == null || keyMode) {
            // A page is 80% of the body height, at least 40 px. For example, bodyH 300 gives 240
            // and bodyH 40 gives 40.
            double page = Math.max(40, bodyH * 0.8);
            double target = switch (key) {
                case 75 -> scroll - page;
                case 78 -> scroll + page;
                case 74 -> 0;
                case 77 -> maxScroll();
                // NaN marks a key that is not a scroll key.
                default -> Double.NaN;
            };
            if (!Double.isNaN(target)) {
                scroll = Math.clamp(target, 0.0, maxScroll());
                // Scrolling by key leaves keyboard mode.
                keyMode = false;
                return true;
            }
        }
        return false;
    }

    /** PNG files dropped on the cape page are imported as custom capes. */
    @Override
    public void onFilesDrop(List<Path> files) {
        if (page == Shell.Page.CAPE && openModule == null) {
            Capes.Cape cape = Capes.importFiles(files);
            // Switches to the custom tab on failure too, so the feedback message is shown where
            // capes are listed.
            capeTab = CapeTab.CUSTOM;
            if (cape != null) {
                Capes.select(cape);
                capeMessage = "\u201e" + cape.name() + "\u201c hinzugef\u00fcgt und angelegt";
                capeMessageOk = true;
            } else {
                capeMessage = "Nur PNG-Bilder lassen sich als Cape \u00fcbernehmen";
                capeMessageOk = false;
            }
            // The timestamp lets the message be aged out after the import.
            capeMessageAt = System.currentTimeMillis();
            return;
        }
        super.onFilesDrop(files);
    }

    @Override
    public void removed() {
        super.removed();
        // Leaving the screen ends any key capture and closes the context menu so neither outlives
        // it.
        keyCapture = null;
        menu.close();
        if (openChat != null) {
            Messages.setViewing(null);
        }
        if (page == Shell.Page.PARTY) {
            Party.setViewingChat(false);
        }
        saveProfileDrafts();
        if (page == Shell.Page.CAPE) {
            Capes.trim();
        }
    }

    @Override
    public void onClose() {
        // Settings are saved before the screen is left either way.
        HeldixConfig.save();
        /* Returns to the opening screen, or closes the shell. */
        if (parent != null) {
            minecraft.gui.setScreen(parent);
        } else {
            Shell.close(minecraft);
        }
    }
}
