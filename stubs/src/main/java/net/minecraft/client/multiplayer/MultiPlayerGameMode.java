// Stand-in for Minecraft's MultiPlayerGameMode: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

/** The local player's game mode, as the server set it. */
public class MultiPlayerGameMode {
    private GameType localPlayerMode;

    public MultiPlayerGameMode(GameType localPlayerMode) {
        this.localPlayerMode = localPlayerMode;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    /**
     * Only stores the mode. Minecraft's also updates the local player's abilities.
     */
    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }
}
