// Stand-in for Minecraft's IntegratedPlayerList: only what PrideRix uses; plain bodies.
package net.minecraft.client.server;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

/** The player list of the singleplayer server. PrideRix patches canPlayerLogin (return value). */
public class IntegratedPlayerList extends PlayerList {
    private final IntegratedServer server;

    public IntegratedPlayerList(IntegratedServer server) {
        super(server);
        this.server = server;
    }

    @Override
    public IntegratedServer getServer() {
        return server;
    }

    /** Null when the player may join; the host's name can't be taken by a guest. */
    @Override
    public Component canPlayerLogin(SocketAddress address, NameAndId who) {
        if (!server.isSingleplayerOwner(who) && server.isOwnerName(who.name())) {
            return Component.literal("That name is already taken");
        }
        return super.canPlayerLogin(address, who);
    }
}
