// Stand-in for Minecraft's PlayerSocialManager: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.social;

import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.services.FriendsService;


import net.minecraft.client.Minecraft;

/** Which players the user hid, and whether the account's friend list is available. */
public class PlayerSocialManager {
    private final Minecraft minecraft;
    private final UserApiService service;
    private final FriendsService friendsService;
    private final RemoteFriendListUpdateHandler friendListUpdateHandler;

    public PlayerSocialManager(Minecraft minecraft, UserApiService service, FriendsService friendsService,
                               RemoteFriendListUpdateHandler friendListUpdateHandler) {
        this.minecraft = minecraft;
        this.service = service;
        this.friendsService = friendsService;
        this.friendListUpdateHandler = friendListUpdateHandler;
    }

    /** True when the account has a (non-offline) friends service. */
    public boolean isFriendListEnabled() {
        return friendsService != null && friendsService != FriendsService.OFFLINE;
    }
}
