/*
 * Renders and handles the bubbles of one friend conversation, including reply quotes, reaction
 * chips, cards with a join or accept button, hover action buttons and a right-click context menu.
 * Each row type implements Row, and Bubble derives its box from its wrapped lines, quote and card,
 * draws it, and records control centers into settingCenters on every frame. A primary click is
 * resolved in a fixed order: hover actions first, then reaction chips, then the bubble body, where
 * a failed send is retried, a card button is used or a link is opened. Deleting takes two clicks
 * on the same bubble within 4000 ms, tracked by confirmDeleteMessage and confirmDeleteMessageAt.
 * Each Messages call returns a future whose completion is handed back to the client thread through
 * minecraft.execute before any error is shown.
 */
package dev.priderix.screen;

import dev.priderix.social.Messages;
import dev.priderix.social.Social;
import dev.priderix.ui.ContextMenu;
import dev.priderix.ui.ReactionIcons;
import dev.priderix.ui.Ui;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.util.FormattedCharSequence;

public class HeldixMenuScreen extends ShellScreen {
    /** Screen centers of controls, keyed by control id. */
    private final Map<String, int[]> settingCenters = new HashMap<>();
    private String pageMessage;
    /**
     * The counterpart of the open chat; while it is null, react does nothing and no counterpart
     * head is drawn.
     */
    private UUID openChat;
    /**
     * Fallback display name whenever a sender is neither the own profile nor found by friendOf.
     */
    private String openChatName;
    /**
     * May be null; startReply only focuses it when it exists.
     */
    private SearchField chatInput;
    /**
     * A failed bubble's entry is removed from this list when it is clicked and sent again.
     */
    private final List<PendingMessage> pendingMessages = new ArrayList<>();
    //the message the next one answers
    private Messages.Message replyTo;
    //delete asks once: a second click on the same message, within the timeout, deletes it
    private long confirmDeleteMessage;
    /**
     * Time of arming, in milliseconds; the confirmation is honoured only while less than 4000 ms
     * have passed.
     */
    private long confirmDeleteMessageAt;
    //the context menu for reactions and message actions
    private final ContextMenu menu = new ContextMenu(null, null);
    /**
     * Compared with "server:" or "welt:" plus a card's target, so that the card button reads
     * "Sicher?" for 4000 ms after confirmAddressAt.
     */
    private String confirmAddress;
    private long confirmAddressAt;

    /** A row in the chat list: height, drawing and clicks. */
    private interface Row {
        int height(int w);
        void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);

        /** Primary click; returning true marks it handled. */
        default boolean click(double mouseX, double mouseY, int x, int y, int w) { return false; }

        /** Right click; returning true marks it handled. */
        default boolean secondaryClick(double mouseX, double mouseY, int x, int y, int w) { return false; }

        /**
         * Vertical space below a row; NewDivider lowers it to 2.
         */
        default int gapAfter() { return 6; }

        /** The bounds of this row relative to itself if it matches, otherwise null. */
        default int[] find(Predicate<Row> match, int w) {
            return match.test(this) ? new int[]{0, 0, w, height(w)} : null;
        }
    }

    private final class Bubble implements Row {
        /**
         * Identifies this bubble in settingCenters keys and in the hover delete confirmation.
         */
        private final long key;
        private final String text;
        private final long at;
        private final boolean mine;
        private final boolean continued; //follows a bubble of the same sender: no gap above
        private final boolean last;      //newest of its group: carries the counterpart's head
        private final PendingMessage pending;
        private final Messages.Message message;
        private final Messages.Reply reply;     //the quoted message, null = no reply
        private final Messages.Card card;
        private final String link;

        /** x, y, w, h of the bubble, for measuring and drawing. */
        private int[] box(int x, int y, int w) {
            List<FormattedCharSequence> lines = lines(w);
            String footer = footer();
            // The width starts from the footer, so a short message still fits its footer.
            int textW = footer != null ? Ui.width(footer, Ui.Font.SMALL) : 0;
            for (FormattedCharSequence line : lines) {
                textW = Math.max(textW, font.width(line));
            }
            //the quote line
            if (reply != null) {
                // The quote may widen the bubble to its text plus 8, but never beyond maxText(w).
                textW = Math.max(textW, Math.min(maxText(w), Ui.width(replyText(), Ui.Font.SMALL) + 8));
            }
            //cards get a width of up to 190
            if (card != null) {
                textW = Math.max(textW, Math.min(maxText(w), 190));
            }
            // 18 gives 9 pixels of padding on each side, which matches the text being drawn at
            // b[0] + 9.
            int bw = textW + 18;
            int bh = bubbleHeight(w);
            // A bubble that starts a new group sits 5 pixels lower; continued bubbles follow with
            // no gap.
            int by = y + (continued ? 0 : 5);
            // Own bubbles are right-aligned with a 2 pixel margin; others start after a 14 pixel
            // head column and a 6 pixel gap. For example, with w = 300 and bw = 100, an own bubble
            // starts at x + 198.
            int bx = mine ? x + w - bw - 2 : x + 14 + 6;
            return new int[] {bx, by, bw, bh};
        }

        /** The quote's author: the counterpart, you, or deleted. */
        private String replyName() {
            // The checks run in order: a deleted original wins, then the own profile gives "Du",
            // then a friend's shown name, and finally openChatName when from is null or no friend
            // matches.
            if (reply.deleted()) return "Gelöschte Nachricht";
            if (reply.from() != null && reply.from().equals(minecraft.getUser().getProfileId())) return "Du";
            Social.Friend friend = reply.from() == null ? null : friendOf(reply.from());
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
            // Takes min(4, h/2 - 7), which centres the 15 pixel buttons on short bubbles. For
            // example, h = 20 gives an offset of 3, while taller bubbles stay at 4.
            int ay = b[1] + Math.min(4, b[3] / 2 - 7);
            for (int i = 0; i < actions.size(); i++) {
                // Buttons are 15 pixels wide and step by 17. On an own bubble they run leftwards
                // from its left edge, so with b[0] = 200 the buttons land at 182, 165 and 148; on
                // others they run rightwards from the right edge plus 4.
                int ax = mine ? b[0] - 18 - i * 17 : b[0] + b[2] + 4 + i * 17;
                list.add(new Object[] {actions.get(i), ax, ay});
            }
            return list;
        }

        /** Reaction chips below the bubble (id, x, width, count), ordered by {@link Messages#REACTIONS}. */
        private List<Object[]> reactionChips(int[] b) {
            // LinkedHashMap keeps the order of Messages.REACTIONS, and any reaction value not
            // listed there is not counted.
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
                // Each chip is 22 wide, plus the count's width and 2 when the count exceeds 1,
                // plus a 3 pixel gap; total includes the trailing gap.
                total += 22 + (entry.getValue() > 1 ? Ui.width(Integer.toString(entry.getValue()), Ui.Font.SMALL) + 2 : 0) + 3;
            }
            // The + 3 cancels the trailing gap, so own chips end flush with the bubble's right
            // edge. For example, two single chips give total = 50, and they start at right - 47
            // and right - 22.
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
            // rowHover covers the whole row, not only the bubble, so the action buttons beside the
            // bubble stay visible while the mouse is on them.
            boolean rowHover = mouseY >= y && mouseY < y + rowH && Ui.inside(mouseX, mouseY, x, y, w, rowH);
            boolean failed = pending != null && pending.failed;
            // Failed sends get a red tint and outline, own pending sends a 55% blue, hovered own
            // bubbles a lighter blue, and the counterpart's bubbles translucent white.
            int fill = failed ? 0x2EF87171 : mine
                ? (pending != null ? Ui.withAlpha(0xFF3B82F6, 0.55f) : hover ? 0xFF5A97F8 : 0xFF3B82F6)
                : (hover ? 0x30FFFFFF : 0x24FFFFFF);
            Ui.rect(g, b[0], b[1], b[2], b[3], 9, fill);
            if (failed) Ui.outline(g, b[0], b[1], b[2], b[3], 9, 0x99F87171);
            // Layout steps start with 6 pixels of top padding, then a 22 pixel quote block, then
            // 11 pixels per line; click repeats these steps to find the card button.
            int ly = b[1] + 6;
            int color = mine && !failed ? 0xFFFFFFFF : 0xFFEEF2F8;
            if (reply != null) {
                Ui.rect(g, b[0] + 7, ly, 2, 18, 1, mine ? 0x99FFFFFF : 0x993B82F6);
                Ui.text(g, Ui.ellipsize(replyName(), b[2] - 26, Ui.Font.SMALL), b[0] + 13, ly + 1, mine ? 0xE6FFFFFF : 0xFF93C5FD, Ui.Font.SMALL);
                Ui.text(g, Ui.ellipsize(replyText(), b[2] - 26, Ui.Font.SMALL), b[0] + 13, ly + 10, mine ? 0xB3FFFFFF : 0xFF9BA6B8, Ui.Font.SMALL);
                ly += 22;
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
            // The counterpart's head appears only on the newest bubble of its group,
            // bottom-aligned next to it.
            if (!mine && last && openChat != null) {
                FriendWidget.face(g, openChat, openChatName, x + 2, b[1] + b[3] - 14, 14, 1);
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
                // Recorded each frame at the chip centre, 6 below its top, since chips are 13
                // tall.
                settingCenters.put("reaction:" + key + ":" + chip[0], new int[] {cx + cw / 2, cy + 6});
            }
            //hover action buttons, only while the row is hovered and no menu is open
            if (rowHover && !menu.isOpen()) {
                // Only the bubble whose key was armed, and only within 4000 ms, shows the red
                // confirm state.
                boolean confirming = confirmDeleteMessage == key
                    && System.currentTimeMillis() - confirmDeleteMessageAt < 4000;
                for (Object[] action : hoverActions(b)) {
                    int ax = (int) action[1];
                    int ay = (int) action[2];
                    boolean over = Ui.inside(mouseX, mouseY, ax, ay, 15, 15);
                    String id = (String) action[0];
                    boolean danger = "delete".equals(id);
                    Ui.rect(g, ax, ay, 15, 15, 5, over ? (danger && confirming ? 0xFFF87171 : 0x22FFFFFF) : 0x18FFFFFF);
                    // Anything other than reply or react is the delete button and gets the trash
                    // icon.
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
            // This runs outside the hover check, so the button centers are stored whenever
            // hoverActions is non-empty, even when the buttons are not drawn.
            for (Object[] action : hoverActions(b)) {
                settingCenters.put("bubble:" + action[0] + ":" + key, new int[] {(int) action[1] + 7, (int) action[2] + 7});
            }
            if (card != null) {
                // Matches drawCard: its button left edge is b[0] + b[2] - 12 - bw, and its
                // vertical centre is the card top (ly + 2) plus 9 plus 8.
                settingCenters.put("card:" + key, new int[] {b[0] + b[2] - 12 - cardButtonWidth() / 2, ly + 2 + 17});
            }
            if (hover) {
                // Formatted in the system time zone, for example "05.03.2024, 14:07"-style day,
                // month, year and 24 hour time.
                String when = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm")
                    .format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()));
                // A failed send with a stored error shows only that error instead of the time and
                // hints.
                Ui.requestTooltip(failed && pending.error != null ? pending.error
                    : when + (link != null ? " · Klick öffnet den Link" : "") + (Social.friends2() ? " · Rechtsklick: Antworten, Reagieren …" : " · Rechtsklick kopiert"), mouseX, mouseY);
            }
        }

        /** Who reacted with this id: "du" and the names. */
        private String reactionNames(String id) {
            List<String> names = new ArrayList<>();
            for (Map.Entry<UUID, String> entry : reactions().entrySet()) {
                if (!entry.getValue().equals(id)) continue;
                // The own entry is listed as "du"; unknown senders fall back to openChatName.
                if (entry.getKey().equals(minecraft.getUser().getProfileId())) {
                    names.add("du");
                } else {
                    Social.Friend friend = friendOf(entry.getKey());
                    names.add(friend != null ? friend.shownName() : openChatName);
                }
            }
            return String.join(", ", names);
        }

        private int cardButtonWidth() {
            String label = cardButtonLabel();
            // The button is its label plus 16 pixels; with no label the width is 0, so drawCard
            // reserves no room for it.
            return label == null ? 0 : Ui.width(label, Ui.Font.SMALL) + 16;
        }

        /** The card's button label: "Annehmen" for invites, "Beitreten" otherwise; none for own cards. */
        private String cardButtonLabel() {
            if (mine || card == null) return null;
            return "invite".equals(card.kind()) ? "Annehmen" : "Beitreten";
        }

        /** The card inside the bubble: icon, title, detail and the button. */
        private void drawCard(GuiGraphicsExtractor g, int cx, int cy, int cw, int mouseX, int mouseY) {
            // The card is a fixed 34 pixels tall, with a 20 pixel icon tile inset by 6.
            Ui.rect(g, cx, cy, cw, 34, 7, mine ? 0x33000000 : 0x1AFFFFFF);
            Ui.outline(g, cx, cy, cw, 34, 7, mine ? 0x40FFFFFF : 0x16FFFFFF);
            Ui.rect(g, cx + 6, cy + 7, 20, 20, 6, mine ? 0x33FFFFFF : 0x2B3B82F6);
            Ui.icon(g, switch (card.kind()) {
                case "invite" -> "user-plus";
                case "world" -> "lan";
                default -> "server";
            }, cx + 11, cy + 12, 10, mine ? 0xFFFFFFFF : 0xFF93C5FD);
            String button = cardButtonLabel();
            int bw = cardButtonWidth();
            // Text gets the card width minus the 32 pixel icon column and margins, minus the
            // button and an 8 pixel gap when a button exists.
            int textW = cw - 40 - (button != null ? bw + 8 : 0);
            Ui.text(g, Ui.ellipsize(card.shownTitle(), textW, Ui.Font.LABEL), cx + 32, cy + 7, mine ? 0xFFFFFFFF : 0xFFEEF2F8, Ui.Font.LABEL);
            // The target is appended only for server cards that have a title, since otherwise the
            // title would presumably already show it; kindLabel is always shown.
            String detail = card.kindLabel() + ("server".equals(card.kind()) && card.title() != null ? " · " + card.target() : "");
            Ui.text(g, Ui.ellipsize(detail, textW, Ui.Font.SMALL), cx + 32, cy + 20, mine ? 0xC8FFFFFF : 0xFF9BA6B8, Ui.Font.SMALL);
            if (button != null) {
                int bx = cx + cw - 6 - bw;
                int by = cy + 9;
                boolean confirming = confirmAddress != null && System.currentTimeMillis() - confirmAddressAt < 4000
                    && (confirmAddress.equals("server:" + card.target()) || confirmAddress.equals("welt:" + card.target()));
                String label = confirming ? "Sicher?" : button;
                pill(g, label, bx, by, bw, true, Ui.inside(mouseX, mouseY, bx, by, bw, 16));
            }
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            // The box is recomputed from the same inputs as draw, so hit areas match what was
            // drawn for this width.
            int[] b = box(x, y, w);
            //hover action buttons first
            for (Object[] action : hoverActions(b)) {
                if (!Ui.inside(mouseX, mouseY, (int) action[1], (int) action[2], 15, 15)) continue;
                HeldixMenuScreen.this.click();
                switch ((String) action[0]) {
                    case "reply" -> startReply(message);
                    case "react" -> openReactionMenu(message, (int) mouseX, (int) mouseY);
                    // The default branch is delete, which is the only other id hoverActions
                    // produces.
                    default -> deleteMessage(message, key);
                }
                return true;
            }
            //a chip toggles the own reaction of its kind
            String own = message == null ? null : Messages.ownReaction(message);
            for (Object[] chip : reactionChips(b)) {
                // Same chip rectangle as draw: 2 pixels below the bubble and 13 tall.
                if (!Ui.inside(mouseX, mouseY, (int) chip[1], b[1] + b[3] + 2, (int) chip[2], 13)) continue;
                HeldixMenuScreen.this.click();
                // Clicking the chip of one's own reaction sends null to remove it; any other chip
                // switches to that reaction.
                react(message, chip[0].equals(own) ? null : (String) chip[0]);
                return true;
            }
            // Anything outside the bubble and its buttons or chips is left unhandled.
            if (!Ui.inside(mouseX, mouseY, b[0], b[1], b[2], b[3])) return false;
            //a failed bubble is sent again on click
            if (pending != null && pending.failed) {
                HeldixMenuScreen.this.click();
                // The failed entry is dropped and its text, reply id and card are sent again
                // through sendText.
                pendingMessages.remove(pending);
                sendText(pending.text, pending.reply, pending.card);
                return true;
            }
            if (card != null && cardButtonLabel() != null) {
                int bw = cardButtonWidth();
                // Repeats draw's layout to find the card top. For example, a bubble with a quote
                // and two lines gives top + 6 + 22 + 22 + 2 = top + 52, so the button hit box
                // starts at top + 61.
                int cardY = b[1] + 6 + (reply != null ? 22 : 0) + lines(w).size() * 11 + 2;
                if (Ui.inside(mouseX, mouseY, b[0] + b[2] - 12 - bw, cardY + 9, bw, 16)) {
                    HeldixMenuScreen.this.click();
                    useCard(card);
                    return true;
                }
            }
            if (link != null) {
                try {
                    // URI.create throws IllegalArgumentException on a malformed link, in which
                    // case the click is reported as unhandled.
                    URI uri = URI.create(link);
                    HeldixMenuScreen.this.click();
                    // ConfirmLinkScreen asks the player before the link is opened.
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
            // Without a message or without friends2, right click falls back to copying the text.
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
        if (chatInput != null) { setFocused(chatInput); chatInput.setFocused(true); }
    }

    /** Deletes an own message for both sides; the first click only arms the confirmation. */
    private void deleteMessage(Messages.Message message, long key) {
        if (message == null || !message.mine()) return;
        // Arms when a different bubble was armed or the 4000 ms window has passed. For example,
        // clicks at 0 and 3000 ms delete the message, while a second click at 4000 ms only
        // re-arms.
        if (confirmDeleteMessage != key || System.currentTimeMillis() - confirmDeleteMessageAt >= 4000) {
            confirmDeleteMessage = key;
            confirmDeleteMessageAt = System.currentTimeMillis();
            return;
        }
        // Disarms first so that a later click starts a fresh confirmation.
        confirmDeleteMessage = 0;
        // A pending reply to the deleted message is cancelled.
        if (replyTo != null && replyTo.id() == message.id()) replyTo = null;
        // Only failures are reported, on the client thread via minecraft.execute.
        Messages.delete(openChat, message.id()).whenComplete((ok, error) -> minecraft.execute(() -> {
            if (error != null) pageMessage(errorText(error), false);
        }));
    }

    private void react(Messages.Message message, String reaction) {
        if (message == null || openChat == null) return;
        // A null reaction asks Messages to remove the own reaction.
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
        // own is captured when the items are built, so toggling compares against the state at the
        // moment the menu was opened.
        String own = Messages.ownReaction(message);
        for (String id : Messages.REACTIONS) {
            // The checked state is re-read on every query, while the click toggles against own
            // captured earlier.
            items.add(new ContextMenu.Radio(Messages.reactionLabel(id), () -> id.equals(Messages.ownReaction(message)), () -> {
                react(message, id.equals(own) ? null : id);
                menu.close();
            }));
        }
        // The remove entry exists only when the player has already reacted.
        if (own != null) {
            items.add(new ContextMenu.Separator());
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
                // Pre-arms the confirmation with message.id() as its key, so the deleteMessage
                // call below deletes at once; the menu item itself serves as the confirmation.
                confirmDeleteMessage = message.id();
                confirmDeleteMessageAt = System.currentTimeMillis();
                deleteMessage(message, message.id());
            }));
        }
        menu.open(items, x, y, width, height);
    }

    private static final Pattern LINK = Pattern.compile("https?://\\S+");

    /** An own message still being sent; a failed one is sent again on click. */
    private static final class PendingMessage {
        private static long next = 1;
        /**
         * Each instance takes the next value of a static counter that starts at 1.
         */
        final long localId = next++;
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

        /** The quoted message for this send, or null if it answers none; text cut to 100 characters. */
        Messages.Reply replyPreview() {
            // A reply id of zero or below means the send answers no message.
            if (reply <= 0) return null;
            Messages.Message original = Messages.find(to, reply);
            // When the original is not found, the preview carries only its id, with null sender
            // and text.
            if (original == null) return new Messages.Reply(reply, null, null);
            String shown = Messages.clean(original.text());
            // Text is cleaned and cut, so a 150 character original shows its first 100 characters
            // followed by "…".
            return new Messages.Reply(reply, original.from(), shown.length() > 100 ? shown.substring(0, 100) + "…" : shown);
        }
    }

    /** Divider above new messages. */
    private final class NewDivider implements Row {
        @Override
        public int height(int w) {
            // A fixed height of 16, with the line drawn at its middle, 8.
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
            // The line runs from 4 pixels in up to 4 pixels before the pill, which is
            // right-aligned 4 pixels from the edge and measures the label width plus 14.
            Ui.hline(g, x + 4, x + w - lw - 8, y + 8, 0x993B82F6);
            Ui.rect(g, x + w - lw - 4, y + 2, lw, 12, 6, 0x2B3B82F6);
            Ui.textCentered(g, label, x + w - lw / 2 - 4, y + 4, 0xFF93C5FD, Ui.Font.SMALL);
        }
    }

}
