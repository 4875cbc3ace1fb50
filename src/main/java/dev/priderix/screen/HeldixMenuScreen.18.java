package dev.priderix.screen;
import dev.priderix.social.Messages;
import dev.priderix.social.Social;
import dev.priderix.ui.ContextMenu;
import dev.priderix.ui.Ui;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

public class HeldixMenuScreen extends ShellScreen {
    private long lastFrame = System.nanoTime();
    private float frameDt;
    private double scroll;
    private List<Row> rows = List.of();
    private final Map<String, SearchField> textFields = new HashMap<>();
    private final Map<String, int[]> settingCenters = new HashMap<>();
    private static final Object NO_HOVER = new Object();
    private Object capeHover = NO_HOVER;
    private Object capeHoverShown = NO_HOVER;
    private Object cosmeticHover = NO_HOVER;
    private Object cosmeticHoverShown = NO_HOVER;
    private SearchField pageInput;
    private String pageMessage;

    private UUID openChat;
    private String openChatName;
    private SearchField chatInput;
    private String chatText = "";
    // 0 = pinned to the newest message, growing = scrolled back.
    private double chatFromBottom;
    private boolean reporting;
    private boolean confirmingBlock;
    // Message count already seen, for the "neue Nachricht" hint.
    private int seenMessages;
    private String reportReason = "spam";
    private Messages.Message replyTo;
    private final ContextMenu menu = new ContextMenu(null, null);
    // The scrolling content area.
    private int bodyX;
    private int bodyW;
    private int bodyY;
    private int bodyH;
    // Briefly pulsing marker on a found element.
    private String highlight;
    private long highlightAt;
    private boolean highlightScroll;

    // Keyboard navigation.
    private List<float[]> frameTargets = List.of();
    private List<KeyTarget> frameKeyTargets = List.of();
    private final List<float[]> collecting = new ArrayList<>();
    private final List<KeyTarget> collectingKeys = new ArrayList<>();
    private float[] keyFocus;
    private boolean keyMode;
    private double lastMouseX = Double.NaN;
    private double lastMouseY = Double.NaN;
    private int pendingMoveX;
    private int pendingMoveY;

    private final InputRow inputRow = new InputRow();
    private ActionButton pageButton;

    /** One list row: measures itself and draws at a given position. */
    private interface Row {
        int height(int width);
        void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);
        default boolean click(double mouseX, double mouseY, int x, int y, int w) {
            return false;
        }
        /** Second action on the same spot. */
        default boolean secondaryClick(double mouseX, double mouseY, int x, int y, int w) {
            return false;
        }
        /** Gap below the row, to the next one. */
        default int gapAfter() {
            return 6;
        }
        /** The first element matching {@code match} as an x/y/w/h rect in row coordinates. */
        default int[] find(Predicate<Row> match, int width) {
            return match.test(this) ? new int[]{0, 0, width, height(width)} : null;
        }
    }

    /** Marks rows that are drawn as part of a group. */
    private interface Groupable {
        void grouped();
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

}
