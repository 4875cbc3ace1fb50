// Stand-in for Minecraft's ProfileKeyPairManager: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.minecraft.UserApiService;

import java.nio.file.Path;

import net.minecraft.client.User;

/** Holds the chat-signing keys of an account. The stand-in signs nothing and holds no keys. */
public class ProfileKeyPairManager {
    /** For offline accounts. */
    public static final ProfileKeyPairManager EMPTY_KEY_MANAGER = new ProfileKeyPairManager(null, null);

    private final User user;
    private final Path keyDirectory;

    private ProfileKeyPairManager(User user, Path keyDirectory) {
        this.user = user;
        this.keyDirectory = keyDirectory;
    }

    public static ProfileKeyPairManager create(UserApiService userApiService, User user, Path gameDirectory) {
        // The userApiService argument is ignored. Minecraft's manager uses it to fetch the
        // account's key pair.
        return new ProfileKeyPairManager(user, gameDirectory.resolve("profilekeys"));
    }

    /** The account the keys are for; null for the empty manager. */
    public User user() {
        return user;
    }
}
