// Stand-in for Minecraft's LevelSummary: only what PrideRix uses; plain bodies.
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public class LevelSummary implements Comparable<LevelSummary> {
    private final String levelId;
    private final String levelName;
    private final long lastPlayed;
    private final GameType gameMode;
    private final boolean hardcore;
    private final boolean hasCommands;
    private final String versionName;
    private final Path icon;
    private final boolean locked;

    public LevelSummary(String levelId, String levelName, long lastPlayed, GameType gameMode, boolean hardcore,
                        boolean hasCommands, String versionName, Path icon, boolean locked) {
        this.levelId = levelId;
        this.levelName = levelName;
        this.lastPlayed = lastPlayed;
        this.gameMode = gameMode;
        this.hardcore = hardcore;
        this.hasCommands = hasCommands;
        this.versionName = versionName;
        this.icon = icon;
        this.locked = locked;
    }

    public String getLevelId() { return levelId; }
    public String getLevelName() { return levelName == null || levelName.isBlank() ? levelId : levelName; }
    public Path getIcon() { return icon; }
    public long getLastPlayed() { return lastPlayed; }
    public GameType getGameMode() { return gameMode; }
    public boolean isHardcore() { return hardcore; }
    public boolean hasCommands() { return hasCommands; }
    public Component getWorldVersionName() { return Component.literal(versionName == null ? "" : versionName); }
    public boolean isLocked() { return locked; }
    /**
     * These four are always false here; the game works them out from the world's stored version
     * and data, so no world is ever flagged.
     */
    public boolean isDisabled() { return false; }
    public boolean isDowngrade() { return false; }
    public boolean requiresManualConversion() { return false; }
    public boolean shouldBackup() { return false; }
    public boolean primaryActionActive() { return !isDisabled(); }
    public boolean canEdit() { return !isDisabled(); }
    public boolean canDelete() { return true; }

    public Component getInfo() {
        if (locked) return Component.translatable("selectWorld.locked");
        return Component.literal(getGameMode().getName() + (hardcore ? " (hardcore)" : ""));
    }

    @Override public int compareTo(LevelSummary other) { return Long.compare(other.lastPlayed, lastPlayed); }
}
