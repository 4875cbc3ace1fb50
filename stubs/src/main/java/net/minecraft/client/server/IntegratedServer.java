// Stand-in for Minecraft's IntegratedServer: only what PrideRix uses; plain bodies.
package net.minecraft.client.server;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.Services;
import net.minecraft.server.WorldData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.GameType;

/**
 * The server of a singleplayer world, in the game's process. Opened to LAN it listens on
 * 127.0.0.1 and speaks the stand-in's line protocol:
 * <ul>
 * <li>{@code status} → {@code status {json}} with description, players {max, online}, version
 * {name, protocol} and favicon (base64 PNG or absent);</li>
 * <li>{@code login <name> [<uuid>]} → {@code joined <gamemode> [secure-chat]} (this server does not
 * enforce secure chat, so it never says so) and then {@code permission <level>} and
 * {@code players <name>/<uuid> ...} lines as things change, or {@code disconnect <reason>};</li>
 * <li>{@code ping <n>} → {@code pong <n>};</li>
 * <li>{@code quit} or closing the socket leaves. A kick is sent as {@code disconnect <reason>}.</li>
 * </ul>
 * PrideRix patches getProfilePermissions and getMaxPlayers (return values).
 */
public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;
    private final GameProfile owner;
    private final Set<Connection> remoteConnections = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket lanSocket;
    private volatile int publishedPort = -1;

    public IntegratedServer(Minecraft minecraft, Path worldPath, WorldData worldData, Services services,
                            GameProfile owner) {
        super(worldPath, worldData, services);
        this.minecraft = minecraft;
        this.owner = owner;
        setPlayerList(new IntegratedPlayerList(this));
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    @Override
    public int getMaxPlayers() {
        return 8;
    }

    /** The host gets owner rights when cheats are on; everybody else none. */
    @Override
    public LevelBasedPermissionSet getProfilePermissions(NameAndId who) {
        if (isSingleplayerOwner(who)) {
            return getWorldData().isAllowCommands() ? LevelBasedPermissionSet.OWNER : LevelBasedPermissionSet.ALL;
        }
        return LevelBasedPermissionSet.ALL;
    }

    @Override
    public boolean isSingleplayerOwner(NameAndId who) {
        if (who == null) {
            return false;
        }
        if (who.id() != null && owner.id() != null) {
            return who.id().equals(owner.id());
        }
        return isOwnerName(who.name());
    }

    boolean isOwnerName(String name) {
        return name != null && name.equalsIgnoreCase(owner.name());
    }

    public void setWorldGameType(GameType gameType) {
        setDefaultGameType(gameType);
    }

    public void setWorldAllowCommands(boolean allowCommands) {
        getWorldData().setAllowCommands(allowCommands);
    }

    // ---- LAN -----------------------------------------------------------------------------------

    @Override
    public boolean isPublished() {
        return lanSocket != null;
    }

    @Override
    public int getPort() {
        return publishedPort;
    }

    /** Opens the world for others on 127.0.0.1:port; false when that port can't be used. */
    public boolean publishServer(MultiplayerScope scope, boolean allowCommands, int port) {
        // scope and allowCommands are never read here, and only the port is used; Minecraft
        // applies the given command setting when it opens a world to LAN.
        if (lanSocket != null) {
            return false;
        }
        try {
            ServerSocket socket = new ServerSocket();
            // Only the loopback address is bound, so other machines can't connect; Minecraft's LAN
            // server listens on every interface.
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            lanSocket = socket;
            publishedPort = socket.getLocalPort();
            Thread accept = new Thread(() -> acceptLoop(socket), "Server LAN listener");
            accept.setDaemon(true);
            accept.start();
            LOGGER.info("Started serving on 127.0.0.1:{}", publishedPort);
            invalidateStatus();
            return true;
        } catch (IOException e) {
            LOGGER.warn("Could not open the world on port {}", port, e);
            return false;
        }
    }

    /** Stops listening for new players; those already in stay. */
    public void unpublishServer() {
        ServerSocket socket = lanSocket;
        lanSocket = null;
        publishedPort = -1;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed anyway
            }
        }
    }

    @Override
    public void halt(boolean waitForShutdown) {
        unpublishServer();
        super.halt(waitForShutdown);
        for (Connection connection : remoteConnections) {
            connection.disconnect(Component.literal("Server closed"));
        }
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread reader = new Thread(() -> serve(client), "Server connection " + client.getPort());
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Connection connection;
        try {
            socket.setTcpNoDelay(true);
            connection = new Connection(socket);
        } catch (IOException e) {
            return;
        }
        remoteConnections.add(connection);
        ServerPlayer player = null;
        try {
            String line;
            while ((line = connection.readLine()) != null && connection.isConnected()) {
                if (line.equals("status")) {
                    connection.send("status " + statusJson());
                } else if (line.startsWith("login ") && player == null) {
                    String[] parts = line.substring(6).trim().split("\\s+");
                    String name = parts[0];
                    // The UUID a client sends is taken as given, with no account check, whereas
                    // Minecraft verifies the player's session when authentication is on.
                    UUID id = parts.length > 1 ? parseUuid(parts[1], name) : offlineUuid(name);
                    CompletableFuture<ServerPlayer> login = new CompletableFuture<>();
                    Connection c = connection;
                    execute(() -> login.complete(login(c, new GameProfile(id, name))));
                    player = login.orTimeout(10, TimeUnit.SECONDS).join();
                    if (player == null) {
                        break;
                    }
                } else if (line.startsWith("ping ")) {
                    connection.send("pong " + line.substring(5));
                } else if (line.equals("quit")) {
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            // the player went away
        } finally {
            remoteConnections.remove(connection);
            connection.close(Component.literal("Disconnected"));
            ServerPlayer left = player;
            if (left != null) {
                execute(() -> getPlayerList().remove(left));
            }
        }
    }

    /** On the server thread: the login check, then the player joins. Null when refused. */
    private ServerPlayer login(Connection connection, GameProfile profile) {
        NameAndId who = new NameAndId(profile);
        Component refusal = getPlayerList().canPlayerLogin(connection.getRemoteAddress(), who);
        if (refusal != null) {
            connection.disconnect(refusal);
            return null;
        }
        services().remember(profile);
        ServerPlayer player = new ServerPlayer(this, overworld(), profile);
        connection.send("joined " + player.gameMode().getSerializedName());
        getPlayerList().placeNewPlayer(connection, player, CommonListenerCookie.createInitial(profile));
        return player;
    }

    private String statusJson() {
        ServerStatus status = getStatus();
        JsonObject json = new JsonObject();
        json.addProperty("description", status.description().getString());
        status.players().ifPresent(p -> {
            JsonObject players = new JsonObject();
            players.addProperty("max", p.max());
            players.addProperty("online", p.online());
            json.add("players", players);
        });
        status.version().ifPresent(v -> {
            JsonObject version = new JsonObject();
            version.addProperty("name", v.name());
            version.addProperty("protocol", v.protocol());
            json.add("version", version);
        });
        status.favicon().ifPresent(f -> json.addProperty("favicon", Base64.getEncoder().encodeToString(f.iconBytes())));
        return json.toString();
    }

    private static UUID parseUuid(String text, String name) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return offlineUuid(name);
        }
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return "IntegratedServer[" + getWorldData().getLevelName().toLowerCase(Locale.ROOT) + "]";
    }
}
