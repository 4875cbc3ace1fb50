// Stand-in for Minecraft's DebugScreenEntryList: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components.debug;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Minecraft.debugEntries: the player's choice of when each F3 entry is shown (default: never),
 * saved in &lt;game dir&gt;/debug-entries.json on every change and read at start.
 */
public class DebugScreenEntryList {
    private final Map<Identifier, DebugScreenEntryStatus> statuses = new LinkedHashMap<>();
    private final Path file;

    public DebugScreenEntryList(Path gameDirectory) {
        this.file = gameDirectory.resolve("debug-entries.json");
        try {
            if (Files.isRegularFile(file)) {
                JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                for (String id : saved.keySet()) {
                    statuses.put(Identifier.parse(id),
                            DebugScreenEntryStatus.valueOf(saved.get(id).getAsString().toUpperCase(Locale.ROOT)));
                }
            }
        } catch (IOException | RuntimeException e) {
            statuses.clear();
        }
    }

    public void setStatus(Identifier id, DebugScreenEntryStatus status) {
        statuses.put(id, status);
        JsonObject saved = new JsonObject();
        statuses.forEach((key, value) -> saved.addProperty(key.toString(), value.name().toLowerCase(Locale.ROOT)));
        try {
            Files.writeString(file, saved.toString());
        } catch (IOException e) {
            // not saved: the choice holds until the game ends
        }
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
