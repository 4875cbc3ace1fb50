// Stand-in for Minecraft's User: only what PrideRix uses; plain bodies.
package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

/** The signed-in account: name, profile UUID and session token. */
public class User {
    private final String name;
    private final UUID profileId;
    private final String accessToken;
    private final Optional<String> xuid;
    private final Optional<String> clientId;

    public User(String name, UUID profileId, String accessToken, Optional<String> xuid, Optional<String> clientId) {
        this.name = name;
        this.profileId = profileId;
        this.accessToken = accessToken;
        this.xuid = xuid;
        this.clientId = clientId;
    }

    /** An offline account: the UUID is derived from the name as for offline players. */
    public static User offline(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new User(name, id, "", Optional.empty(), Optional.empty());
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return profileId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Optional<String> getClientId() {
        return clientId;
    }

    @Override
    public String toString() {
        return "User[" + name + ", " + profileId + "]";
    }
}
