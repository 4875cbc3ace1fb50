package dev.priderix.screen;
import dev.priderix.config.HeldixConfig;
import dev.priderix.cosmetic.Capes;
import dev.priderix.module.impl.WaypointsModule;
import dev.priderix.social.Messages;
import dev.priderix.social.Social;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;
import dev.priderix.waypoint.Waypoints;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.util.FormattedCharSequence;

/**
 * Das Heldix-Menü. Baut die Seiten aus Zeilen ({@link Row}).
 */
public class HeldixMenuScreen extends ShellScreen {

    // Chat
    /** Offener Chat (null = die Liste der Unterhaltungen). */
    private UUID openChat;
    /**
     * Umgebrochene Zeilen pro Nachricht und Breite, damit nicht jedes Bild neu
     * umgebrochen wird. Der Schlüssel ist id*4096 + Breite.
     */
    private final Map<Long, List<FormattedCharSequence>> bubbleLines = new HashMap<>();
    /** Die Nachricht, auf die geantwortet wird (null = kein Zitat). */
    private Messages.Message replyTo;
    /** Höhe des Inhaltsbereichs; bestimmt, ob der Begrüßungs-Streifen knapp ausfällt. */
    private int bodyH;

    /**
     * Eine Zeile des Inhaltsbereichs. Standardmäßig nichts - eine Zeile malt sich,
     * der Rest ist Kür.
     */
    private interface Row {
        /** Höhe in Pixeln; ohne Absätze (die meldet die Seite). */
        int height(int width);

        /** Malt sich oben links bei {@code x|y}. */
        void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);

        /** Freier Platz unter der Zeile; lässt Abschnitte atmen. */
        default int gapAfter() {
            return 6;
        }

        /** Prüft die Maus auf die Zeile: {@code true}, wenn etwas geschah. Sonst passiert nichts. */
        default boolean click(double mouseX, double mouseY, int x, int y, int w) {
            return false;
        }

        /** Rechtsklick auf die Zeile: {@code true}, wenn etwas geschah. */
        default boolean secondaryClick(double mouseX, double mouseY, int x, int y, int w) {
            return false;
        }

        /** Stelle {@code {x, y, w, h}} des passenden Teils relativ zur Zeile, sonst null. */
        default int[] find(Predicate<Row> match, int width) {
            // By default, a matching row reports itself as a whole.
            return match.test(this) ? new int[]{0, 0, width, height(width)} : null;
        }
    }

    /** Kennzeichnet Zeilen, die in einer Gruppe gezeigt werden. */
    private interface Groupable {
        void grouped();
    }

    private static final Pattern LINK = Pattern.compile("https?://[^\\s]+");

    /**
     * Eine eigene Nachricht, deren Bestätigung noch aussteht. Sie trägt ihr Ziel,
     * ihren Text, die beantwortete Nachricht (0 = keine) und die Karte (sonst null) selbst.
     */
    private static final class PendingMessage {
        /**
         * This counter is shared by all screens and only counts up, so local ids do not repeat
         * within one run.
         */
        private static long next = 1L;

        /** Lokale Nummer; negiert dient sie als Schlüssel der Vorschau-Blase. */
        final long localId = next++;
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

        /** Das Zitat für die Vorschau (oder null, wenn nicht geantwortet wird). */
        Messages.Reply replyPreview() {
            // Any id of 0 or below means this is not a reply.
            if (reply <= 0L) return null;
            Messages.Message original = Messages.find(to, reply);
            // If the original is not loaded, the quote carries only the id, with no sender and no
            // text.
            if (original == null) return new Messages.Reply(reply, null, null);
            String shown = Messages.clean(original.text());
            // The quoted text is cut to 100 characters, and an ellipsis is added when it was cut.
            return new Messages.Reply(reply, original.from(),
                    shown.length() > 100 ? shown.substring(0, 100) + "…" : shown);
        }
    }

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
            return Math.min((w - 14 - 6) * 3 / 4, 340) - 18;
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
    }
}
