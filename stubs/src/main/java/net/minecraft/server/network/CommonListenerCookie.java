// Stand-in for Minecraft's CommonListenerCookie: only what PrideRix uses; plain bodies.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

/** What the login hands to the game connection: the profile and the measured latency. */
public record CommonListenerCookie(GameProfile gameProfile, int latency) {
    public static CommonListenerCookie createInitial(GameProfile profile) {
        return new CommonListenerCookie(profile, 0);
    }
}
