// Stand-in for Minecraft's SkinManager: only what PrideRix uses; plain bodies.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Finds the skin of a profile. Nothing is downloaded here: a profile gets its default skin.
 */
public class SkinManager {
    /** A supplier that always gives the profile's current skin. */
    public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) {
        UUID id = profile.id();
        return () -> get(id);
    }

    public PlayerSkin get(UUID id) {
        return DefaultPlayerSkin.get(id);
    }
}
