// Stand-in for Minecraft's ChatScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The chat input line. The mod patches mouseClicked, handleChatInput, keyPressed and extractRenderState
 * (all declared here) and reads the fields commandSuggestions and input.
 */
public class ChatScreen extends Screen {
    protected EditBox input;
    CommandSuggestions commandSuggestions;
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial == null ? "" : initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setBordered(false);
        input.setValue(initial);
        addRenderableWidget(input);
        commandSuggestions = new CommandSuggestions(input, font);
        setInitialFocus(input);
    }

    /** Puts text into the input at the cursor (override = replace everything). */
    public void insertText(String text, boolean override) {
        if (override) input.setValue(text);
        else input.insertText(text);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (commandSuggestions.mouseClicked(event)) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Enter sends the line and closes the chat. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 40 || event.key() == 88) {
            handleChatInput(input.getValue(), true);
            minecraft.gui.setScreen(null);
            return true;
        }
        // Other keys go straight to Screen here; Minecraft's ChatScreen first lets the command
        // suggestions and the up/down chat history take them.
        return super.keyPressed(event);
    }

    /** Sends a line: remembered in the chat history (addToRecentChat) and sent to the server. */
    public void handleChatInput(String message, boolean addToRecentChat) {
        String text = message.strip();
        if (text.isEmpty()) {
            return;
        }
        if (addToRecentChat) {
            minecraft.gui.hud.getChat().addRecentChat(text);
        }
        if (minecraft.player != null) {
            // Every line goes out through sendChat here, a line starting with a slash too;
            // Minecraft's handleChatInput sends such a line as a command instead.
            minecraft.player.connection.sendChat(text);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        commandSuggestions.extractRenderState(graphics, mouseX, mouseY);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
