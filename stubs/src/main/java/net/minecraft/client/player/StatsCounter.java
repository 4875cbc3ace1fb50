// Stand-in for Minecraft's stats counter of the local player: only what PrideRix uses; plain bodies.
package net.minecraft.client.player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The local player's statistics, by name. */
public class StatsCounter {
    private final Map<String, Integer> values = new ConcurrentHashMap<>();

    public Map<String, Integer> values() {
        return Map.copyOf(values);
    }
}
