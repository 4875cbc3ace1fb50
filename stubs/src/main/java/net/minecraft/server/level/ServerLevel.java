// Stand-in for Minecraft's ServerLevel: only what PrideRix uses; plain bodies.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** One dimension on the server. Saving is skipped while noSave is set. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    public boolean noSave;
    private int saves;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    /** Saves the level unless noSave is set (there are no chunks here: it only counts). */
    public void save(boolean flush) {
        if (!noSave) {
            saves++;
        }
    }

    /** How often the level was actually saved. */
    public int saves() {
        return saves;
    }
}
