// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what PrideRix uses; plain bodies.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The server's side of one player's connection. */
public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final Connection connection;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
    }

    /** Sends one protocol line to the player. */
    public void send(String line) {
        connection.send(line);
    }

    /** Kicks the player with a reason. */
    public void disconnect(Component reason) {
        connection.disconnect(reason);
        // Takes the player off the list at once. In the game the removal follows later, when the
        // connection reports that it has closed.
        server.getPlayerList().remove(player);
    }
}
