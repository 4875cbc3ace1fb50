// Stand-in for Minecraft's WorldOpenFlows: only what PrideRix uses; plain bodies.
package net.minecraft.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Opens a singleplayer world by its folder name. */
public class WorldOpenFlows {
    private static final Logger LOGGER = LoggerFactory.getLogger("WorldOpenFlows");

    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Loads the world and joins it; onCancel runs when it can't be opened. */
    public void openWorld(String levelId, Runnable onCancel) {
        try {
            minecraft.joinSingleplayer(levelId);
        } catch (RuntimeException e) {
            LOGGER.warn("Failed to open world {}", levelId, e);
            onCancel.run();
        }
    }
}
