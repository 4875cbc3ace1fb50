// Stand-in for Mojang authlib's MinecraftServicesDiscoveryService: only what PrideRix uses; plain bodies.
package com.mojang.authlib.services;

import com.mojang.authlib.minecraft.UserApiService;

import java.net.Proxy;

/** Finds the account services. The stand-in reaches no service, so it hands out offline ones. */
public class MinecraftServicesDiscoveryService {
    private final Proxy proxy;
    private final boolean online;

    private MinecraftServicesDiscoveryService(Proxy proxy, boolean online) {
        this.proxy = proxy;
        this.online = online;
    }

    public static MinecraftServicesDiscoveryService create(Proxy proxy, boolean online) {
        return new MinecraftServicesDiscoveryService(proxy, online);
    }

    public boolean online() {
        return online;
    }

    public UserApiService createUserApiService(String accessToken) {
        return online ? new UserApiService(accessToken) : UserApiService.OFFLINE;
    }

    public FriendsService createFriendsService(String accessToken) {
        return new FriendsService(accessToken);
    }
}
