/*
 * Builds the row lists for several pages of a settings menu: privacy and social options, launcher
 * account switching, waypoints, shader and performance options, plus a text summary of installed
 * add-ons and mods. Each build method appends Row objects (headings, wrapped text, notices and
 * groups of setting rows) to a list the caller supplies, in the order they should appear. Setting
 * rows wrap getter and setter lambdas over config fields or social-service calls. Results of
 * asynchronous calls come back through minecraft.execute before pageMessage shows them. The fields
 * waypointTab, pageInput and confirmDeleteAt carry page state from one build to the next.
 */
package dev.priderix.screen;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.Blaze3D;

import dev.priderix.PrideRix;
import dev.priderix.account.AccountSwitcher;
import dev.priderix.account.LauncherAccount;
import dev.priderix.addon.AddonManager;
import dev.priderix.config.HeldixConfig;
import dev.priderix.loader.HeldixLoader;
import dev.priderix.loader.api.ModInfo;
import dev.priderix.module.ModuleManager;
import dev.priderix.module.Setting;
import dev.priderix.render.DebugOverlay;
import dev.priderix.render.IrisCompat;
import dev.priderix.render.Performance;
import dev.priderix.render.ShaderEngine;
import dev.priderix.render.ShaderPreset;
import dev.priderix.render.Shaders;
import dev.priderix.social.BadgeDisplay;
import dev.priderix.social.Messages;
import dev.priderix.social.Social;
import dev.priderix.social.Suggestions;
import dev.priderix.ui.Ui;
import dev.priderix.waypoint.Waypoints;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

public class HeldixMenuScreen extends ShellScreen {
    /**
     * Selects which half of the waypoint page buildWaypointRows produces: LIST shows the current
     * world's waypoints and DISPLAY shows the waypoint module's settings. Each constant carries a
     * label and an icon name.
     */
    private enum WaypointTab {
        LIST("Wegpunkte", "pin"), DISPLAY("Anzeige", "eye");

        final String label;
        final String icon;

        WaypointTab(String label, String icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Starts on the list view, so the page first shows the waypoints themselves.
     */
    private WaypointTab waypointTab = WaypointTab.LIST;

    /**
     * Starts as an empty immutable list, so anything that reads it before a page is built sees no
     * rows.
     */
    private List<Row> rows = List.of();
    /**
     * When non-null, buildWaypointRows puts the shared inputRow at the top of the waypoint list.
     */
    private SearchField pageInput;
    private String pageMessage;
    /**
     * Time in milliseconds of the first click on "delete data", or 0 when nothing is armed. A
     * second click within 5000 ms of this value carries out the delete.
     */
    private long confirmDeleteAt;

    /**
     * A single instance is reused, so every rebuild of the waypoint page inserts the same row
     * object.
     */
    private final InputRow inputRow = new InputRow();

    /**
     * Height is asked for with the available width because wrapped rows grow taller as the width
     * shrinks. A click method returns whether it handled the click, and the defaults return false.
     * gapAfter is the spacing below the row, 6 px unless overridden.
     */
    private interface Row {
        int height(int width);

        void draw(GuiGraphicsExtractor g, int x, int y, int width, int mouseX, int mouseY);

        default boolean click(double mouseX, double mouseY, int x, int y, int width) {
            return false;
        }

        default boolean secondaryClick(double mouseX, double mouseY, int x, int y, int width) {
            return false;
        }

        default int gapAfter() {
            return 6;
        }

        /// Rechteck der Zeile, auf die [match] zutrifft – null ohne Treffer.
        default int[] find(Predicate<Row> match, int width) {
            // A plain row checks only itself and reports its rectangle relative to its own origin,
            // so x and y are always 0.
            return match.test(this) ? new int[]{0, 0, width, height(width)} : null;
        }
    }

    /**
     * Fixed 18 px heading with a smaller 4 px gap, so the heading sits closer to the rows it
     * introduces than rows sit to each other.
     */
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
        public void draw(GuiGraphicsExtractor g, int x, int y, int width, int mx, int my) {
            // Locale.ROOT keeps the upper-casing independent of the user's default locale.
            String head = title.toUpperCase(Locale.ROOT);
            Ui.text(g, head, x + 2, y + 8, -10063482, Ui.Font.SMALL);
            if (hint != null) {
                // The hint starts 8 px after the heading text and is ellipsized to the width that
                // remains, x + width - hx, so it never runs past the row's right edge.
                int hx = x + 2 + Ui.width(head, Ui.Font.SMALL) + 8;
                Ui.text(g, Ui.ellipsize(hint, x + width - hx, Ui.Font.SMALL), hx, y + 8, -6576456, Ui.Font.SMALL);
            }
        }
    }

    private final class Text implements Row {
        private final String text;
        private final int color;

        Text(String text, int color) {
            this.text = text;
            this.color = color;
        }

        @Override
        public int height(int width) {
            // Wraps at width - 4 because drawing insets the text by 2 px on each side. Each line
            // takes 11 px plus 2 px of padding, so three wrapped lines give 3 * 11 + 2 = 35. draw
            // wraps with the same width, so the measured and drawn line counts agree.
            return Ui.wrap(text, width - 4, Ui.Font.BODY).size() * 11 + 2;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int width, int mx, int my) {
            int lineY = y + 2;
            for (FormattedCharSequence line : Ui.wrap(text, width - 4, Ui.Font.BODY)) {
                g.text(font, line, x + 2, lineY, color, false);
                lineY += 11;
            }
        }
    }


    /**
     * Appends the privacy page in a fixed order: visibility, then status and friends when enabled,
     * nearby suggestions, blocked players when online, display options and finally the service
     * controls.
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
        // The status and friends sections are added only when Social.friends2() is true. Their
        // toggles write to the service rather than to local config.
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
                        // Maps the service's string to a choice index: "none" gives 2, "favorites"
                        // gives 1, and any other value, including "all", gives 0. The setter below
                        // maps the index back the other way.
                        case "none" -> 2;
                        case "favorites" -> 1;
                        default -> 0;
                    }, index -> Social.updateMe("onlineNotify", new JsonPrimitive(index == 2 ? "none" : index == 1 ? "favorites" : "all")).exceptionally(e -> {
                        minecraft.execute(() -> pageMessage(errorText(e), false));
                        return null;
                    }))))));
        }
        list.add(new Section("Vorschläge aus der Nähe", null));
        // The count is read once while the page is built, so the description shows the number at
        // build time.
        int remembered = Suggestions.nearbyCount();
        list.add(new Group(List.of(
                new SettingRow(new Setting.Toggle("Spieler in der Nähe merken", "PrideRix-Spieler, mit denen du mindestens 10 Minuten in der Nähe gespielt hast – nur auf diesem PC, 30 Tage", Suggestions::nearbyEnabled, Suggestions::setNearbyEnabled)),
                new SettingRow(new Setting.Action("Gemerkte Spieler löschen",
                        remembered == 0 ? "Gerade ist niemand gemerkt" : remembered == 1 ? "1 Spieler gemerkt" : remembered + " Spieler gemerkt",
                        "Löschen", () -> {
                    // After clearing, a success message is shown. The remembered count in the
                    // description changes only when the page is built again.
                    Suggestions.clearNearby();
                    pageMessage("Gemerkte Spieler aus der Nähe sind gelöscht.", true);
                }))
        )));
        // Blocked players are listed only while the service is online. The heading hint shows the
        // count only when the list is non-empty.
        if (Social.online()) {
            List<Messages.Blocked> blocked = Messages.blocked();
            list.add(new Section("Blockiert", blocked.isEmpty() ? null : Integer.toString(blocked.size())));
            if (blocked.isEmpty()) {
                list.add(new Text("Du hast niemanden blockiert. Blockieren geht im Chat und bei Anfragen.", -6576456));
            } else {
                list.add(new Group(blocked.stream().<Row>map(BlockedRow::new).toList()));
            }
        }
        list.add(new Section("Anzeige", null));
        list.add(new Group(List.of(
                new SettingRow(configToggle("Einblendungen", "Bei Anfragen, Nachrichten und wenn Freunde online kommen", () -> config.socialNotifications, value -> config.socialNotifications = value)),
                new SettingRow(configToggle("Capes anderer Spieler", "Heldix-Capes anderer PrideRix-Spieler zeigen", () -> config.socialCapes, value -> config.socialCapes = value)),
                new SettingRow(configToggle("Heldix-Symbol in der Tab-Liste", "Vor den Namen von PrideRix-Spielern und unten, wie viele hier sind", () -> config.badgeTabList, value -> {
                    // Unlike the other display toggles, this one also calls BadgeDisplay.refresh()
                    // right after changing the field.
                    config.badgeTabList = value;
                    BadgeDisplay.refresh();
                })),
                new SettingRow(configToggle("Heldix-Symbol über Köpfen", "Im Namensschild über dem Kopf anderer PrideRix-Spieler", () -> config.badgeNameTags, value -> config.badgeNameTags = value))
        )));
        list.add(new Section("Heldix-Dienst", null));
        // Ein zweiter Klick innerhalb von 5 Sekunden bestätigt das Löschen.
        boolean confirming = confirmDeleteAt > 0 && System.currentTimeMillis() - confirmDeleteAt < 5000;
        // The switch expression has no default, so every constant of the state type must be listed
        // or the code does not compile.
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
                    // Runs on the client via minecraft.execute. An error is shown as a message;
                    // otherwise the returned URL is opened in the browser.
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
                    // The time is checked again at click time instead of reusing the captured
                    // confirming flag, because the page may be stale. When confirmDeleteAt is 0
                    // the difference is the full current time, far above 5000, so the first click
                    // only arms. Example: first click at t=1000 stores 1000; a click at t=4000
                    // gives 3000 < 5000, resets the field to 0 and deletes.
                    if (System.currentTimeMillis() - confirmDeleteAt < 5000) {
                        confirmDeleteAt = 0;
                        report(Social.deleteAccount(), "Deine Daten beim Heldix-Dienst sind gelöscht. Der Dienst ist jetzt ausgeschaltet.");
                    } else {
                        confirmDeleteAt = System.currentTimeMillis();
                    }
                }))
        )));
    }

    /**
     * If switching is unavailable, only an empty state with the reason is shown. Otherwise it
     * shows the status notice, the account list, a hint about switching outside a world, the
     * add-account action and a closing note.
     */
    private void buildAccountRows(List<Row> list) {
        String reason = AccountSwitcher.unavailableReason();
        if (reason != null) {
            list.add(new EmptyState("user", "Kontowechsel nicht verfügbar", reason));
            return;
        }
        String status = AccountSwitcher.status();
        if (status != null) {
            boolean error = AccountSwitcher.statusError();
            // The icon and colour come from the switcher state. An error wins over a running
            // phase; otherwise the check icon is used.
            boolean running = AccountSwitcher.phase() != AccountSwitcher.Phase.IDLE;
            list.add(new Notice(error ? "warning" : running ? "refresh" : "check", status,
                    error ? -278748 : running ? -7092739 : -13315175));
        }
        if (!AccountSwitcher.loaded()) {
            list.add(new Text("Lade Konten aus dem Launcher …", -6576456));
        } else {
            // Copied into a new ArrayList so that sorting does not touch the list AccountSwitcher
            // returns.
            List<LauncherAccount> accounts = new ArrayList<>(AccountSwitcher.accounts());
            // Sorts on "not current": false orders before true, so the current account comes
            // first. The sort is stable, so the rest keep their launcher order.
            accounts.sort(Comparator.comparing(account -> !AccountSwitcher.isCurrent(account)));
            // When no launcher account matches the current user, a notice names the player and
            // explains that the account is not in the launcher.
            if (accounts.stream().noneMatch(AccountSwitcher::isCurrent)) {
                list.add(new Notice("info", "Du spielst als " + minecraft.getUser().getName() + " – dieses Konto steht nicht (mehr) im Launcher.", -7092739));
            }
            list.add(new Section("Konten im Launcher", Integer.toString(accounts.size())));
            if (accounts.isEmpty()) {
                list.add(new Text("Im Launcher ist kein Konto angemeldet.", -6576456));
            } else {
                list.add(new Group(accounts.stream().<Row>map(AccountRow::new).toList()));
            }
        }
        // The switching hint appears only when switching is blocked here and a world is loaded.
        if (!AccountSwitcher.canSwitchHere() && minecraft.level != null) {
            list.add(new Notice("info", "Gewechselt wird außerhalb einer Welt: „Welt verlassen und wechseln“ speichert deine Welt bzw. trennt die Verbindung zum Server und wechselt dann.", -7092739));
        }
        // While sign-in is running, the description and button text change to show progress. The
        // action itself stays the same.
        boolean signingIn = AccountSwitcher.phase() == AccountSwitcher.Phase.SIGNING_IN;
        list.add(new Group(List.of(new SettingRow(new Setting.Action("Konto hinzufügen",
                signingIn ? "Melde dich im Fenster von Microsoft an, das der Launcher geöffnet hat" : "Microsoft-Anmeldung im Fenster des Launchers",
                signingIn ? "Läuft …" : "Hinzufügen", () -> AccountSwitcher.addAccount(true))))));
        list.add(new Text("Beim ersten Wechsel zu einem Konto fragt der Launcher zur Sicherheit nach. Das gewählte Konto nutzt auch der nächste Start aus dem Launcher.", -10063482));
    }


    /**
     * Sends the named field to the service as a JSON boolean and leaves local state unchanged. The
     * getter reads the service's own copy back through Social.me(). Failures come back as a page
     * message.
     */
    private Setting.Toggle meToggle(String label, String description, BooleanSupplier get, String field) {
        return new Setting.Toggle(label, description, get, value -> Social.updateMe(field, new JsonPrimitive(value)).exceptionally(e -> {
            minecraft.execute(() -> pageMessage(errorText(e), false));
            return null;
        }));
    }

    /**
     * Writes the config field, saves the config, then calls Social.profileChanged(), so the saved
     * value is already in place when the profile change is reported.
     */
    private Setting.Toggle socialToggle(String label, String description, BooleanSupplier get, Consumer<Boolean> set) {
        return new Setting.Toggle(label, description, get, value -> {
            set.accept(value);
            HeldixConfig.save();
            Social.profileChanged();
        });
    }

    /**
     * The DISPLAY tab shows only the module's settings. The LIST tab requires a loaded world, then
     * shows the optional input row, the page message and either an empty state or the waypoints.
     */
    private void buildWaypointRows(List<Row> list) {
        dev.priderix.module.Module module = ModuleManager.waypoints;
        if (waypointTab == WaypointTab.DISPLAY) {
            // With no waypoint module, the display tab stays empty.
            if (module == null) return;
            list.add(new Section("Im Spiel", null));
            List<Row> rows = new ArrayList<>();
            // The first row switches the whole module on or off. The rows after it are the
            // module's own settings, in the order settings() gives them.
            rows.add(new SettingRow(new Setting.Toggle("Wegpunkte im Spiel", "Markierungen mit Name und Entfernung, auch durch Wände", module::isEnabled, module::setEnabled)));
            for (Setting setting : module.settings()) {
                rows.add(new SettingRow(setting));
            }
            list.add(new Group(rows));
            return;
        }
        // Waypoints belong to a world or server, so without a loaded level only an explanatory
        // empty state is shown.
        if (minecraft.level == null) {
            list.add(new EmptyState("pin", "Keine Welt geladen", "Wegpunkte gehören zu einer Welt bzw. einem Server. Betritt eine Welt, um sie zu sehen und zu setzen."));
            return;
        }
        if (pageInput != null) {
            list.add(inputRow);
        }
        addPageMessage(list);
        // The list for the current world or server is fetched from Waypoints.
        List<Waypoints.Waypoint> waypoints = Waypoints.current(minecraft);
        if (waypoints.isEmpty()) {
            list.add(new EmptyState("pin", "Noch keine Wegpunkte", "Oben „Hier setzen“ oder im Spiel die Taste " + PrideRix.waypointKey.getTranslatedKeyMessage().getString() + " drücken."));
            return;
        }
        // Picks singular or plural for the hint: one waypoint gives "1 Wegpunkt", three give "3
        // Wegpunkte".
        list.add(new Section("In dieser Welt", waypoints.size() + (waypoints.size() == 1 ? " Wegpunkt" : " Wegpunkte")));
        list.add(new Group(waypoints.stream().<Row>map(WaypointRow::new).toList()));
        list.add(new Text("Klick auf den Farbpunkt wechselt die Farbe, das Auge blendet einen Wegpunkt aus.", -10063482));
    }

    /**
     * Adds an Iris warning when a shader pack is active, then preset chips, engine-level chips,
     * the four effect sliders and an info notice.
     */
    private void buildShaderRows(List<Row> list) {
        if (IrisCompat.shaderPackActive()) {
            list.add(new Notice("warning",
                    "Ein Iris-Shaderpack ist aktiv. Die Heldix-Shader sind so lange pausiert; ändern unter Optionen → Grafik → Shaderpacks.", -278748));
        }
        ShaderPreset current = Shaders.current();
        list.add(new Section("Farbstil", current.label() + ": " + current.description()));
        // Labels are collected in enum order, so a chip's index equals the preset's ordinal. The
        // getter returns ordinal() and the setter maps the index back through presets[index].
        ShaderPreset[] presets = ShaderPreset.values();
        List<String> labels = new ArrayList<>();
        for (ShaderPreset preset : presets) {
            labels.add(preset.label());
        }
        list.add(new Chips(labels, 4, () -> Shaders.current().ordinal(), index -> Shaders.select(presets[index])));

        list.add(new Section("Shader-Engine", "Effekte mit Tiefeninformation"));
        // Three chip labels whose indices run 0 to 2, read and written through ShaderEngine's
        // level methods.
        list.add(new Chips(List.of("Aus", "Dezent", "Kräftig"), 3,
                ShaderEngine::currentLevel, ShaderEngine::applyLevel));
        HeldixConfig.Data config = HeldixConfig.get();
        list.add(new Group(List.of(
                new SettingRow(engineSlider("Leuchten (Bloom)", "Helle Stellen strahlen", () -> config.bloom, value -> config.bloom = value)),
                new SettingRow(engineSlider("Tiefenunschärfe", "Ferne Dinge werden weich", () -> config.depthOfField, value -> config.depthOfField = value)),
                new SettingRow(engineSlider("Nebel", "Dunst in der Ferne", () -> config.fog, value -> config.fog = value)),
                new SettingRow(engineSlider("Umgebungsverdeckung", "Schatten in Ecken und Spalten (SSAO)", () -> config.ambientOcclusion, value -> config.ambientOcclusion = value))
        )));
        list.add(new Notice("info", "Shaderpacks wie BSL laufen über Iris in Fabric-Instanzen (Launcher → Instanz → Shader).", -7092739));
    }

    /**
     * A slider from 0.0 to 1.0 in steps of 0.05 whose value is narrowed to float before it is
     * stored. ShaderEngine.changed() is called after every change, and the value is shown as a
     * percentage.
     */
    private Setting.Slider engineSlider(String label, String description, DoubleSupplier get, Consumer<Float> set) {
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
                            // The cast to int drops any fraction, and the config is saved on every
                            // change.
                            config.backgroundFpsLimit = (int) value;
                            HeldixConfig.save();
                        }, value -> Math.round(value) + " FPS"))
        )));
        list.add(new Section("Grafik", null));
        list.add(new Group(List.of(
                new Info("Grafik-API", DebugOverlay.backend()),
                new Info("Grafikkarte", gpuName())
        )));
        list.add(new Notice("info", "Die Grafik-API stellst du im Launcher um (Einstellungen → Leistung).", -7092739));
    }

    /// Heldix-Mods ohne den Client selbst.
    private static List<ModInfo> heldixMods() {
        // Everything the loader reports except the entry with id "priderix".
        return HeldixLoader.mods().stream().filter(mod -> !"priderix".equals(mod.id())).toList();
    }

    /**
     * Addons are always listed, even when there are none, while Heldix and Fabric mods appear only
     * when there is at least one of each. Example: 0 addons, 2 Heldix mods and 1 Fabric mod give
     * "0 Addons · 2 Heldix-Mods · 1 Fabric-Mod installiert".
     */
    private static String installedSummary() {
        int addons = AddonManager.addons().size();
        int mods = heldixMods().size();
        int fabric = HeldixLoader.platformMods().size();
        List<String> parts = new ArrayList<>();
        parts.add(addons == 1 ? "1 Addon" : addons + " Addons");
        if (mods > 0) {
            parts.add(mods == 1 ? "1 Heldix-Mod" : mods + " Heldix-Mods");
        }
        if (fabric > 0) {
            parts.add(fabric == 1 ? "1 Fabric-Mod" : fabric + " Fabric-Mods");
        }
        return String.join(" · ", parts) + " installiert";
    }
}
