// Stand-in for Minecraft's ClientPacketListener: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

/**
 * The client's side of the connection to a server (or the singleplayer server): the tab list,
 * what the player sent, and the lines that arrive (see IntegratedServer for the protocol).
 */
public class ClientPacketListener {
    private final Minecraft minecraft;
    private final ServerData serverData;
    private final GameProfile localGameProfile;
    private final Connection connection;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final ClientAdvancements advancements = new ClientAdvancements(this);
    private int ticks;

    public ClientPacketListener(Minecraft minecraft, ServerData serverData, GameProfile localGameProfile,
                                Connection connection) {
        this.minecraft = minecraft;
        this.serverData = serverData;
        this.localGameProfile = localGameProfile;
        this.connection = connection;
        // The real listener fills the tab list only from the server's updates, the local player
        // included.
        addPlayer(localGameProfile);
    }

    public Connection getConnection() {
        return connection;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    public ClientAdvancements getAdvancements() {
        return advancements;
    }

    // ---- tab list ------------------------------------------------------------------------------

    public synchronized List<PlayerInfo> getOnlinePlayers() {
        return List.copyOf(playerInfoMap.values());
    }

    public synchronized List<PlayerInfo> getListedOnlinePlayers() {
        List<PlayerInfo> listed = new ArrayList<>();
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.isListed()) {
                listed.add(info);
            }
        }
        return listed;
    }

    public synchronized PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    public synchronized PlayerInfo getPlayerInfoIgnoreCase(String name) {
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.getProfile().name().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                return info;
            }
        }
        return null;
    }

    /** Puts a player on the tab list (or returns the entry it already has). */
    public synchronized PlayerInfo addPlayer(GameProfile profile) {
        PlayerInfo info = playerInfoMap.computeIfAbsent(profile.id(), id -> new PlayerInfo(profile));
        syncLevelPlayers();
        return info;
    }

    /** Makes the tab list exactly these players; entries of players who stay are kept. */
    public synchronized void setPlayers(List<GameProfile> profiles) {
        Map<UUID, PlayerInfo> next = new LinkedHashMap<>();
        for (GameProfile profile : profiles) {
            PlayerInfo known = playerInfoMap.get(profile.id());
            next.put(profile.id(), known != null ? known : new PlayerInfo(profile));
        }
        playerInfoMap.clear();
        playerInfoMap.putAll(next);
        syncLevelPlayers();
    }

    /** Keeps the other players of the tab list as players in the client's world. */
    private void syncLevelPlayers() {
        // Players join the world here because they are listed; in the real client, world players
        // come from separate spawn packets.
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.getConnection() != this) {
            return;
        }
        java.util.Set<UUID> wanted = new java.util.HashSet<>(playerInfoMap.keySet());
        wanted.remove(localGameProfile.id());
        for (AbstractClientPlayer player : level.players()) {
            if (!(player instanceof LocalPlayer) && !wanted.remove(player.getUUID())) {
                level.removeEntity(player);
            }
        }
        for (UUID id : wanted) {
            level.addFreshEntity(new RemotePlayer(level, playerInfoMap.get(id).getProfile()));
        }
    }

    // ---- sending -------------------------------------------------------------------------------

    /** Sends a chat message. */
    public void sendChat(String message) {
        // Writes a text line; the real sendChat builds a signed chat packet.
        connection.send("chat " + message);
    }

    /** Once a second a ping to the server; its pong sets the own tab-list entry's latency. */
    public void tick() {
        // The real client gets every player's latency from the server's tab-list updates rather
        // than pinging.
        if (!connection.isMemoryConnection() && ticks++ % 20 == 0) {
            connection.send("ping " + System.nanoTime());
        }
    }

    // ---- receiving -----------------------------------------------------------------------------

    /** Reads the server's lines on a thread of its own; each is handled on the game thread. */
    public void startReading() {
        // The real listener has no reader thread: the connection's network threads hand it decoded
        // packets.
        if (connection.isMemoryConnection()) {
            return;
        }
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = connection.readLine()) != null) {
                    String received = line;
                    if (line.startsWith("pong ")) {
                        // Measured when the line arrives, not when the game thread gets to it.
                        int latency = (int) ((System.nanoTime() - Long.parseLong(line.substring(5).trim())) / 1_000_000L);
                        minecraft.execute(() -> {
                            PlayerInfo own = getPlayerInfo(localGameProfile.id());
                            if (own != null) {
                                own.setLatency(latency);
                            }
                        });
                    } else {
                        minecraft.execute(() -> handle(received));
                    }
                }
            } catch (IOException | NumberFormatException e) {
                // connection closed
            }
            if (connection.isConnected()) {
                connection.close(Component.literal("Connection lost"));
                minecraft.execute(() -> {
                    if (minecraft.getConnection() == this) {
                        minecraft.disconnectFromWorld(Component.literal("Connection lost"));
                    }
                });
            }
        }, "Client connection");
        reader.setDaemon(true);
        reader.start();
    }

    /** One line from the server. */
    public void handle(String line) {
        // Parses text lines; the real listener has one handler method per packet type.
        if (line.startsWith("players")) {
            List<GameProfile> profiles = new ArrayList<>();
            for (String entry : line.substring("players".length()).trim().split("\\s+")) {
                int slash = entry.indexOf('/');
                if (slash > 0) {
                    try {
                        profiles.add(new GameProfile(UUID.fromString(entry.substring(slash + 1)), entry.substring(0, slash)));
                    } catch (IllegalArgumentException ignored) {
                        // skip a broken entry
                    }
                }
            }
            setPlayers(profiles);
        } else if (line.startsWith("gamemode ")) {
            GameType mode = GameType.byName(line.substring(9).trim());
            if (minecraft.gameMode != null && minecraft.getConnection() == this) {
                minecraft.gameMode.setLocalMode(mode);
            }
            PlayerInfo own = getPlayerInfo(localGameProfile.id());
            if (own != null) {
                own.setGameMode(mode);
            }
        } else if (line.startsWith("disconnect")) {
            Component reason = Component.literal(line.length() > 11 ? line.substring(11).replace("\\n", "\n") : "Disconnected");
            connection.close(reason);
            if (minecraft.getConnection() == this) {
                minecraft.disconnectFromWorld(reason);
            }
        }
    }

    @Override
    public String toString() {
        return "ClientPacketListener[" + (serverData == null ? "singleplayer" : serverData.ip) + "]";
    }
}
