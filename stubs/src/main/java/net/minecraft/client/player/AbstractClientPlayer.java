// Stand-in for Minecraft's AbstractClientPlayer: only what PrideRix uses; plain bodies.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

/** A player in the client's world (the local one or another). PrideRix patches getSkin. */
public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** The player's tab-list entry, or null. */
    protected PlayerInfo getPlayerInfo() {
        // Looks the entry up on every call, while Minecraft's caches it in a field once it is
        // found.
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft == null ? null : minecraft.getConnection();
        return connection == null ? null : connection.getPlayerInfo(getUUID());
    }

    public PlayerSkin getSkin() {
        PlayerInfo info = getPlayerInfo();
        return info == null ? DefaultPlayerSkin.get(getUUID()) : info.getSkin();
    }
}
