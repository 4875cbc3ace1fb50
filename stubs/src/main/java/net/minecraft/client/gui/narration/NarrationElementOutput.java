// Stand-in for Minecraft's NarrationElementOutput: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.narration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** Collects what the screen reader would say about a widget, by element type. */
public class NarrationElementOutput {
    private final Map<NarratedElementType, List<String>> entries = new LinkedHashMap<>();

    public void add(NarratedElementType type, Component text) {
        add(type, text == null ? "" : text.getString());
    }

    public void add(NarratedElementType type, String text) {
        entries.computeIfAbsent(type, t -> new ArrayList<>()).add(text);
    }

    /** Everything, e.g. "TITLE: Play; USAGE: Press Enter". */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        entries.forEach((type, texts) -> {
            for (String text : texts) {
                if (!out.isEmpty()) out.append("; ");
                out.append(type).append(": ").append(text);
            }
        });
        return out.toString();
    }
}
