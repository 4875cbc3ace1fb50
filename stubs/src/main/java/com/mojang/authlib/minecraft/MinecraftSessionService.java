// Stand-in for Mojang authlib's MinecraftSessionService: only what PrideRix uses; plain bodies.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.services.ProfileResult;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Looks up profiles by UUID. The stand-in knows only the profiles it was told about. */
public class MinecraftSessionService {
    private final Map<UUID, GameProfile> known = new ConcurrentHashMap<>();

    public void remember(GameProfile profile) {
        known.put(profile.id(), profile);
    }

    /** The profile, or null when the UUID is unknown. */
    public ProfileResult fetchProfile(UUID id, boolean requireSecure) {
        // requireSecure is ignored here; authlib's session service uses it to ask for signed
        // profile properties.
        GameProfile profile = known.get(id);
        return profile == null ? null : new ProfileResult(profile);
    }
}
