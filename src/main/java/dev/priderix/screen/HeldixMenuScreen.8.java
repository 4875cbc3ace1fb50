package dev.priderix.screen;

import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;

import dev.priderix.PrideRix;
import dev.priderix.addon.AddonManager;
import dev.priderix.addon.AddonStore;
import dev.priderix.addon.LoadedAddon;
import dev.priderix.config.HeldixConfig;
import dev.priderix.hud.HudStyles;
import dev.priderix.loader.HeldixLoader;
import dev.priderix.loader.api.ModInfo;
import dev.priderix.module.HudModule;
import dev.priderix.module.ModuleManager;
import dev.priderix.module.Setting;
import dev.priderix.render.DebugOverlay;
import dev.priderix.social.Social;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

public class HeldixMenuScreen extends ShellScreen {

    private List<Row> rows = List.of();
    private String pageMessage;

    /** An entry in the page body. */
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
         * This is the space below a row before the next one. Groups use 10 and sections 4.
         */
        default int gapAfter() { return 6; }

        /** Rectangle (local coordinates) whose row passes {@code match}; composite rows search their children too. */
        default int[] find(Predicate<Row> match, int width) {
            // Coordinates are relative to the row's own top-left corner. Callers add the row's
            // position; null means no match here.
            return match.test(this) ? new int[]{0, 0, width, height(width)} : null;
        }
    }

    /** A row drawn edge to edge inside a group, keeping its own padding; told when it is added to a group. */
    private interface Groupable { void grouped(); }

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

        Group(List<Row> rows) {
            this(null, null, null, rows);
        }

        Group(String icon, String title, String hint, List<Row> rows) {
            this.icon = icon;
            this.title = title;
            this.hint = hint;
            this.rows = rows;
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
                Ui.icon(g, icon, x + 13, y + 10, 9, -7092739);
                int lw = linkWidth();
                // 50 px is kept free for the icon tile and the left and right margins, plus the
                // link width when there is one.
                Ui.text(g, Ui.ellipsize(title, w - 50 - lw, Ui.Font.LABEL), x + 32, y + 11, -1117448, Ui.Font.LABEL);
                if (hint != null) {
                    // The hint starts after the full title width, not the ellipsized one. It is
                    // drawn only if more than 24 px remain: for w = 300, no link and a 60 px
                    // title, hx is x + 99 and room is 189.
                    int hx = x + 32 + Ui.width(title, Ui.Font.LABEL) + 7;
                    int room = x + w - 12 - lw - hx;
                    if (room > 24) Ui.text(g, Ui.ellipsize(hint, room, Ui.Font.SMALL), hx, y + 12, -10063482, Ui.Font.SMALL);
                }
                if (link != null) {
                    int lx = x + w - 8 - lw;
                    boolean over = Ui.inside(mouseX, mouseY, lx, y + 5, lw, 18);
                    if (over) Ui.rect(g, lx, y + 5, lw, 18, 6.0F, 0x18FFFFFF);
                    Ui.text(g, link, lx + 7, y + 11, over ? -1117448 : -6576456, Ui.Font.SMALL);
                    Ui.icon(g, "chevron-right", lx + lw - 13, y + 10, 8, over ? -1117448 : -10063482);
                }
                cy += HEAD;
                // The header separator is only drawn when rows follow. Between rows, line 153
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

    /** Small upper-case section title with an optional hint beside it. */
    private final class Section implements Row {
        private final String title;
        private final String hint;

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
            String head = title.toUpperCase(Locale.ROOT);
            Ui.text(g, head, x + 2, y + 8, -10063482, Ui.Font.SMALL);
            if (hint != null) {
                int hx = x + 2 + Ui.width(head, Ui.Font.SMALL) + 8;
                // The hint gets whatever width is left after the upper-case title and an 8 px gap.
                Ui.text(g, Ui.ellipsize(hint, x + w - hx, Ui.Font.SMALL), hx, y + 8, -6576456, Ui.Font.SMALL);
            }
        }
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
            list.add(new Notice("refresh", restartText(changes), -278748));
        }
        List<String> switched = addons.stream().filter(LoadedAddon::restartNeeded).map(LoadedAddon::name).toList();
        if (!switched.isEmpty()) {
            list.add(new Notice("refresh", String.join(", ", switched) + " – an/aus wirkt nach dem Neustart des Spiels.", -278748));
        }
        // The empty state is shown only when there are neither addons nor Heldix mods. Fabric mods
        // do not count.
        if (addons.isEmpty() && mods.isEmpty()) {
            list.add(new EmptyState("addons", "Keine Addons installiert", "Addons wie Spotify oder Uhrzeit & Spielzeit findest du im Store."));
            list.add(new Notice("download", "Geprüfte Addons mit einem Klick installieren.", -7092739).action("Zum Store", () -> go(Shell.Page.STORE)));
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
            list.add(new Text("Fabric-Mods schaltest und aktualisierst du im Launcher unter Instanz → Mods & Addons.", -10063482));
        }
        list.add(new Text("Heldix Loader " + HeldixLoader.version() + " (" + ("fabric".equals(HeldixLoader.platform()) ? "in Fabric" : "eigenständig") + ")  ·  Addon-API 9", -10063482));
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
            list.add(new Notice("refresh", restartText(changes), -278748));
        }
        List<AddonStore.Entry> entries = AddonStore.entries();
        switch (AddonStore.status()) {
            // READY with entries adds nothing here; the cards below are enough.
            case READY -> { if (entries.isEmpty()) list.add(new EmptyState("download", "Noch keine Addons", "Im Addon-Store gibt es gerade keine Addons.")); }
            // Entries are still listed below the error notice. The retry button calls
            // refresh(true), while each page build uses refresh(false).
            case ERROR -> list.add(new Notice("warning", AddonStore.error(), -495247).action("Erneut versuchen", () -> AddonStore.refresh(true)));
            // While loading, the notice only appears when nothing is listed yet, so already known
            // entries stay visible during a refresh.
            case LOADING, IDLE -> { if (entries.isEmpty()) list.add(new Notice("refresh", "Lade den Addon-Store …", -7092739)); }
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
        if (!entries.isEmpty()) list.add(new Text("Alle Addons sind vom PrideRix-Team geprüft und signiert. Installieren, Aktualisieren und Entfernen wirken nach einem Neustart des Spiels.", -10063482));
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
            for (String problem : problems) list.add(new Notice("warning", problem, -495247));
        }
        list.add(new Text("Schrift: Inter (SIL Open Font License 1.1)", -10063482));
    }

    private static String gpuName() {
        GpuDevice device = RenderSystem.tryGetDevice();
        // "?" is shown while no GPU device is available.
        return device == null ? "?" : device.getDeviceInfo().name();
    }
}
