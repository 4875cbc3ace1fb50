// Stand-in for Minecraft's CommandSuggestions: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;

/** The command completion popup of the chat input. Shows the suggestions it was given; a click picks one. */
public class CommandSuggestions {
    private final EditBox input;
    private final Font font;
    /**
     * Nothing in this stub ever fills this list, so the popup stays empty and clicks always miss;
     * Minecraft's fills it with command completions as the player types.
     */
    private final List<String> suggestions = new ArrayList<>();

    public CommandSuggestions(EditBox input, Font font) {
        this.input = input;
        this.font = font;
    }

    public List<String> suggestions() {
        return List.copyOf(suggestions);
    }

    /** Clicking a shown suggestion puts it into the input; true when the click hit the popup. */
    public boolean mouseClicked(MouseButtonEvent event) {
        if (suggestions.isEmpty()) {
            return false;
        }
        int top = input.getY() - 3 - suggestions.size() * 12;
        int row = (int) Math.floor((event.y() - top) / 12);
        int width = suggestions.stream().mapToInt(font::width).max().orElse(0) + 2;
        if (row < 0 || row >= suggestions.size() || event.x() < input.getX() || event.x() >= input.getX() + width) {
            return false;
        }
        input.setValue(suggestions.get(row));
        suggestions.clear();
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int top = input.getY() - 3 - suggestions.size() * 12;
        int width = suggestions.stream().mapToInt(font::width).max().orElse(0) + 2;
        for (int i = 0; i < suggestions.size(); i++) {
            int y = top + i * 12;
            graphics.fill(input.getX(), y, input.getX() + width, y + 12, 0xD0000000);
            graphics.text(font, suggestions.get(i), input.getX() + 1, y + 2, 0xFFAAAAAA, true);
        }
    }
}
