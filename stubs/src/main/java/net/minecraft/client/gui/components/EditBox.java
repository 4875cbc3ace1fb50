// Stand-in for Minecraft's EditBox: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A one-line text field with a cursor. Keys (HID-style codes): 42 Backspace, 76 Delete, 80/79 left/right,
 * 74 Home, 77 End; Ctrl+V pastes.
 */
public class EditBox extends AbstractWidget {
    private static final Identifier SPRITE = Identifier.withDefaultNamespace("widget/text_field");
    private static final Identifier SPRITE_HIGHLIGHTED = Identifier.withDefaultNamespace("widget/text_field_highlighted");

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text (cut to the maximum length) and puts the cursor at its end. */
    public void setValue(String text) {
        String cut = text == null ? "" : text.length() > maxLength ? text.substring(0, maxLength) : text;
        boolean changed = !cut.equals(value);
        value = cut;
        cursor = value.length();
        if (changed && responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    /** Inserts text at the cursor (as far as the maximum length allows). */
    public void insertText(String text) {
        String inserted = text;
        int free = maxLength - value.length();
        if (free <= 0) return;
        if (inserted.length() > free) inserted = inserted.substring(0, free);
        int at = cursor;
        value = value.substring(0, at) + inserted + value.substring(at);
        cursor = at + inserted.length();
        if (responder != null) responder.accept(value);
    }

    private void deleteChars(int count) {
        if (value.isEmpty()) return;
        int from = Math.clamp(Math.min(cursor, cursor + count), 0, value.length());
        int to = Math.clamp(Math.max(cursor, cursor + count), 0, value.length());
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        cursor = from;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // In this stub, typing needs only an active, focused box; Minecraft's edit box also
        // refuses input when it is set not editable.
        if (!isActive() || !isFocused() || !event.isAllowedChatCharacter()) return false;
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) return false;
        if (event.isPaste()) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null) insertText(String.valueOf(minecraft.keyboardHandler.getClipboard()));
            return true;
        }
        // These are the HID-style codes named at the top of the class, unlike Minecraft, which
        // matches GLFW key codes here (259 Backspace, 261 Delete, 263 and 262 left and right, 268
        // Home, 269 End). This stub also has no selection and no Ctrl+arrow word moves.
        switch (event.key()) {
            case 42 -> deleteChars(-1);
            case 76 -> deleteChars(1);
            case 80 -> cursor = Math.max(0, cursor - 1);
            case 79 -> cursor = Math.min(value.length(), cursor + 1);
            case 74 -> cursor = 0;
            case 77 -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int textX = bordered ? getX() + 4 : getX();
        cursor = Math.clamp(font.plainSubstrByWidth(value, (int) event.x() - textX).length(), 0, value.length());
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int textX = getX();
        int textY = getY();
        if (bordered) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, isFocused() ? SPRITE_HIGHLIGHTED : SPRITE, getX(), getY(),
                    getWidth(), getHeight());
            textX += 4;
            textY += (getHeight() - 8) / 2;
        }
        int inner = bordered ? getWidth() - 8 : getWidth();
        graphics.text(font, font.plainSubstrByWidth(value, inner), textX, textY, 0xFFE0E0E0, true);
        if (isFocused()) {
            int cursorX = textX + font.width(value.substring(0, Math.min(cursor, value.length())));
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 10, 0xFFD0D0D0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", value));
    }
}
