// Stand-in for Minecraft's PlayerInfo: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;

/** A player on the tab list: profile, ping, game mode, skin. */
public class PlayerInfo {
    private final GameProfile profile;
    private int latency;
    private GameType gameMode = GameType.SURVIVAL;
    private Component tabListDisplayName;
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

    public GameType getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    /** The name the tab list shows instead of the profile name, or null. */
    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    public void setTabListDisplayName(Component name) {
        this.tabListDisplayName = name;
    }

    public boolean isListed() {
        return listed;
    }

    public void setListed(boolean listed) {
        this.listed = listed;
    }

    public PlayerSkin getSkin() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null ? minecraft.getSkinManager().get(profile.id()) : DefaultPlayerSkin.get(profile.id());
    }

    @Override
    public String toString() {
        return "PlayerInfo[" + profile.name() + ", " + latency + " ms]";
    }
}
