// Stand-in for Mojang authlib's FriendsService: only what PrideRix uses; plain bodies.
package com.mojang.authlib.services;

/** The Mojang friends service of one account; the stand-in holds just the token. */
public class FriendsService {
    public static final FriendsService OFFLINE = new FriendsService("");

    private final String accessToken;

    public FriendsService(String accessToken) {
        this.accessToken = accessToken;
    }

    public String accessToken() {
        return accessToken;
    }
}
