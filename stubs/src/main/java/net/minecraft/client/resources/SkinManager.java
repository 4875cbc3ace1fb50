// Stand-in for Minecraft's SkinManager: only what PrideRix uses; plain bodies.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Finds the skin of a profile. Nothing is downloaded here: a profile gets the skin set for it with
 * {@link #setSkin}, otherwise its default skin.
 */
public class SkinManager {
    private final Map<UUID, PlayerSkin> skins = new ConcurrentHashMap<>();

    public void setSkin(UUID id, PlayerSkin skin) {
        if (skin == null) {
            skins.remove(id);
        } else {
            skins.put(id, skin);
        }
    }

    /** A supplier that always gives the profile's current skin. */
    public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) {
        UUID id = profile.id();
        return () -> get(id);
    }

    public PlayerSkin get(UUID id) {
        PlayerSkin skin = id == null ? null : skins.get(id);
        return skin != null ? skin : DefaultPlayerSkin.get(id);
    }
}
