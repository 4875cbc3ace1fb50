package dev.priderix.screen;
import dev.priderix.account.AccountSwitcher;
import dev.priderix.addon.AddonStore;
import dev.priderix.cosmetic.CosmeticCatalog;
import dev.priderix.module.Setting;
import dev.priderix.social.Messages;
import dev.priderix.social.Party;
import dev.priderix.social.Social;
import dev.priderix.social.Suggestions;
import dev.priderix.ui.ContextMenu;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public class HeldixMenuScreen extends ShellScreen {

    private final Screen parent;
    private dev.priderix.module.Module openModule;

    private double scroll;

    private SearchField search;
    private String searchText = "";

    /** The layout rows of the current page. */
    private List<Row> rows = List.of();
    /** All text fields of the submenu, keyed by setting label. */
    private final Map<String, SearchField> textFields = new HashMap<>();
    /** Centers of setting controls as last drawn, keyed by label. */
    private final Map<String, int[]> settingCenters = new HashMap<>();

    /**
     * Sentinel compared by identity only, so it can never equal a catalog item.
     */
    private static final Object NO_CAPE = new Object();
    /** Selected tab of the cosmetics page. */
    private CosmeticTab cosmeticTab = CosmeticTab.HEAD;

    private enum CosmeticTab {
        HEAD("Kopf", "star", "head"),
        BACK("Rücken", "cape", "back"),
        AURA("Aura", "sparkles", "aura"),
        COMPANION("Begleiter", "user", "companion"),
        OPTIONS("Optionen", "options", null);

        final String label;
        final String icon;
        final String slot;

        CosmeticTab(String label, String icon, String slot) {
            this.label = label; this.icon = icon; this.slot = slot;
        }
    }

    /** The item whose name is currently shown; NO_CAPE for the cape display. */
    private Object cosmeticHoverShown = NO_HOVER;
    /** Item whose change is still pending. */
    private String cosmeticPending;

    private SearchField pageInput;
    private String pageInputText = "";
    /** Status line of the last action on the current page. */
    private String pageMessage;

    /** Join requests wait for a second click: 4 seconds, then it counts as new. */
    private UUID confirmJoin;
    private long confirmJoinAt;

    /** Open chat; null shows the conversation list. */
    private UUID openChat;
    private String openChatName;
    private SearchField chatInput;
    private String chatText = "";
    private double chatFromBottom;
    /** Report panel shown above the chat. */
    private boolean reporting;
    /** Block confirmation shown above the chat. */
    private boolean confirmingBlock;
    /** Scrolls the chat to the top once, to show an opened panel. */
    private boolean chatToTop;
    /** Sent messages shown in the chat until the server confirms them; failed ones stay marked. */
    private final List<PendingMessage> pendingMessages = new ArrayList<>();

    /** A sent message, between the click on Send and the server's answer. */
    private static final class PendingMessage {
        private static long next = 1;
        /**
         * The counter is shared by all instances and starts at 1, so local ids rise in creation
         * order.
         */
        final long localId = next++;
        final UUID to;
        final String text;
        /** The id of the message this replies to, 0 for none. */
        final long reply;
        /** Rich card, null for a plain message. */
        final Messages.Card card;
        final long at = System.currentTimeMillis();

        /** Set when sending failed. */
        boolean failed;
        String error;

        PendingMessage(UUID to, String text, long reply, Messages.Card card) {
            this.to = to;
            this.text = text;
            this.reply = reply;
            this.card = card;
        }

        /** Quote preview of the replied message; only the id when it isn't loaded locally. */
        Messages.Reply replyPreview() {
            // An id of 0 or below means no reply, so there is no preview.
            if (reply <= 0) return null;
            Messages.Message quoted = Messages.find(to, reply);
            if (quoted == null) {
                // The quoted message isn't loaded locally, so only the id is known.
                return new Messages.Reply(reply, null, null);
            }
            String cut = Messages.clean(quoted.text());
            // Quotes longer than 100 characters keep the first 100 plus "…". A 150-character text
            // becomes 101 characters.
            if (cut.length() > 100) cut = cut.substring(0, 100) + "…";
            return new Messages.Reply(reply, quoted.from(), cut);
        }
    }
    /** Unread count at the moment the chat opened. */
    private int unreadAtOpen;
    private UUID chatOpenedFor;
    private int seenMessages;
    private Messages.Message replyTo;

    /** -- profile page ------------------------------------------------- */

    private UUID openProfile;
    private Social.Profile profile;
    /** Error text of the last profile load. */
    private String profileError;
    private String profileConfirm;
    /** Drafts while the profile is open; null until filled from the friend. */
    private String nicknameDraft;
    private String noteDraft;
    /** Time of the last draft edit, 0 when there is nothing to save. */
    private long draftChangedAt;

    private final ContextMenu menu = new ContextMenu(null, null);
    private int bodyX, bodyW, bodyY, bodyH;

    private ActionButton pageButton;

    private interface Row {
        int height(int width);

        void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);

        /** Returns true if the click was handled. */
        default boolean click(double mouseX, double mouseY, int x, int y, int w) {
            return false;
        }

        /** Right mouse button. */
        default boolean secondaryClick(double mouseX, double mouseY, int x, int y, int w) {
            return false;
        }

        /** Vertical space below the row. */
        default int gapAfter() {
            return 6;
        }

        /**
         * First spot in the row's own coordinates (0,0 at the row's top left
         * corner) that the test accepts.
         */
        default int[] find(Predicate<Row> match, int width) {
            // The match covers the whole row: its origin, full width and height.
            return match.test(this) ? new int[]{0, 0, width, height(width)} : null;
        }
    }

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
            Ui.text(g, head, x + 2, y + 8, 0xFF667186, Ui.Font.SMALL);
            if (hint != null) {
                // The hint starts 8 px after the uppercase title and is cut to the remaining
                // width.
                int hx = x + 2 + Ui.width(head, Ui.Font.SMALL) + 8;
                Ui.text(g, Ui.ellipsize(hint, x + w - hx, Ui.Font.SMALL),
                                                        hx, y + 8, 0xFF9BA6B8, Ui.Font.SMALL);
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

}
