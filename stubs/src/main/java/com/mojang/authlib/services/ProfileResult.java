// Stand-in for Mojang authlib's ProfileResult: only what PrideRix uses; plain bodies.
package com.mojang.authlib.services;

import com.mojang.authlib.GameProfile;

/**
 * Authlib's ProfileResult also carries a set of profile actions; this one holds only the profile.
 */
public record ProfileResult(GameProfile profile) {
}
