// Stand-in for Minecraft's PlayerList: only what PrideRix uses; plain bodies.
package net.minecraft.server.players;

import java.net.SocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;

/** The players on a server: login check, joining, leaving, permission levels. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Null when the player may join, otherwise the reason why not. */
    public Component canPlayerLogin(SocketAddress address, NameAndId who) {
        // Refuses a second login with the same UUID. The game instead kicks the older session, and
        // it also checks bans and the whitelist, which are not checked here.
        if (getPlayer(who.id()) != null) {
            return Component.literal("You are already playing on this server");
        }
        // In the game, players allowed to bypass the player limit can still join a full server;
        // here nobody can.
        if (players.size() >= server.getMaxPlayers()) {
            return Component.literal("The server is full!");
        }
        return null;
    }

    /** Puts a player who passed the login into the world. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        player.connection = new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        player.level().addFreshEntity(player);
        sendPlayerPermissionLevel(player);
        changed();
    }

    /** Takes a player out (left or kicked). */
    public void remove(ServerPlayer player) {
        if (players.remove(player)) {
            player.level().removeEntity(player);
            changed();
        }
    }

    /** Works out the player's permission level and tells the player. */
    public void sendPlayerPermissionLevel(ServerPlayer player) {
        LevelBasedPermissionSet permissions = server.getProfilePermissions(player.nameAndId());
        player.setPermissions(permissions);
        if (player.connection != null) {
            player.connection.send("permission " + permissions.level());
        }
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return server.getMaxPlayers();
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                return player;
            }
        }
        return null;
    }

    /** Runs whenever a player joins or leaves. */
    public void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    protected void changed() {
        // Sends a text "players" line listing name/UUID pairs. The game sends player-info packets
        // instead.
        StringBuilder names = new StringBuilder("players");
        for (ServerPlayer player : players) {
            names.append(' ').append(player.getGameProfile().name()).append('/').append(player.getUUID());
        }
        for (ServerPlayer player : players) {
            if (player.connection != null) {
                player.connection.send(names.toString());
            }
        }
        for (Runnable listener : changeListeners) {
            listener.run();
        }
    }

    /** Kicks everybody, e.g. when the server stops. */
    public void removeAll(Component reason) {
        for (ServerPlayer player : List.copyOf(players)) {
            if (player.connection != null) {
                player.connection.disconnect(reason);
            } else {
                remove(player);
            }
        }
    }
}
