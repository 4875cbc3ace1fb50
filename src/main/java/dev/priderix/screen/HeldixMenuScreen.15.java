package dev.priderix.screen;
import dev.priderix.account.LauncherAccount;
import dev.priderix.ui.Ui;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public class HeldixMenuScreen extends ShellScreen {
    private final Screen parent;
    private final Map<String, int[]> settingCenters = new HashMap<>();
    private String pageMessage;
    private UUID confirmJoin;
    private long confirmJoinAt;
    private UUID openChat;
    private String openChatName;
    private UUID openProfile;
    private String confirmLeave;
    private long confirmLeaveAt;

    /** A row of the page's content column. */
    private interface Row {
        int height(int width);

        void draw(GuiGraphicsExtractor g, int x, int y, int width, int mouseX, int mouseY);

        /** True when this row took the click. */
        default boolean click(double mouseX, double mouseY, int x, int y, int width) {
            return false;
        }

        /** Secondary click. True when consumed. */
        default boolean secondaryClick(double mouseX, double mouseY, int x, int y, int width) {
            return false;
        }

        /** Gap drawn below this row. */
        default int gapAfter() {
            return 6;
        }

        /**
         * Bounds {x, y, width, height} of the row that matches, relative to this row, or null.
         */
        default int[] find(Predicate<Row> match, int width) {
            // By default a row matches only itself and spans its full width and height.
            return match.test(this) ? new int[]{0, 0, width, height(width)} : null;
        }
    }

    /** Marker for rows that can be grouped. */
    private interface Groupable {
        void grouped();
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

            int mx = x + 38;
            int my = y + 22;
            if (current) {
                // marker returns the x after the badge plus a 5 px gap, so badges chain left to
                // right.
                mx = marker(g, "Im Spiel", mx, my, 0xFF3B82F6, 0xFFFFFFFF);
            }
            if (account.active()) {
                mx = marker(g, "Aktiv im Launcher", mx, my, 0x22FFFFFF, 0xFFEEF2F8);
            }
            String kind = account.offline() ? "Offline-Konto (Entwicklung)" : "Microsoft-Konto";
            // The account kind is only drawn when at least 20 px remain after the markers.
            if (mx + 20 < right) {
                Ui.text(g, Ui.ellipsize(kind, right - mx, Ui.Font.SMALL), mx, my + 2, 0xFF667186, Ui.Font.SMALL);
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

}
