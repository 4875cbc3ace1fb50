// Stand-in for Mojang authlib's GameProfile: only what PrideRix uses; plain bodies.
package com.mojang.authlib;

import java.util.UUID;

/** A player's identity: UUID and name. */
public record GameProfile(UUID id, String name) {
}
