// Stand-in for Minecraft's Services: only what PrideRix uses; plain bodies.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import net.minecraft.server.players.ProfileResolver;

/** The account services the game uses: profile lookup by session and by UUID/name. */
public record Services(MinecraftSessionService sessionService, ProfileResolver profileResolver) {
    /**
     * Unlike the game's Services.create, which builds its lookups from an authentication service
     * and a folder, this takes nothing.
     */
    public static Services create() {
        return new Services(new MinecraftSessionService(), new ProfileResolver());
    }

    /** Makes a profile known to both lookups. */
    public void remember(GameProfile profile) {
        sessionService.remember(profile);
        profileResolver.remember(profile);
    }
}
