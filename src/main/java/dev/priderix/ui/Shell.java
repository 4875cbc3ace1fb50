package dev.priderix.ui;

import com.mojang.realmsclient.RealmsMainScreen;

import dev.priderix.account.AccountSwitcher;
import dev.priderix.addon.AddonStore;
import dev.priderix.config.HeldixConfig;
import dev.priderix.screen.ActionButton;
import dev.priderix.screen.HeldixMenuScreen;
import dev.priderix.screen.HeldixWorldsScreen;
import dev.priderix.screen.HudEditorScreen;
import dev.priderix.screen.PauseMenuScreen;
import dev.priderix.screen.ProfileButton;
import dev.priderix.screen.QuickSearchScreen;
import dev.priderix.screen.ServersScreen;
import dev.priderix.screen.ShellNavButton;
import dev.priderix.screen.WorldsScreen;
import dev.priderix.social.Messages;
import dev.priderix.social.Party;
import dev.priderix.social.Social;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.SafetyScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * The Heldix window: hub screens live inside one rounded window with a top
 * section bar and a page bar. The window is the same across screens; only the
 * {@link #content} region changes.
 */
public final class Shell {
    public enum Section {
        PLAY("Spielen", "play"),
        HELDIX("Heldix", "sparkles"),
        PROFILE("Profil", "user"),
        SYSTEM("System", "settings");

        public final String label;
        public final String icon;

        Section(String label, String icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    public enum Page {
        // Spielen
        RESUME("Zurück zum Spiel", "play", Section.PLAY),
        PAUSE("Pausemenü", "pause", Section.PLAY),
        START("Start", "home", Section.PLAY),
        WORLDS("Einzelspieler", "world", Section.PLAY),
        SERVERS("Mehrspieler", "server", Section.PLAY),
        HELDIX_WORLDS("Heldix-Welten", "lan", Section.PLAY),
        REALMS("Realms", "realms", Section.PLAY),
        // Heldix — Grafik groups shader and performance; Mods & Addons groups
        // the installed page and the store.
        OVERVIEW("Übersicht", "home", Section.HELDIX),
        MODULES("Module", "modules", Section.HELDIX),
        SHADER("Shader", "shader", Section.HELDIX, "Grafik"),
        PERFORMANCE("Leistung", "performance", SHADER),
        WAYPOINTS("Wegpunkte", "pin", Section.HELDIX),
        ADDONS("Installiert", "addons", Section.HELDIX, "Mods & Addons"),
        STORE("Store", "download", ADDONS),
        // Profil
        CAPE("Cape", "cape", Section.PROFILE),
        COSMETICS("Cosmetics", "sparkles", Section.PROFILE),
        // Freunde — the social pages, grouped under one entry.
        FRIENDS("Freunde", "friends", Section.PROFILE),
        PARTY("Party", "headphones", FRIENDS),
        MESSAGES("Nachrichten", "chat", FRIENDS),
        REQUESTS("Anfragen", "user-plus", FRIENDS),
        PRIVACY("Privatsphäre", "shield", FRIENDS),
        ACCOUNTS("Konten", "user", Section.PROFILE),
        // System — "Einstellungen" groups Allgemein and Info.
        SETTINGS("Allgemein", "settings", Section.SYSTEM, "Einstellungen"),
        INFO("Info", "info", SETTINGS),
        HUD("HUD-Editor", "hud", Section.SYSTEM),
        OPTIONS("Minecraft-Optionen", "options", Section.SYSTEM),
        QUIT("Beenden", "quit", Section.SYSTEM);

        public final String label;
        public final String icon;
        public final Section section;
        /** The page this one is listed under; null if it owns its own entry. */
        private final Page parent;
        /** When non-null, this page shows grouped sub pages under one name. */
        private final String categoryName;

        Page(String label, String icon, Section section) {
            this(label, icon, section, null);
        }

        Page(String label, String icon, Section section, String categoryName) {
            this.label = label;
            this.icon = icon;
            this.section = section;
            this.parent = null;
            this.categoryName = categoryName;
        }

        /**
         * Sub pages take their section from the parent. A parent must be declared above its sub
         * pages, because Java rejects forward references between enum constants.
         */
        Page(String label, String icon, Page parent) {
            this.label = label;
            this.icon = icon;
            this.section = parent.section;
            this.parent = parent;
            this.categoryName = null;
        }

        /** The page that owns this one's page bar entry. */
        public Page head() {
            return parent == null ? this : parent;
        }

        /** The name shown on top of the window; grouped pages share a category name. */
        public String title() {
            Page head = head();
            // For example, PERFORMANCE shows "Grafik", its head's category name, and INFO shows
            // "Einstellungen".
            return head.categoryName != null ? head.categoryName : head.label;
        }

        /** Every page that shares this one's entry, in declaration order. */
        public List<Page> group() {
            List<Page> group = new ArrayList<>();
            for (Page page : values()) {
                // Heads are declared before their sub pages, so the head is always the first
                // element.
                if (page.head() == head()) {
                    group.add(page);
                }
            }
            return group;
        }

        /**
         * Whether this page exists for the current screen state. RESUME/PAUSE
         * only exist ingame; START, the world, server and Realms pages and QUIT
         * only outside it; the rest always.
         */
        public boolean visible(boolean inGame) {
            return switch (this) {
                case RESUME, PAUSE -> inGame;
                case START, WORLDS, SERVERS, HELDIX_WORLDS, REALMS, QUIT -> !inGame;
                // Konten only when an account switcher is available.
                case ACCOUNTS -> accountsVisible();
                default -> true;
            };
        }

        /**
         * Whether this page gets an entry in the page bar: top-level visible
         * pages, except HUD.
         */
        boolean inNav(boolean inGame) {
            // Sub pages never get their own entry. HUD is hidden from the bar but can still be
            // opened through open.
            return parent == null && this != HUD && visible(inGame);
        }

        /** Whether opening this page closes the shell instead of navigating it. */
        public boolean leavesShell() {
            // These pages switch to a non-shell screen or act directly, so remember never stores
            // them.
            return this == RESUME || this == START || this == REALMS
                    || this == OPTIONS || this == QUIT || this == HUD;
        }
    }

    /**
     * Screens passed to openVanilla; replace returns them untouched. Weak keys let an entry
     * disappear once its screen is no longer referenced, so the set does not keep old screens
     * alive.
     */
    private static final Set<Screen> VANILLA = Collections.newSetFromMap(new WeakHashMap<>());
    /** Last visited page per section — reopening a section returns where you were. */
    private static final Map<Section, Page> LAST = new EnumMap<>(Section.class);
    private static long lastFrame;
    /** Cached skin lookup for the player's own profile. */
    private static Supplier<PlayerSkin> skin;

    private Shell() {}

    // --- Geometry ------------------------------------------------------------

    /** The window: centered, uniformly padded from the screen edges. */
    public static Rect window(int screenWidth, int screenHeight) {
        // Example: 854×480 gives margin 16, a 720×430 window at (67, 25). 400×240 gives margin 6
        // and a 388×228 window, which is both low and compact.
        int margin = screenWidth >= 520 && screenHeight >= 300 ? 16 : 6;
        int w = Math.min(screenWidth - margin * 2, 720);
        int h = Math.min(screenHeight - margin * 2, 430);
        return new Rect((screenWidth - w) / 2, (screenHeight - h) / 2, w, h);
    }

    /** Whether the window is short enough to compress every shell row. */
    public static boolean low(Rect win) {
        return win.h() < 300;
    }

    /** Whether the window is too narrow to show the profile name. */
    public static boolean compact(Rect win) {
        return win.w() < 460;
    }

    /** Section-bar height; shrinks on low windows so content keeps its room. */
    public static int topBarHeight(Rect win) {
        return low(win) ? 24 : 30;
    }

    /** Page-bar height; shrinks on low windows so content keeps its room. */
    public static int pageBarHeight(Rect win) {
        return low(win) ? 20 : 24;
    }

    /** Total height of top bar + page bar; the rest of the window is content. */
    public static int navHeight(Rect win) {
        return topBarHeight(win) + pageBarHeight(win);
    }

    /** Inner content padding; tightens on a narrow window so pages keep width. */
    public static int pad(Rect win) {
        return win.w() < 360 ? 10 : 16;
    }

    /** The page content region below the nav bars — a page's whole canvas. */
    public static Rect content(Rect win) {
        int nav = navHeight(win);
        return new Rect(win.x(), win.y() + nav, win.w(), win.h() - nav);
    }

    /**
     * The top-bar layout: category labels, the search label, the wordmark and
     * the profile name each drop when the window gets too small for them.
     */
    private record TopBar(int buttonY, int buttonH, boolean wordmark, int categoriesX,
                          boolean labels, int searchX, int searchW, boolean searchLabel,
                          int profileX, int profileW, boolean profileName, int closeX) {}

    private static TopBar topBar(Rect win, boolean inGame) {
        int top = topBarHeight(win);
        int pad = pad(win);
        int bh = low(win) ? 18 : 20;
        int by = win.y() + (top - bh) / 2;

        // Budget first: the right side (profile + close, then the search
        // button) is laid out before the categories on the left.
        boolean compact = compact(win);
        // The right edge is laid out first: close, then profile, then search, each 6 px apart. The
        // categories get whatever room is left.
        int closeX = win.right() - pad - bh + 3;
        String name = Minecraft.getInstance().getUser().getName();
        boolean profileName = !compact;
        // The chip fits face, gaps and name but is capped at 120 px. A compact window gets a
        // square chip holding only the face.
        int profileW = profileName ? Math.min(120, 26
                + Ui.width(name, Ui.Font.LABEL) + 9) : bh + 2;
        int profileX = closeX - 6 - profileW;
        boolean searchLabel = win.w() >= 560;
        int searchW = searchLabel ? ActionButton.widthFor("Suchen", "search") : bh;
        int searchX = profileX - 6 - searchW;

        boolean wordmark = win.w() >= 520;
        int logoEnd = win.x() + pad + 15 + (wordmark ? 5 + Ui.width("Heldix Client", Ui.Font.LABEL) : 0);
        int categoriesX = logoEnd + 14;
        int room = searchX - 8 - categoriesX;

        // Category labels drop all at once when they no longer all fit.
        int withLabels = 0;
        for (Section section : sections(inGame)) {
            // The 2 px gap here must equal the step in createNav, otherwise the fit check and the
            // drawn row disagree.
            withLabels += ShellNavButton.categoryWidth(section, true) + 2;
        }
        // When they do not fit, every category is shown icon-only rather than a mix.
        boolean labels = withLabels <= room;

        return new TopBar(by, bh, wordmark, categoriesX, labels, searchX, searchW,
                searchLabel, profileX, profileW, profileName, closeX);
    }

    // --- Section bar ---------------------------------------------------------

    /** The pages of one section that currently exist, in order. */
    public static List<Page> pages(Section section, boolean inGame) {
        List<Page> pages = new ArrayList<>();
        for (Page page : Page.values()) {
            if (page.section == section && page.inNav(inGame)) {
                pages.add(page);
            }
        }
        return pages;
    }

    /** Every top-level page in nav order (HUD excluded). */
    public static List<Page> navPages(boolean inGame) {
        List<Page> pages = new ArrayList<>();
        for (Page page : Page.values()) {
            if (page.inNav(inGame)) {
                pages.add(page);
            }
        }
        return pages;
    }

    /** Every section that has at least one visible page. */
    public static List<Section> sections(boolean inGame) {
        List<Section> result = new ArrayList<>();
        for (Section section : Section.values()) {
            // A section whose pages all fail inNav gets no category button.
            if (!pages(section, inGame).isEmpty()) {
                result.add(section);
            }
        }
        return result;
    }

    /** Records the page the user is on so its section can return to it. */
    public static void remember(Page page) {
        // Pages that leave the shell are not stored, so a section button never leads back to one
        // of them.
        if (!page.leavesShell()) {
            LAST.put(page.section, page);
        }
    }

    /** Where a section button leads: the last visited page, or a default. */
    public static Page target(Section section, boolean inGame) {
        Page last = LAST.get(section);
        // The head is checked as well, so a sub page is not reopened once its group's entry is
        // hidden.
        if (last != null && last.visible(inGame) && last.head().visible(inGame)) {
            return last;
        }
        return switch (section) {
            case PLAY -> inGame ? Page.PAUSE : Page.WORLDS;
            case HELDIX -> Page.OVERVIEW;
            case PROFILE -> Page.CAPE;
            case SYSTEM -> Page.SETTINGS;
        };
    }

    /**
     * Builds every nav button for the active page, adds them via {@code add}
     * and returns the section and page buttons.
     */
    public static List<ShellNavButton> createNav(Screen screen, Page active, boolean inGame,
                                                 Consumer<AbstractWidget> add) {
        List<ShellNavButton> buttons = new ArrayList<>();
        Minecraft minecraft = Minecraft.getInstance();
        Rect win = window(screen.width, screen.height);
        TopBar bar = topBar(win, inGame);

        // --- Section categories: each opens the section's target page.
        Section current = active.section;
        int x = bar.categoriesX();
        for (Section section : sections(inGame)) {
            int w = ShellNavButton.categoryWidth(section, bar.labels());
            Page target = target(section, inGame);
            ShellNavButton button = ShellNavButton.category(x, bar.buttonY(), w,
                    bar.buttonH(), section, target, section == current, bar.labels(),
                    () -> open(minecraft, target(section, inGame), screen));
            buttons.add(button);
            add.accept(button);
            x += w + 2;
        }

        // --- Search, profile, close -------------------------------------------
        ActionButton search = bar.searchLabel()
                ? new ActionButton(bar.searchX(), bar.buttonY(), bar.searchW(), bar.buttonH(),
                        "Suchen", false, () -> QuickSearchScreen.open(screen))
                        .withIcon("search").withVariant(ActionButton.Variant.GHOST)
                        .withTooltip("Schnellsuche (Strg+K)")
                : ActionButton.icon(bar.searchX(), bar.buttonY(), bar.buttonH(), "search",
                        "Schnellsuche (Strg+K)", () -> QuickSearchScreen.open(screen));
        add.accept(search);
        ProfileButton profile = new ProfileButton(bar.profileX(), bar.buttonY(),
                bar.profileW(), bar.buttonH(), bar.buttonH() / 2f,
                () -> { if (active != Page.ACCOUNTS) open(minecraft, Page.ACCOUNTS, screen); });
        add.accept(profile);
        add.accept(ActionButton.icon(bar.closeX(), bar.buttonY(), bar.buttonH(), "close",
                inGame ? "Zurück zum Spiel (Esc)" : "Schließen (Esc)", screen::onClose));

        // --- Page bar: the active section's pages. ----------------------------
        // When the pages don't fit, the bar drops icons first, then tightens
        // the padding, then spreads the buttons evenly.
        List<Page> pages = pages(current, inGame);
        int pad = pad(win);
        int py = win.y() + topBarHeight(win);
        int ph = pageBarHeight(win);
        // The bar extends 7 px past the content padding on each side, matching the default button
        // padding.
        int left = win.x() + pad - 7;
        int room = win.right() - pad + 7 - left;
        boolean icons = true;
        int padding = 7;
        // Icons are dropped first; padding shrinks only if the text-only buttons still overflow.
        if (pagesWidth(pages, true, padding) > room) {
            icons = false;
        }
        if (pagesWidth(pages, icons, padding) > room) {
            padding = 4;
        }
        int total = pagesWidth(pages, icons, padding);
        // As a last resort every button gets the same width and fills the room. For example, 500
        // px over 6 pages gives 83 px each and leaves 2 px unused. Math.max avoids dividing by
        // zero when the list is empty.
        int even = total > room ? room / Math.max(1, pages.size()) : 0;
        x = left;
        for (Page page : pages) {
            // When the buttons are not spread evenly, each one keeps its natural width under the
            // chosen icon and padding settings.
            int w = even > 0 ? even : ShellNavButton.pageWidth(page, icons, padding);
            ShellNavButton button = ShellNavButton.page(x, py + 1, w, ph - 2,
                    page, page == active.head(), icons,
                    () -> open(minecraft, page, screen));
            buttons.add(button);
            add.accept(button);
            x += w;
        }
        return buttons;
    }

    private static int pagesWidth(List<Page> pages, boolean icons, int padding) {
        int total = 0;
        for (Page page : pages) {
            total += ShellNavButton.pageWidth(page, icons, padding);
        }
        return total;
    }

    /** Konten is reachable when the account switcher is available. */
    public static boolean accountsVisible() {
        return AccountSwitcher.available();
    }

    // --- Notification overview -----------------------------------------------

    /** Unread/pending counters for a page, shown as a small badge. */
    public static String badge(Page page) {
        int count = switch (page) {
            case ADDONS -> AddonStore.updateCount();
            case STORE -> AddonStore.updateCount();
            // The social counters count only while online; offline they read zero even if data
            // remains.
            case FRIENDS -> Social.online()
                    ? Social.incoming().size()
                            + Messages.unreadTotal()
                            + Party.invites().size()
                            + Party.unreadChat() : 0;
            case PARTY -> Social.online()
                    ? Party.invites().size()
                            + Party.unreadChat() : 0;
            case MESSAGES -> Social.online()
                    ? Messages.unreadTotal() : 0;
            case REQUESTS -> Social.online()
                    ? Social.incoming().size() : 0;
            default -> 0;
        };
        // Null means no badge is drawn. For example, 150 pending shows "99".
        return count > 0 ? Integer.toString(Math.min(count, 99)) : null;
    }

    /** Summed counters of a section's visible pages, for the badge on the category. */
    public static String badge(Section section, boolean inGame) {
        int sum = 0;
        for (Page page : pages(section, inGame)) {
            String badge = badge(page);
            // Each page's badge is already capped at 99 before it is parsed back. Sub pages such
            // as STORE or PARTY are never in pages(), so STORE's duplicate of the ADDONS count is
            // not added twice.
            if (badge != null) sum += Integer.parseInt(badge);
        }
        return sum > 0 ? Integer.toString(Math.min(sum, 99)) : null;
    }

    // --- Rendering -----------------------------------------------------------

    /**
     * Draws the window frame, the logo and the profile chip, without any page
     * content.
     */
    public static void drawWindow(GuiGraphicsExtractor graphics, int screenWidth, int screenHeight,
                                  boolean inGame, float alpha) {
        Rect win = window(screenWidth, screenHeight);
        int top = topBarHeight(win);
        int nav = navHeight(win);
        Ui.shadow(graphics, win.x(), win.y(), win.w(), win.h(), 0.55f * alpha);
        Ui.rect(graphics, win.x(), win.y(), win.w(), win.h(), 12,
                Ui.withAlpha(0xEE0F1420, alpha));
        graphics.enableScissor(win.x(), win.y(), win.right(), win.y() + top);
        // The tint is 14 px taller than the top bar and is clipped to it by the scissor. Its
        // rounded bottom corners fall outside the clip, so only the window's rounded top corners
        // show.
        Ui.rect(graphics, win.x(), win.y(), win.w(), top + 14, 12,
                Ui.withAlpha(0x5C05080F, alpha));
        graphics.disableScissor();
        Ui.hline(graphics, win.x() + 12, win.right() - 12, win.y() + 1,
                Ui.withAlpha(0x0FFFFFFF, alpha));
        Ui.hline(graphics, win.x() + 1, win.right() - 1, win.y() + top,
                Ui.withAlpha(0x16FFFFFF, alpha));
        Ui.hline(graphics, win.x() + 1, win.right() - 1, win.y() + nav,
                Ui.withAlpha(0x16FFFFFF, alpha));
        Ui.outline(graphics, win.x(), win.y(), win.w(), win.h(), 12,
                Ui.withAlpha(0x16FFFFFF, alpha));

        TopBar bar = topBar(win, inGame);
        int lx = win.x() + pad(win);
        Ui.logo(graphics, lx, win.y() + (top - 15) / 2f, 15, alpha);
        if (bar.wordmark()) {
            int ty = win.y() + (top - 8) / 2;
            Ui.text(graphics, "Heldix", lx + 20, ty, Ui.withAlpha(0xFFEEF2F8, alpha), Ui.Font.LABEL);
            Ui.text(graphics, "Client", lx + 20 + Ui.width("Heldix ", Ui.Font.LABEL), ty,
                            Ui.withAlpha(0xFF93C5FD, alpha), Ui.Font.LABEL);
        }

        // Profile button: chip + online dot + account name when wide enough.
        Minecraft minecraft = Minecraft.getInstance();
        int px = bar.profileX(), py = bar.buttonY(), ph = bar.buttonH();
        Ui.rect(graphics, px, py, bar.profileW(), ph, ph / 2f, Ui.withAlpha(0x0DFFFFFF, alpha));
        Ui.outline(graphics, px, py, bar.profileW(), ph, ph / 2f,
                Ui.withAlpha(0x16FFFFFF, alpha));
        int head = 12;
        // Without the name, the face is centred in the square chip.
        int hx = bar.profileName() ? px + 6 : px + (bar.profileW() - head) / 2;
        PlayerFaceExtractor.extractRenderState(graphics, skin(minecraft).get(), hx, py + (ph - head) / 2, head);
        if (Social.online()) {
            // A dark ring of radius 3 sits behind the radius 2 dot, so the dot stands out against
            // the face's bottom-right corner.
            Ui.circle(graphics, hx + head, py + (ph - head) / 2f + head, 3, Ui.withAlpha(0xFF0F1420, alpha));
            Ui.circle(graphics, hx + head, py + (ph - head) / 2f + head, 2, Ui.withAlpha(Theme.ADDON, alpha));
        }
        if (bar.profileName()) {
            String name = Ui.ellipsize(minecraft.getUser().getName(),
                    bar.profileW() - head - 20, Ui.Font.LABEL);
            Ui.text(graphics, name, hx + head + 6, py + (ph - 8) / 2,
                    Ui.withAlpha(0xFFEEF2F8, alpha), Ui.Font.LABEL);
        }
    }

    /** The player's skin lookup, cached until {@link #forgetSkin} is called. */
    public static Supplier<PlayerSkin> skin(Minecraft minecraft) {
        if (skin == null) {
            // Created once and shared by every shell screen until forgetSkin clears it.
            skin = minecraft.getSkinManager().createLookup(minecraft.getGameProfile(), false);
        }
        return skin;
    }

    /** Drops the cached skin so the next lookup is created fresh. */
    public static void forgetSkin() {
        skin = null;
    }

    /** The shell page backdrop: the Heldix background outside the game, then a dim gradient. */
    public static void drawBackdrop(GuiGraphicsExtractor graphics, int screenWidth,
                                    int screenHeight, boolean inGame, float alpha) {
        if (!inGame && HeldixConfig.get().heldixBackground) {
            // The gradient below is drawn on both paths, dimming either the background or the
            // running game.
            Ui.background(graphics, screenWidth, screenHeight, 1f);
        }
        graphics.fillGradient(0, 0, screenWidth, screenHeight,
                Ui.withAlpha(0x8C060A13, alpha), Ui.withAlpha(0xC0060A13, alpha));
    }

    // --- Navigation ----------------------------------------------------------

    /** Opens a page: shell pages push their screen, everything else acts directly. */
    public static void open(Minecraft minecraft, Page page, Screen from) {
        // Outside a world, hub screens get the title screen as their back target; inside a world
        // they get null.
        Screen back = minecraft.level == null ? new TitleScreen() : null;
        switch (page) {
            case RESUME -> minecraft.gui.setScreen(null);
            case PAUSE -> minecraft.gui.setScreen(new PauseMenuScreen());
            case START -> minecraft.gui.setScreen(new TitleScreen());
            case WORLDS -> minecraft.gui.setScreen(new WorldsScreen());
            // The safety notice is shown first unless the player already chose to skip the
            // multiplayer warning.
            case SERVERS -> minecraft.gui.setScreen(minecraft.options.skipMultiplayerWarning
                    ? new ServersScreen() : new SafetyScreen(from));
            case HELDIX_WORLDS -> minecraft.gui.setScreen(new HeldixWorldsScreen());
            case REALMS -> minecraft.gui.setScreen(new RealmsMainScreen(from));
            case OVERVIEW, MODULES, SHADER, PERFORMANCE, WAYPOINTS, ADDONS, STORE, CAPE, COSMETICS,
                    FRIENDS, PARTY, MESSAGES, REQUESTS, PRIVACY, ACCOUNTS,
                    SETTINGS, INFO -> minecraft.gui.setScreen(new HeldixMenuScreen(back, page));
            case HUD -> minecraft.gui.setScreen(new HudEditorScreen(from));
            case OPTIONS -> minecraft.gui.setScreen(new OptionsScreen(from, minecraft.options));
            case QUIT -> minecraft.stop();
        }
    }

    /** Leaves the shell for the running game or the title screen. */
    public static void close(Minecraft minecraft) {
        // With no world loaded there is nothing to return to, so the title screen opens.
        minecraft.gui.setScreen(minecraft.level == null ? new TitleScreen() : null);
    }

    /** Opens a vanilla screen as-is, bypassing the shell replacement. */
    public static void openVanilla(Minecraft minecraft, Screen vanilla) {
        VANILLA.add(vanilla);
        minecraft.gui.setScreen(vanilla);
    }

    /**
     * Replaces the vanilla world list, server list and pause menu with their
     * hub screen; everything else passes through unchanged.
     */
    public static Screen replace(Screen screen) {
        if (screen == null || VANILLA.contains(screen)) {
            return screen;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // With the styling disabled or in demo mode, vanilla screens stay as they are.
        if (!WidgetStyle.enabled() || minecraft.isDemo()) {
            return screen;
        }
        // Exact class matches only; subclasses of these vanilla screens pass through.
        if (screen.getClass() == SelectWorldScreen.class) {
            return new WorldsScreen();
        }
        if (screen.getClass() == JoinMultiplayerScreen.class) {
            return new ServersScreen();
        }
        // Only a pause screen that shows its menu, while a world is loaded, is replaced.
        if (screen.getClass() == PauseScreen.class && ((PauseScreen) screen).showsPauseMenu()
                && minecraft.level != null) {
            return new PauseMenuScreen();
        }
        return screen;
    }

    // --- Page transitions ------------------------------------------------------
    //
    // The last drawn frame is kept statically so a screen opened right after
    // another shell screen can skip its opening animation. The curve is a
    // plain ease-out over about 260 ms.

    /**
     * The open stamp for a new screen's transition. If a shell screen drew a
     * frame less than 400 ms ago, the stamp lies a second in the past so the
     * new screen starts fully opened.
     */
    public static long openedAt() {
        long now = System.nanoTime();
        // When a shell screen drew within the last 400 ms, the stamp is moved one second back.
        // Progress then begins near 3.8 (about 1000 ms over 260 ms), already past the end of the
        // curve.
        return now - lastFrame < 400_000_000L ? now - 1_000_000_000L : now;
    }

    /**
     * Ease-out progress of a transition started at {@code openedAt}; also
     * records the frame time read by {@link #openedAt}.
     */
    public static float frame(long openedAt) {
        lastFrame = System.nanoTime();
        // Elapsed time over 260 ms gives linear progress: 130 ms is 0.5 and 260 ms is 1.0, before
        // easing.
        return Draw.easeOut((lastFrame - openedAt) / 260_000_000f);
    }

    /** A screen-space rectangle. */
    public record Rect(int x, int y, int w, int h) {
        /**
         * right() and bottom() are the first coordinates past the rectangle.
         */
        public int right() { return x + w; }
        public int bottom() { return y + h; }
    }
}
