// Stand-in for Minecraft's SharedConstants: only what PrideRix uses; plain bodies.
package net.minecraft;

/** Game-wide constants: the version this stand-in plays. */
public final class SharedConstants {
    public static final String VERSION_NAME = "1.21.11";
    public static final int PROTOCOL_VERSION = 774;
    private static final WorldVersion CURRENT = new WorldVersion(VERSION_NAME, VERSION_NAME, PROTOCOL_VERSION);

    private SharedConstants() {
    }

    /**
     * This stub always returns one fixed version. The game instead detects its current version
     * from the bundled version.json.
     */
    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }

    public static int getProtocolVersion() {
        return PROTOCOL_VERSION;
    }
}
