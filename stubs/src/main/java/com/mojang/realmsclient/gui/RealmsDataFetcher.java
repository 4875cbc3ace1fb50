// Stand-in for Minecraft's RealmsDataFetcher: only what PrideRix uses; plain bodies.
package com.mojang.realmsclient.gui;

import com.mojang.realmsclient.client.RealmsClient;

/** Polls Realms news and invites for one client. The stand-in polls nothing. */
public class RealmsDataFetcher {
    private final RealmsClient client;

    public RealmsDataFetcher(RealmsClient client) {
        this.client = client;
    }

    public RealmsClient client() {
        return client;
    }
}
