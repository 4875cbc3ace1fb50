// Stand-in for Minecraft's Minecraft: only what PrideRix uses; plain bodies.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.services.FriendsService;
import com.mojang.authlib.services.ProfileResult;
import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.realmsclient.client.RealmsClient;
import com.mojang.realmsclient.gui.RealmsDataFetcher;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.gui.screens.social.RemoteFriendListUpdateHandler;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.chat.report.ReportEnvironment;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.telemetry.ClientTelemetryManager;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Services;
import net.minecraft.server.WorldData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.HitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game client, one per process ({@link #getInstance()}). The stand-in has no window or
 * rendering of its own: whoever runs it drives it with {@link #tick()}, input through
 * {@link #keyboardHandler} and {@link #mouseHandler} (or directly on key mappings), and world
 * changes through {@link #joinSingleplayer}, {@link #joinServer} and {@link #disconnectFromWorld}.
 *
 * <p>Threads: the thread that built the client is the game thread. {@link #execute} runs a task at
 * once there, and from other threads queues it for {@link #runTasks()} (which {@link #tick()}
 * calls first).
 *
 * <p>Hooks for whoever runs the game: {@link #worldJoinListeners} after a world was joined,
 * {@link #worldLeaveListeners} after it was left, {@link #stopListeners} when the game stops,
 * {@link #frameListeners} to draw each frame.
 */
public class Minecraft implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Gui gui;
    public final Font font;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final DebugScreenEntryList debugEntries;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;

    public final List<Consumer<Minecraft>> worldJoinListeners = new CopyOnWriteArrayList<>();
    public final List<Consumer<Minecraft>> worldLeaveListeners = new CopyOnWriteArrayList<>();
    public final List<Consumer<Minecraft>> stopListeners = new CopyOnWriteArrayList<>();
    public final List<Consumer<Minecraft>> frameListeners = new CopyOnWriteArrayList<>();

    // The account and its services. AccountPatches removes final from these so that an account
    // switch can replace them (SessionSwitcher writes them by reflection).
    private final User user;
    private final UserApiService userApiService;
    private final CompletableFuture<UserApiService.UserProperties> userPropertiesFuture;
    private final CompletableFuture<ProfileResult> profileFuture;
    private final ProfileKeyPairManager profileKeyPairManager;
    private final ClientTelemetryManager telemetryManager;
    private final PlayerSocialManager playerSocialManager;
    private final RemoteFriendListUpdateHandler remoteFriendListUpdateHandler;
    private final RealmsDataFetcher realmsDataFetcher;
    private ReportingContext reportingContext;

    private final Thread gameThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Window window;
    private final ResourceManager resourceManager;
    private final TextureManager textureManager;
    private final LanguageManager languageManager;
    private final SoundManager soundManager;
    private final SkinManager skinManager;
    private final Services services;
    private final LevelStorageSource levelSource;
    private final FramerateLimitTracker framerateLimitTracker;
    private final boolean offlineDeveloperMode;
    private LoadingOverlay overlay;
    private volatile boolean running = true;
    private ClientPacketListener connection;
    private ServerData currentServer;
    private IntegratedServer singleplayerServer;
    private InputType lastInputType = InputType.NONE;
    private AbstractWidget textInputFocus;
    private int fps = 60;
    private long tickCount;

    public Minecraft(Path gameDirectory) {
        this(gameDirectory, User.offline("Player"), List.of());
    }

    /**
     * Builds the client and makes it the instance. keyMappings are the extra key mappings (those
     * the mods registered); they go into the options after the vanilla ones.
     */
    public Minecraft(Path gameDirectory, User user, List<KeyMapping> keyMappings) {
        instance = this;
        this.gameThread = Thread.currentThread();
        RenderSystem.initRenderThread();
        try {
            Files.createDirectories(gameDirectory);
        } catch (IOException e) {
            throw new IllegalStateException("Can't create the game directory " + gameDirectory, e);
        }
        this.gameDirectory = gameDirectory.toFile();
        this.window = new Window();
        this.options = new Options(this, gameDirectory, keyMappings);
        this.window.setGuiScale(options.guiScale().get());
        this.window.setFullscreen(options.fullscreen().get());
        this.resourceManager = new ResourceManager(Minecraft.class.getClassLoader());
        this.textureManager = new TextureManager(resourceManager);
        LoadingOverlay.registerTextures(textureManager);
        this.overlay = new LoadingOverlay();
        this.languageManager = new LanguageManager("en_us");
        this.soundManager = new SoundManager();
        this.skinManager = new SkinManager();
        this.services = Services.create();
        this.levelSource = new LevelStorageSource(gameDirectory.resolve("saves"));
        this.framerateLimitTracker = new FramerateLimitTracker(options.framerateLimit().get());
        this.font = new Font();
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
        this.gameRenderer = new GameRenderer(this, new Camera());
        this.levelRenderer = new LevelRenderer(this, new EntityRenderDispatcher());
        this.debugEntries = new DebugScreenEntryList(gameDirectory);

        this.user = user;
        String token = user.getAccessToken();
        this.offlineDeveloperMode = token == null || token.isBlank();
        this.userApiService = offlineDeveloperMode ? UserApiService.OFFLINE : new UserApiService(token);
        // Completed at once with the offline properties even when a token is given, unlike
        // Minecraft, which fetches the account's properties from the user API service.
        this.userPropertiesFuture = CompletableFuture.completedFuture(UserApiService.OFFLINE_PROPERTIES);
        GameProfile profile = new GameProfile(user.getProfileId(), user.getName());
        services.remember(profile);
        this.profileFuture = CompletableFuture.completedFuture(new ProfileResult(profile));
        this.profileKeyPairManager = offlineDeveloperMode ? ProfileKeyPairManager.EMPTY_KEY_MANAGER
            : ProfileKeyPairManager.create(userApiService, user, gameDirectory);
        this.telemetryManager = new ClientTelemetryManager(this, userApiService, user);
        FriendsService friends = offlineDeveloperMode ? FriendsService.OFFLINE : new FriendsService(token);
        this.remoteFriendListUpdateHandler = new RemoteFriendListUpdateHandler(friends, this);
        this.playerSocialManager = new PlayerSocialManager(this, userApiService, friends, remoteFriendListUpdateHandler);
        this.realmsDataFetcher = new RealmsDataFetcher(RealmsClient.getOrCreate(this));
        this.reportingContext = ReportingContext.create(ReportEnvironment.local(), userApiService);

        this.gui = new Gui(this);
        updateTitle();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // ---- threads and the loop ------------------------------------------------------------------

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task now on the game thread; from another thread it waits for {@link #runTasks()}. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the tasks other threads queued, in order. Call on the game thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Task failed", e);
            }
        }
    }

    /**
     * One client tick (a twentieth of a second of game time): queued tasks, the resource reload
     * behind the loading overlay, the death screen for a dead player, the player's input and the
     * game's own keys, the world clock and the GUI. Whoever runs the game draws a {@link #frame()}
     * after it.
     */
    public void tick() {
        runTasks();
        tickCount++;
        if (overlay != null && !overlay.tick()) {
            overlay = null;
        }
        if (player != null && player.isDeadOrDying() && gui.screen() == null) {
            gui.setScreen(null);
        }
        if (player != null) {
            player.tick();
        }
        handleKeybinds();
        if (level != null) {
            level.tick();
        }
        gui.tick();
        if (connection != null) {
            connection.tick();
        }
        runTasks();
    }

    /** The game's own keys: perspective, chat, command, player list. */
    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) {
            options.setCameraType(options.getCameraType().cycle());
        }
        if (player != null && gui.screen() == null) {
            while (options.keyChat.consumeClick()) {
                gui.setScreen(new ChatScreen(""));
            }
            while (options.keyCommand.consumeClick()) {
                gui.setScreen(new ChatScreen("/"));
            }
        }
        gui.hud.getTabList().setVisible(level != null && options.keyPlayerList.isDown());
    }

    /**
     * One frame: the pick of what the crosshair points at, the camera follows the player, the
     * renderer updates, then the frame listeners draw.
     */
    public void frame() {
        if (player != null) {
            gameRenderer.pick(1.0F);
            gameRenderer.mainCamera().setup(player, 1.0F);
        }
        gameRenderer.update(DeltaTracker.ONE);
        for (Consumer<Minecraft> listener : frameListeners) {
            listener.accept(this);
        }
    }

    /** The loading overlay over everything while the resources load at start, or null. */
    public LoadingOverlay getOverlay() {
        return overlay;
    }

    public boolean isRunning() {
        return running;
    }

    /** Ends the game: leaves the world, saves the options, and tells the stop listeners. */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        for (Consumer<Minecraft> listener : stopListeners) {
            listener.accept(this);
        }
        if (level != null || singleplayerServer != null) {
            disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
        }
        options.save();
    }

    // ---- worlds --------------------------------------------------------------------------------

    /**
     * Starts the singleplayer world saves/&lt;levelId&gt; (made if missing) and joins it as its
     * owner.
     */
    public IntegratedServer joinSingleplayer(String levelId) {
        if (level != null || singleplayerServer != null) {
            disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
        }
        Path worldDir = levelSource.getBaseDir().resolve(levelId).normalize();
        if (!worldDir.startsWith(levelSource.getBaseDir().normalize())) {
            throw new IllegalArgumentException("Invalid world name " + levelId);
        }
        WorldData data = WorldData.load(worldDir);
        if (!Files.isRegularFile(worldDir.resolve("level.dat"))) {
            try {
                data.save(worldDir);
            } catch (IOException e) {
                throw new IllegalStateException("Can't create world " + levelId, e);
            }
        }
        GameProfile profile = getGameProfile();
        // The world-loading screen shows while the server starts and the player joins, a frame each step.
        LevelLoadingScreen loading = new LevelLoadingScreen();
        gui.setScreen(loading);
        frame();
        IntegratedServer server = new IntegratedServer(this, worldDir, data, services, profile);
        server.start();
        loading.setProgress(0.5F);
        frame();
        CompletableFuture.supplyAsync(() -> {
            ServerPlayer host = new ServerPlayer(server, server.overworld(), profile);
            server.getPlayerList().placeNewPlayer(Connection.memory(), host, CommonListenerCookie.createInitial(profile));
            return host;
        }, server).join();
        loading.setProgress(1.0F);
        frame();
        singleplayerServer = server;
        ClientPacketListener listener = new ClientPacketListener(this, null, profile, Connection.memory());
        server.getPlayerList().addChangeListener(() -> execute(() -> {
            if (connection == listener) {
                listener.setPlayers(serverProfiles(server));
            }
        }));
        startWorld(listener, data.getGameType());
        listener.setPlayers(serverProfiles(server));
        return server;
    }

    private static List<GameProfile> serverProfiles(IntegratedServer server) {
        List<GameProfile> profiles = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            profiles.add(player.getGameProfile());
        }
        return profiles;
    }

    /**
     * Joins a server. A server on this machine (localhost, *.localhost, 127.x, ::1) is reached over the
     * stand-in's line protocol and may refuse; any other address can't be reached from here, so
     * the join is only played out locally (an empty world, no server behind it). A server that does
     * not say it enforces secure chat raises the unsecure-server toast. Returns null on success,
     * otherwise why it failed.
     */
    public Component joinServer(ServerData data) {
        if (level != null || singleplayerServer != null) {
            disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
        }
        ServerAddress address = ServerAddress.parseString(data.ip);
        GameProfile profile = getGameProfile();
        Connection link;
        GameType mode = GameType.SURVIVAL;
        boolean secureChat = true;
        InetAddress local = localAddress(address.host());
        if (local != null) {
            try {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(local, address.port()), 2000);
                socket.setSoTimeout(10000);
                link = new Connection(socket);
                link.send("login " + profile.name() + " " + profile.id());
                String reply = link.readLine();
                if (reply == null || reply.startsWith("disconnect")) {
                    link.close(Component.literal("Refused"));
                    return Component.literal(reply == null ? "Connection lost" : reply.length() > 11
                        ? reply.substring(11).replace("\\n", "\n") : "Disconnected");
                }
                if (!reply.startsWith("joined")) {
                    link.close(Component.literal("Unexpected answer"));
                    return Component.literal("Unexpected answer from the server");
                }
                String[] joined = reply.substring(6).trim().split(" ");
                mode = GameType.byName(joined[0]);
                secureChat = joined.length > 1 && joined[1].equals("secure-chat");
                socket.setSoTimeout(0);
            } catch (SocketTimeoutException e) {
                return Component.literal("Timed out");
            } catch (IOException e) {
                return Component.literal("Connection refused");
            }
        } else {
            link = Connection.memory();
        }
        currentServer = data;
        ClientPacketListener listener = new ClientPacketListener(this, data, profile, link);
        startWorld(listener, mode);
        listener.startReading();
        if (!secureChat) {
            SystemToast.addOrUpdate(gui.toastManager(), SystemToast.SystemToastId.UNSECURE_SERVER_WARNING,
                Component.translatable("multiplayer.unsecureserver.toast.title"),
                Component.translatable("multiplayer.unsecureserver.toast"));
        }
        return null;
    }

    private static InetAddress localAddress(String host) {
        try {
            if (host.equalsIgnoreCase("localhost") || host.toLowerCase(java.util.Locale.ROOT).endsWith(".localhost")) {
                return InetAddress.getLoopbackAddress();
            }
            if (host.matches("[0-9.]+") || host.contains(":")) {
                InetAddress address = InetAddress.getByName(host);
                return address.isLoopbackAddress() ? address : null;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private void startWorld(ClientPacketListener listener, GameType mode) {
        this.connection = listener;
        this.level = new ClientLevel();
        this.gameMode = new MultiPlayerGameMode(mode);
        this.player = new LocalPlayer(this, level, listener, listener.getLocalGameProfile());
        level.addFreshEntity(player);
        updateTitle();
        gui.setScreen(null);
        for (Consumer<Minecraft> listenerHook : worldJoinListeners) {
            listenerHook.accept(this);
        }
    }

    /** Leaves the world (stopping the singleplayer server) and shows the title screen. */
    public void disconnectFromWorld(Component reason) {
        boolean wasInWorld = level != null;
        ClientPacketListener oldConnection = connection;
        IntegratedServer server = singleplayerServer;
        connection = null;
        singleplayerServer = null;
        if (oldConnection != null && !oldConnection.getConnection().isMemoryConnection()) {
            oldConnection.getConnection().send("quit");
            oldConnection.getConnection().close(reason);
        }
        if (server != null) {
            server.halt(true);
        }
        level = null;
        player = null;
        gameMode = null;
        hitResult = null;
        currentServer = null;
        updateTitle();
        if (wasInWorld) {
            for (Consumer<Minecraft> listener : worldLeaveListeners) {
                listener.accept(this);
            }
        }
        gui.setScreen(null);
    }

    /** Opens the pause menu while in a world. */
    public void pauseGame(boolean pauseOnly) {
        if (level != null && gui.screen() == null) {
            gui.setScreen(new PauseScreen(!pauseOnly));
        }
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** The server joined over the network, or null (singleplayer or no world). */
    public ServerData getCurrentServer() {
        return currentServer;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    /** Paused: a pause screen is open in singleplayer. */
    public boolean isPaused() {
        Screen screen = gui.screen();
        return singleplayerServer != null && screen != null && screen.isPauseScreen();
    }

    public boolean allowsMultiplayer() {
        // Always true in this stub; Minecraft's also weighs how the game was launched and the
        // account's properties.
        return true;
    }

    public boolean isDemo() {
        // Always false in this stub; Minecraft's answers from the demo flag the game was launched
        // with.
        return false;
    }

    // ---- window and title ----------------------------------------------------------------------

    public Window getWindow() {
        return window;
    }

    public boolean isWindowActive() {
        return window.isFocused();
    }

    /** The window title for the current state. */
    protected String createTitle() {
        // Minecraft's title also marks a modded client with an asterisk, uses translated names,
        // and tells apart a world opened to LAN and Realms; this stub does none of that.
        StringBuilder title = new StringBuilder("Minecraft ").append(SharedConstants.VERSION_NAME);
        if (singleplayerServer != null) {
            title.append(" - Singleplayer");
        } else if (currentServer != null) {
            title.append(currentServer.isLan() ? " - Multiplayer (LAN)" : " - Multiplayer (3rd-party Server)");
        }
        return title.toString();
    }

    public void updateTitle() {
        window.setTitle(createTitle());
    }

    /**
     * Always 60 in this stub, as nothing updates fps; Minecraft's counts the frames drawn in the
     * last second.
     */
    public int getFps() {
        return fps;
    }

    public FramerateLimitTracker getFramerateLimitTracker() {
        return framerateLimitTracker;
    }

    public InputType getLastInputType() {
        return lastInputType;
    }

    public void setLastInputType(InputType lastInputType) {
        this.lastInputType = lastInputType;
    }

    public boolean hasControlDown() {
        return keyboardHandler.isControlDown();
    }

    /** A text field gained or lost focus (would show the on-screen keyboard). */
    public void onTextInputFocusChange(AbstractWidget widget, boolean focused) {
        if (focused) {
            textInputFocus = widget;
        } else if (textInputFocus == widget) {
            textInputFocus = null;
        }
    }

    // ---- managers ------------------------------------------------------------------------------

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public Services services() {
        return services;
    }

    public Proxy getProxy() {
        // Always no proxy in this stub; Minecraft's returns the proxy from its launch
        // configuration.
        return Proxy.NO_PROXY;
    }

    // ---- account -------------------------------------------------------------------------------

    public User getUser() {
        return user;
    }

    /** The signed-in player's profile. */
    public GameProfile getGameProfile() {
        ProfileResult result = profileFuture.getNow(null);
        return result != null ? result.profile() : new GameProfile(user.getProfileId(), user.getName());
    }

    /** True when the game runs without an account token (no online services). */
    public boolean isOfflineDeveloperMode() {
        return offlineDeveloperMode;
    }

    public ClientTelemetryManager getTelemetryManager() {
        return telemetryManager;
    }

    public RealmsDataFetcher realmsDataFetcher() {
        return realmsDataFetcher;
    }

    public ReportingContext getReportingContext() {
        return reportingContext;
    }
}
