package dev.priderix.screen;

import dev.priderix.addon.AddonManager;
import dev.priderix.addon.AddonStore;
import dev.priderix.loader.api.AddonManifest;
import dev.priderix.social.Badge;
import dev.priderix.social.Messages;
import dev.priderix.social.Party;
import dev.priderix.social.Social;
import dev.priderix.ui.Ui;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

/**
 * Menu screen built from Row items. Every two-step action (remove friend, join while in a world,
 * remove addon) keeps the target and a timestamp, and the second click only confirms within 4000
 * ms of the first.
 */
public class HeldixMenuScreen extends ShellScreen {
    private String storeOpen;
    private String storeConfirmRemove;
    private long storeConfirmAt;
    private UUID confirmRemove;
    private long confirmAt;
    private java.util.UUID openChat, openProfile, confirmJoin;
    private long confirmJoinAt;
    /**
     * NaN until a mouse position has been recorded; friendName reads these because it gets no
     * cursor coordinates.
     */
    private double lastMouseX = Double.NaN, lastMouseY = Double.NaN;

    /**
     * One row of a menu list.
     */
    private interface Row {
        int height(int width);

        void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);

        /** Primary-button press at (mouseX,mouseY) with this row's origin; true = consumed. */
        default boolean click(double mouseX, double mouseY, int x, int y, int w) {
            return false;
        }

        /** Secondary-button press; true = consumed. */
        default boolean secondaryClick(double mouseX, double mouseY, int x, int y, int w) {
            return false;
        }

        /** Spacing before the next row. */
        default int gapAfter() {
            return 6;
        }

        /** Bounds {x, y, w, h} of the row matching the predicate, or null. */
        default int[] find(Predicate<Row> match, int width) {
            // The bounds are relative to the row's own origin, so callers must add the row's x and
            // y.
            return match.test(this) ? new int[]{0, 0, width, height(width)} : null;
        }
    }

    /** Marker for rows that can be grouped. */
    private interface Groupable {
        void grouped();
    }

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
            int textRight = (join != null ? join[0] : x + w - 60) - x - 46;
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
            int labelW = textRight;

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

    private record StoreLine(FormattedCharSequence text, int color) {}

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

}
