// Stand-in for Minecraft's ChatComponent: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.TextAlignment;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.FormattedCharSequence;

/**
 * The chat window of the HUD. Keeps every message (allMessages, newest first) and its wrapped lines
 * (trimmedMessages, newest first); the mod reads both fields and calls refreshTrimmedMessages
 * reflectively, and patches the head of addMessage(Component, MessageSignature, GuiMessageSource,
 * GuiMessageTag). Lines are laid out upwards from 40 px above the bottom of the screen.
 */
public class ChatComponent {
    private static final int MAX_MESSAGES = 100;
    private static final int WIDTH = 320;
    /** A line shown while the chat is closed fades after this many ticks. */
    private static final int VISIBLE_TICKS = 200;

    private final Minecraft minecraft;
    private final List<String> recentChat = new ArrayList<>();
    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();

    /** How captured text is laid out: FOREGROUND as in the open chat (every line), BACKGROUND as on the HUD. */
    public enum DisplayMode {
        BACKGROUND,
        FOREGROUND
    }

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component message) {
        addMessage(message, null, GuiMessageSource.SYSTEM_SERVER, GuiMessageTag.system());
    }

    /** A message the client makes itself (not from the server). */
    public void addClientSystemMessage(Component message) {
        addMessage(message, null, GuiMessageSource.SYSTEM_CLIENT, GuiMessageTag.system());
    }

    /**
     * The signature argument is ignored in this stub and never stored with the message; Minecraft
     * keeps it with the message so that a signed message can later be found and deleted. Minecraft
     * also logs each added message, which this stub does not do.
     */
    public void addMessage(Component message, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        GuiMessage entry = new GuiMessage(guiTicks(), message, source, tag);
        allMessages.addFirst(entry);
        while (allMessages.size() > MAX_MESSAGES) allMessages.removeLast();
        addToDisplay(entry);
    }

    /** Remembers a line the player sent (for the up-arrow history). */
    public void addRecentChat(String message) {
        if (recentChat.isEmpty() || !recentChat.getLast().equals(message)) {
            recentChat.add(message);
        }
        if (recentChat.size() > MAX_MESSAGES) recentChat.removeFirst();
    }

    private void addToDisplay(GuiMessage message) {
        List<FormattedCharSequence> lines = font().split(message.content(), WIDTH - 4);
        for (int i = 0; i < lines.size(); i++) {
            trimmedMessages.addFirst(new GuiMessage.Line(message, lines.get(i), i == lines.size() - 1));
        }
        while (trimmedMessages.size() > MAX_MESSAGES) trimmedMessages.removeLast();
    }

    /** Wraps all messages again (after messages were removed or the width changed). */
    private void refreshTrimmedMessages() {
        trimmedMessages.clear();
        for (GuiMessage message : allMessages.reversed()) addToDisplay(message);
    }

    /** Draws the visible lines: all of them (up to 20) while the chat is open, else the recent ones (up to 10). */
    public void extractRenderState(GuiGraphicsExtractor graphics, int guiTicks, boolean chatOpen) {
        Font font = font();
        int bottom = graphics.guiHeight() - 40;
        int shown = 0;
        for (GuiMessage.Line line : trimmedMessages) {
            if (shown >= (chatOpen ? 20 : 10)) break;
            int age = guiTicks - line.addedTime();
            // This stub shows a line at full strength until it is 200 ticks old and then drops it
            // at once, whereas Minecraft fades a line out near the end of its time and applies the
            // chat opacity settings.
            if (!chatOpen && age >= VISIBLE_TICKS) continue;
            int y = bottom - (shown + 1) * font.lineHeight;
            graphics.fill(0, y, WIDTH + 4, y + font.lineHeight, 0x80000000);
            graphics.text(font, line.content(), 2, y + 1, 0xFFFFFFFF, true);
            shown++;
        }
    }

    /** Hands each shown line (position as drawn) to the collector, for hit tests. */
    public void captureClickableText(ActiveTextCollector collector, int screenHeight, int guiTicks, DisplayMode mode) {
        Font font = font();
        int bottom = screenHeight - 40;
        int shown = 0;
        for (GuiMessage.Line line : trimmedMessages) {
            if (shown >= (mode == DisplayMode.FOREGROUND ? 20 : 10)) break;
            if (mode == DisplayMode.BACKGROUND && guiTicks - line.addedTime() >= VISIBLE_TICKS) continue;
            int y = bottom - (shown + 1) * font.lineHeight;
            collector.accept(TextAlignment.LEFT, 2, y + 1, collector.defaultParameters(), line.content());
            shown++;
        }
    }

    private int guiTicks() {
        return minecraft != null && minecraft.gui != null ? minecraft.gui.hud.getGuiTicks() : 0;
    }

    private Font font() {
        // Without a client or a font, this stub falls back to a new Font, whereas Minecraft's chat
        // always measures and draws with the client's font.
        return minecraft != null && minecraft.font != null ? minecraft.font : new Font();
    }
}
