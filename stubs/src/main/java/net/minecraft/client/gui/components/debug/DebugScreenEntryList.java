// Stand-in for Minecraft's DebugScreenEntryList: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components.debug;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Minecraft.debugEntries: the player's choice of when each F3 entry is shown (default: never). */
public class DebugScreenEntryList {
    private final Map<Identifier, DebugScreenEntryStatus> statuses = new LinkedHashMap<>();

    public DebugScreenEntryList() {
    }

    public void setStatus(Identifier id, DebugScreenEntryStatus status) {
        statuses.put(id, status);
    }

    public DebugScreenEntryStatus getStatus(Identifier id) {
        return statuses.getOrDefault(id, DebugScreenEntryStatus.NEVER);
    }

    /** Shown right now: always-on entries, and in-overlay entries while the F3 screen is open. */
    public boolean isCurrentlyEnabled(Identifier id, boolean overlayOpen) {
        DebugScreenEntryStatus status = getStatus(id);
        return status == DebugScreenEntryStatus.ALWAYS_ON || overlayOpen && status == DebugScreenEntryStatus.IN_OVERLAY;
    }
}
