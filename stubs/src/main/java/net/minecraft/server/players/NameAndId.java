// Stand-in for Minecraft's NameAndId: only what PrideRix uses; plain bodies.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

/** A player as the server lists it: UUID and name. */
public record NameAndId(UUID id, String name) {
    public NameAndId(GameProfile profile) {
        this(profile.id(), profile.name());
    }
}
