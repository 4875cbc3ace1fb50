// Stand-in for Minecraft's RealmsClient: only what PrideRix uses; plain bodies.
package com.mojang.realmsclient.client;

import net.minecraft.client.Minecraft;

/** The Realms web client of the signed-in account, made once and kept in realmsClientInstance. */
public class RealmsClient {
    private static RealmsClient realmsClientInstance;

    private final String userName;

    private RealmsClient(String userName) {
        this.userName = userName;
    }

    public static synchronized RealmsClient getOrCreate(Minecraft minecraft) {
        if (realmsClientInstance == null) {
            realmsClientInstance = new RealmsClient(minecraft.getUser().getName());
        }
        return realmsClientInstance;
    }
}
