// Stand-in for Minecraft's ServerPlayer: only what PrideRix uses; plain bodies.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.GameType;

/** A player on the server. */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private GameType gameMode;
    private LevelBasedPermissionSet permissions = LevelBasedPermissionSet.ALL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = server.getDefaultGameType();
    }

    public NameAndId nameAndId() {
        return new NameAndId(getGameProfile());
    }

    public GameType gameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
        if (connection != null) {
            // Sends a plain text line. The game's setGameMode sends a game-event packet instead
            // and returns whether the mode changed.
            connection.send("gamemode " + gameMode.getSerializedName());
        }
    }

    public LevelBasedPermissionSet permissions() {
        return permissions;
    }

    public void setPermissions(LevelBasedPermissionSet permissions) {
        this.permissions = permissions;
    }
}
