// Stand-in for Minecraft's PlayerInfo: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;

/** A player on the tab list: profile, ping, game mode, skin. */
public class PlayerInfo {
    private final GameProfile profile;
    private int latency;
    private GameType gameMode = GameType.SURVIVAL;
    private boolean listed = true;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isListed() {
        return listed;
    }

    /**
     * This stub asks the skin manager on every call and gives the default skin when no game
     * instance exists, unlike Minecraft's PlayerInfo, which caches its skin lookup per player.
     */
    public PlayerSkin getSkin() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null ? minecraft.getSkinManager().get(profile.id()) : DefaultPlayerSkin.get(profile.id());
    }

    @Override
    public String toString() {
        return "PlayerInfo[" + profile.name() + ", " + latency + " ms]";
    }
}
