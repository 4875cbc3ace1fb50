// Stand-in for Minecraft's ClientTelemetryManager: only what PrideRix uses; plain bodies.
package net.minecraft.client.telemetry;

import com.mojang.authlib.minecraft.UserApiService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/** Sends usage events for one account. The stand-in sends nothing and only remembers its account. */
public class ClientTelemetryManager implements AutoCloseable {
    private final User user;
    private final UserApiService userApiService;

    public ClientTelemetryManager(Minecraft minecraft, UserApiService userApiService, User user) {
        this.user = user;
        this.userApiService = userApiService;
    }

    public User user() {
        return user;
    }

    public UserApiService userApiService() {
        return userApiService;
    }

    @Override
    public void close() {
    }
}
