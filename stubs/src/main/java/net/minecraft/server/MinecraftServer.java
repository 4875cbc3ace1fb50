// Stand-in for Minecraft's MinecraftServer: only what PrideRix uses; plain bodies.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A game server for one world. Its tasks run one after another on its own "Server thread";
 * {@link #execute} runs at once when already there.
 */
public abstract class MinecraftServer implements Executor {
    protected static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");

    /** Who may join when the world is opened. */
    public enum MultiplayerScope {
        LOCAL,
        LAN
    }

    private final Path worldPath;
    private final WorldData worldData;
    private final Services services;
    private final List<ServerLevel> levels;
    private final ExecutorService executor;
    private volatile Thread serverThread;
    private volatile boolean running;
    private String motd = "A Minecraft Server";
    private ServerStatus.Favicon statusIcon;
    private ServerStatus status;
    private PlayerList playerList;

    protected MinecraftServer(Path worldPath, WorldData worldData, Services services) {
        this.worldPath = worldPath;
        this.worldData = worldData;
        this.services = services;
        this.levels = List.of(new ServerLevel(this, Level.OVERWORLD), new ServerLevel(this, Level.NETHER),
            new ServerLevel(this, Level.END));
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Server thread");
            thread.setDaemon(true);
            serverThread = thread;
            return thread;
        });
    }

    protected void setPlayerList(PlayerList playerList) {
        this.playerList = playerList;
    }

    /** Starts the server: the world is loaded and the server thread runs. */
    public void start() {
        running = true;
        executor.execute(() -> LOGGER.info("Starting server for {}", worldData.getLevelName()));
    }

    public boolean isRunning() {
        return running;
    }

    /** Saves and stops; waits for queued tasks when asked. */
    public void halt(boolean waitForShutdown) {
        if (!running) {
            return;
        }
        running = false;
        playerList.removeAll(Component.literal("Server closed"));
        // Saving runs here on the caller's thread, while Minecraft saves in its stop routine on
        // the server thread.
        saveEverything(true, true, true);
        executor.shutdown();
        if (waitForShutdown) {
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---- the server thread ---------------------------------------------------------------------

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else if (!executor.isShutdown()) {
            executor.execute(task);
        }
    }

    /** Queues the task on the server thread; the future completes after it ran. */
    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, executor);
    }

    // ---- world ---------------------------------------------------------------------------------

    public WorldData getWorldData() {
        return worldData;
    }

    public Services services() {
        return services;
    }

    public List<ServerLevel> getAllLevels() {
        return levels;
    }

    public ServerLevel overworld() {
        return levels.getFirst();
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    /** Where the world's preview image is (whether or not it exists). */
    public Optional<Path> getWorldScreenshotFile() {
        return Optional.of(getWorldPath(LevelResource.ICON_FILE));
    }

    /** Saves every level (those with noSave set are skipped) and the world settings. */
    public void saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        for (ServerLevel level : levels) {
            level.save(flush);
        }
        try {
            worldData.save(worldPath);
        } catch (IOException e) {
            LOGGER.warn("Failed to save {}", worldPath, e);
        }
    }

    public GameType getDefaultGameType() {
        return worldData.getGameType();
    }

    public void setDefaultGameType(GameType gameType) {
        worldData.setGameType(gameType);
    }

    public boolean isHardcore() {
        return worldData.isHardcore();
    }

    // ---- players -------------------------------------------------------------------------------

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public int getMaxPlayers() {
        // The limit is fixed at 20 here, while Minecraft asks its player list for it.
        return 20;
    }

    public boolean isSingleplayerOwner(NameAndId who) {
        return false;
    }

    /** The permission level the server grants a player. */
    public LevelBasedPermissionSet getProfilePermissions(NameAndId who) {
        // Every player gets full permissions here, while Minecraft looks the player up in its
        // operator list.
        return LevelBasedPermissionSet.ALL;
    }

    public boolean isPublished() {
        return false;
    }

    public int getPort() {
        return -1;
    }

    // ---- status --------------------------------------------------------------------------------

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
        invalidateStatus();
    }

    /** Forgets the cached status, so the next ping sees motd, icon and players afresh. */
    public void invalidateStatus() {
        status = null;
    }

    public ServerStatus getStatus() {
        // The status is built on the first call after invalidation here, while Minecraft rebuilds
        // it from its tick loop.
        ServerStatus current = status;
        if (current == null) {
            current = new ServerStatus(Component.literal(motd),
                Optional.of(new ServerStatus.Players(getMaxPlayers(), getPlayerCount())),
                Optional.of(new ServerStatus.Version(SharedConstants.VERSION_NAME, SharedConstants.getProtocolVersion())),
                Optional.ofNullable(statusIcon));
            status = current;
        }
        return current;
    }
}
