package dev.priderix.screen;
import com.mojang.blaze3d.platform.InputConstants;

import dev.priderix.PrideRix;
import dev.priderix.config.HeldixConfig;
import dev.priderix.cosmetic.Capes;
import dev.priderix.module.Setting;
import dev.priderix.social.Messages;
import dev.priderix.social.Party;
import dev.priderix.social.Social;
import dev.priderix.ui.ContextMenu;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * The Heldix menu: a sidebar and a content area built on {@link Ui}.
 */
public class HeldixMenuScreen extends ShellScreen {
    /** The screen to return to on close, or null. */
    private final Screen parent;
    /** Whether the menu was opened straight into a module's submenu. */
    private final boolean directSubmenu;

    /** Tabs of the cape page. */
    private enum CapeTab {
        HELDIX("Heldix-Capes", "cape"),
        CUSTOM("Eigene Capes", "image"),
        OPTIONS("Optionen", "options");

        final String label;
        final String icon;

        CapeTab(String label, String icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    /** A keyboard target: its bounds, what confirming it does and what left/right does. */
    private record KeyTarget(float x, float y, float w, float h,
                             Runnable activate, IntConsumer adjust) {}

    /** One content row: knows its height and how to paint itself. */
    private interface Row {
        int height(int width);

        void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);

        default boolean click(double mx, double my, int x, int y, int w) {
            return false;
        }

        default boolean secondaryClick(double mx, double my, int x, int y, int w) {
            return false;
        }

        default int gapAfter() {
            // Spacing in pixels after a row. The draw, click and scroll loops all add it, so
            // changing it moves every later row consistently.
            return 6;
        }

        default int[] find(Predicate<Row> match, int rowWidth) {
            // The bounds are {x offset, y offset, width, height} relative to the row. Rows
            // containing several targets can return a sub-area instead.
            return match.test(this) ? new int[]{0, 0, rowWidth, height(rowWidth)} : null;
        }
    }

    /** Which module's settings are shown; null = module overview. */
    private dev.priderix.module.Module openModule;
    private double scroll;
    /** Visual state eased between frames, keyed by content — see {@link #animate}. */
    private final Map<Object, Float> anim = new HashMap<>();
    private float frameDt;
    private SearchField search;
    /** The selected tab of the cape page. */
    private CapeTab capeTab = CapeTab.HELDIX;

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
    /** The key mapping waiting for the next key, or null. */
    private KeyMapping keyCapture;
    /** The capture ended by the last click, if any. */
    private KeyMapping captureCancelled;
    /** Centers of the most recently drawn targets, keyed by label. */
    private final Map<String, int[]> settingCenters = new HashMap<>();
    /** Feedback after a cape import, with its time. */
    private String capeMessage;
    private boolean capeMessageOk;
    private long capeMessageAt;
    /** Page number input. */
    private SearchField pageInput;
    /** The conversation partner whose chat is open, or null. */
    private UUID openChat;
    /** The input field of the open chat. */
    private SearchField chatInput;
    /** Distance from the newest message in pixels. */
    private double chatFromBottom;
    /** How many messages of the open chat were already seen — decides whether the button says "new". */
    private int seenMessages;
    private double listScroll;
    /** Reply target of the open chat input, or null. */
    private Messages.Message replyTo;
    /** Open profile, keyed by player UUID. */
    private UUID openProfile;
    /** Context menu over the player lists: friend/party actions on right click. */
    private final ContextMenu menu = new ContextMenu(null, null);
    /** Content area from the last layout(), for context and click positions. */
    private int bodyX;
    private int bodyW;
    private int bodyY;
    private int bodyH;
    /** Keyboard focus position, or null. */
    private float[] keyFocus;
    private boolean keyMode;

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
        Ui.rect(g, contentX, contentY, lw, contentH, 10, 234881023);
        Ui.outline(g, contentX, contentY, lw, contentH, 10, 385875967);
        Ui.text(g, "UNTERHALTUNGEN", contentX + 10, contentY + 9, -10063482, Ui.Font.SMALL);
        List<UUID[]> order = chatListEntries();
        int rowH = 32;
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
                Ui.rect(g, contentX + 4, y, lw - 8, 30, 7, 725320438);
            } else if (hover) {
                Ui.rect(g, contentX + 4, y, lw - 8, 30, 7, 419430399);
            }
            // Offline friends' faces are drawn at 0.55 opacity.
            FriendWidget.face(g, peer, name, contentX + 10, y + 7, 16, friend != null && friend.online() ? 1.0F : 0.55F);
            if (friend != null && friend.online()) {
                Ui.circle(g, contentX + 26, y + 23, 3.5F, -15328216);
                Ui.circle(g, contentX + 26, y + 23, 2.5F, -13315175);
            }
            // The open chat never shows an unread badge.
            int unread = active ? 0 : Messages.unread(peer);
            int textW = lw - 44 - (unread > 0 ? 18 : 0);
            Ui.text(g, Ui.ellipsize(name, textW, Ui.Font.LABEL), contentX + 34, y + 6,
                    active ? -1117448 : -1117448, Ui.Font.LABEL);
            String preview = conversation != null
                    ? (conversation.last().mine() ? "Du: " : "") + Messages.clean(conversation.last().text())
                    : (friend != null ? friend.activity() : "");
            Ui.text(g, Ui.ellipsize(preview, textW, Ui.Font.SMALL), contentX + 34, y + 18,
                    unread > 0 ? -1117448 : -10063482, Ui.Font.SMALL);
            if (unread > 0) {
                // Counts above 99 display as 99. The badge is at least 12 px wide.
                String count = Integer.toString(Math.min(unread, 99));
                int badgeW = Math.max(12, Ui.width(count, Ui.Font.SMALL) + 7);
                Ui.rect(g, contentX + lw - 12 - badgeW, y + 10, badgeW, 11, 5.5F, -12877066);
                Ui.textCentered(g, count, contentX + lw - 12 - badgeW / 2, y + 12, -1, Ui.Font.SMALL);
            }
            y += rowH;
        }
        g.disableScissor();
        if (order.isEmpty()) {
            Ui.text(g, "Noch keine Freunde", contentX + 10, top + 6, -6576456, Ui.Font.SMALL);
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
        int idx = (int) ((my - top + listScroll) / 32);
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
