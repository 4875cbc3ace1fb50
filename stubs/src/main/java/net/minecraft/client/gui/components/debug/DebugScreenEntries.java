// Stand-in for Minecraft's DebugScreenEntries: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components.debug;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The registry of F3 entries. register is private (the mod calls it reflectively). */
public final class DebugScreenEntries {
    /**
     * This map starts empty in this stub, whereas Minecraft's registry holds the built-in F3
     * entries once the class is loaded.
     */
    private static final Map<Identifier, DebugScreenEntry> ENTRIES = new LinkedHashMap<>();

    private DebugScreenEntries() {
    }

    private static Identifier register(Identifier id, DebugScreenEntry entry) {
        ENTRIES.put(id, entry);
        return id;
    }

    public static DebugScreenEntry getEntry(Identifier id) {
        return ENTRIES.get(id);
    }

    public static Map<Identifier, DebugScreenEntry> allEntries() {
        return Collections.unmodifiableMap(ENTRIES);
    }
}
