// Stand-in for Minecraft's ProfileResolver: only what PrideRix uses; plain bodies.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Finds profiles by UUID or name. The stand-in knows the profiles it has been told about. */
public class ProfileResolver {
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();

    public void remember(GameProfile profile) {
        byId.put(profile.id(), profile);
        byName.put(profile.name().toLowerCase(Locale.ROOT), profile);
    }

    public Optional<GameProfile> fetchById(UUID id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }
}
