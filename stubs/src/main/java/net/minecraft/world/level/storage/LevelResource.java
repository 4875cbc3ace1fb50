// Stand-in for Minecraft's LevelResource: only what PrideRix uses; plain bodies.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
    public static final LevelResource ICON_FILE = new LevelResource("icon.png");
    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String getId() { return id; }

    @Override public String toString() { return "/" + id; }
}
