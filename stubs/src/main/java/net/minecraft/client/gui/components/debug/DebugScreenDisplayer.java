// Stand-in for Minecraft's DebugScreenDisplayer: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components.debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Collects the lines F3 entries add: single lines and named groups (a group is shown as a block). */
public class DebugScreenDisplayer {
    private final List<String> lines = new ArrayList<>();
    private final Map<Identifier, List<String>> groups = new LinkedHashMap<>();

    public void addToGroup(Identifier group, Collection<String> lines) {
        groups.computeIfAbsent(group, g -> new ArrayList<>()).addAll(lines);
    }

    /** All lines: the single lines, then each group separated by an empty line. */
    public List<String> lines() {
        List<String> out = new ArrayList<>(lines);
        for (List<String> group : groups.values()) {
            if (!out.isEmpty()) out.add("");
            out.addAll(group);
        }
        return out;
    }
}
