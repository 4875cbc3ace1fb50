// Stand-in for Mojang authlib's UserApiService: only what PrideRix uses; plain bodies.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;

/** The per-account services. The stand-in has no service to ask, so every instance is offline. */
public class UserApiService {
    public static final UserProperties OFFLINE_PROPERTIES = new UserProperties(false, false, false);
    public static final UserApiService OFFLINE = new UserApiService("offline");

    private final String accessToken;

    public UserApiService(String accessToken) {
        this.accessToken = accessToken;
    }

    public String accessToken() {
        return accessToken;
    }

    public UserProperties fetchProperties() throws AuthenticationException {
        // Instances built with a real token also get the offline properties, while authlib asks
        // the account services for them.
        return OFFLINE_PROPERTIES;
    }

    /** What the account may do online. */
    public record UserProperties(boolean onlineChat, boolean multiplayer, boolean realms) {
    }
}
