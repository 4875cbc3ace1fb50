// Stand-in for Minecraft's DebugScreenOverlay: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.resources.Identifier;

/**
 * The F3 screen: the lines of every enabled entry (see Minecraft.debugEntries), drawn by
 * {@link #extractLines}, where every fill is a line background (the mod patches those fills).
 */
public class DebugScreenOverlay {
    private final Minecraft minecraft;
    private boolean visible;

    public DebugScreenOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean showDebugScreen() {
        return visible;
    }

    public void toggleOverlay() {
        visible = !visible;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        List<String> left = new ArrayList<>();
        left.add("Minecraft " + (minecraft != null ? minecraft.getFps() + " fps" : ""));
        DebugScreenDisplayer displayer = new DebugScreenDisplayer();
        for (Map.Entry<Identifier, DebugScreenEntry> e : DebugScreenEntries.allEntries().entrySet()) {
            if (minecraft == null || minecraft.debugEntries == null
                    || minecraft.debugEntries.isCurrentlyEnabled(e.getKey(), visible)) {
                // The client and server chunks are always passed as null in this stub, whereas
                // Minecraft hands entries the chunks where the camera is.
                e.getValue().display(displayer, minecraft != null ? minecraft.level : null, null, null);
            }
        }
        List<String> right = displayer.lines();
        extractLines(graphics, left, true, 2);
        extractLines(graphics, right, false, 2);
    }

    /** Each non-empty line on a grey background, at the left or right edge, from y = top down. */
    private void extractLines(GuiGraphicsExtractor graphics, List<String> lines, boolean left, int top) {
        Font font = minecraft != null && minecraft.font != null ? minecraft.font : new Font();
        int lineHeight = font.lineHeight;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line == null || line.isEmpty()) continue;
            int width = font.width(line);
            int x = left ? 2 : graphics.guiWidth() - 2 - width;
            int y = top + lineHeight * i;
            graphics.fill(x - 1, y - 1, x + width + 1, y + lineHeight - 1, 0x90505050);
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line == null || line.isEmpty()) continue;
            int width = font.width(line);
            int x = left ? 2 : graphics.guiWidth() - 2 - width;
            graphics.text(font, line, x, top + lineHeight * i, 0xFFE0E0E0, false);
        }
    }
}
