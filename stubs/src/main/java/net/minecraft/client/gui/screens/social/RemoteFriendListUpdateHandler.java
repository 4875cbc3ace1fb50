// Stand-in for Minecraft's RemoteFriendListUpdateHandler: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.social;

import com.mojang.authlib.services.FriendsService;

import net.minecraft.client.Minecraft;

/** Keeps the friend list of one account up to date while started (no service to ask here: it only tracks state). */
public class RemoteFriendListUpdateHandler implements AutoCloseable {
    private final FriendsService friendsService;
    private final Minecraft minecraft;

    public RemoteFriendListUpdateHandler(FriendsService friendsService, Minecraft minecraft) {
        this.friendsService = friendsService;
        this.minecraft = minecraft;
    }

    public void start() {
    }

    @Override
    public void close() {
    }
}
