// Stand-in for Minecraft's WorldData: only what PrideRix uses; plain bodies.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.world.level.GameType;

/**
 * A world's settings as kept in its level.dat (here a plain properties file: LevelName,
 * GameType, allowCommands, hardcore).
 */
public class WorldData {
    private String levelName;
    private GameType gameType;
    private boolean allowCommands;
    private boolean hardcore;

    public WorldData(String levelName, GameType gameType, boolean allowCommands, boolean hardcore) {
        this.levelName = levelName;
        this.gameType = gameType;
        this.allowCommands = allowCommands;
        this.hardcore = hardcore;
    }

    /** Reads level.dat; a missing or broken file gives a survival world named after its folder. */
    public static WorldData load(Path worldDir) {
        String fallback = worldDir.getFileName() == null ? "World" : worldDir.getFileName().toString();
        Properties p = new Properties();
        Path file = worldDir.resolve("level.dat");
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
            } catch (IOException | IllegalArgumentException ignored) {
                // defaults below
            }
        }
        return new WorldData(p.getProperty("LevelName", fallback), GameType.byName(p.getProperty("GameType", "survival")),
            Boolean.parseBoolean(p.getProperty("allowCommands", "false")),
            Boolean.parseBoolean(p.getProperty("hardcore", "false")));
    }

    public void save(Path worldDir) throws IOException {
        Properties p = new Properties();
        p.setProperty("LevelName", levelName);
        p.setProperty("GameType", gameType.getSerializedName());
        p.setProperty("allowCommands", String.valueOf(allowCommands));
        p.setProperty("hardcore", String.valueOf(hardcore));
        Files.createDirectories(worldDir);
        try (OutputStream out = Files.newOutputStream(worldDir.resolve("level.dat"))) {
            p.store(out, "level.dat");
        }
    }

    public String getLevelName() {
        return levelName;
    }

    public GameType getGameType() {
        return gameType;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    public boolean isAllowCommands() {
        return allowCommands;
    }

    public void setAllowCommands(boolean allowCommands) {
        this.allowCommands = allowCommands;
    }

    public boolean isHardcore() {
        return hardcore;
    }
}
