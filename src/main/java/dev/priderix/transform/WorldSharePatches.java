/*
 * Injects calls to WorldShareHooks into three integrated-server classes, choosing the patch in
 * transform by the internal name of each class that targets lists. For canPlayerLogin,
 * getProfilePermissions and getMaxPlayers the injected code runs before each return: the value
 * about to be returned is still on the stack, so it becomes the hook's first argument, followed by
 * this and, where needed, a method argument, and the hook's result is what the method returns. At
 * the end of placeNewPlayer a call tells the hooks that a player joined.
 */
package dev.priderix.transform;

import dev.priderix.loader.api.transform.ClassTransformer;
import dev.priderix.loader.api.transform.Code;
import dev.priderix.loader.api.transform.Patches;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Patches the integrated server so that world sharing can take part in logins, permissions and the
 * player limit, and hears when a player joined. The patched code calls {@link WorldShareHooks}.
 */
public final class WorldSharePatches implements ClassTransformer, Opcodes {
    /**
     * Every descriptor passed to invokeStatic with this owner must match a WorldShareHooks
     * signature exactly, or the patched method fails with NoSuchMethodError when it runs.
     */
    private static final String HOOKS = "dev/priderix/transform/WorldShareHooks";

    /**
     * Slash-separated internal names, compared against the name transform receives; being
     * compile-time constants lets them serve as case labels.
     */
    static final String INTEGRATED_SERVER = "net/minecraft/client/server/IntegratedServer";
    static final String INTEGRATED_PLAYER_LIST = "net/minecraft/client/server/IntegratedPlayerList";
    static final String PLAYER_LIST = "net/minecraft/server/players/PlayerList";

    private static final String NAME_AND_ID = "Lnet/minecraft/server/players/NameAndId;";
    private static final String COMPONENT = "Lnet/minecraft/network/chat/Component;";
    private static final String PERMISSIONS = "Lnet/minecraft/server/permissions/LevelBasedPermissionSet;";
    private static final String SERVER_PLAYER = "Lnet/minecraft/server/level/ServerPlayer;";
    /**
     * Patches.method looks placeNewPlayer up by this exact descriptor; argument 1 is the
     * ServerPlayer, argument 0 the Connection.
     */
    private static final String PLACE_DESC =
            "(Lnet/minecraft/network/Connection;Lnet/minecraft/server/level/ServerPlayer;"
                    + "Lnet/minecraft/server/network/CommonListenerCookie;)V";

    @Override
    public Set<String> targets() {
        // Each name here needs a case in transform; one without a case would reach default and
        // stay unchanged.
        return Set.of(INTEGRATED_SERVER, INTEGRATED_PLAYER_LIST, PLAYER_LIST);
    }

    @Override
    public void transform(String internalName, ClassNode node) {
        switch (internalName) {
            case INTEGRATED_PLAYER_LIST -> {
                // Argument 1 is the NameAndId, argument 0 the SocketAddress; vanilla returns null
                // to let the player in, which the hook treats as the only case it decides itself.
                MethodNode login = Patches.method(
                        node,
                        "canPlayerLogin",
                        "(Ljava/net/SocketAddress;" + NAME_AND_ID + ")" + COMPONENT
                );
                Patches.beforeReturns(
                        login,
                        () -> Code.begin()
                                .loadThis()
                                .loadArg(login, 1)
                                .invokeStatic(
                                        HOOKS,
                                        "canPlayerLogin",
                                        "(" + COMPONENT + "L" + INTEGRATED_PLAYER_LIST + ";" + NAME_AND_ID + ")" + COMPONENT
                                )
                );
            }
            case INTEGRATED_SERVER -> {
                // Argument 0, the NameAndId, is the hook's third argument, after the vanilla
                // permissions and the server.
                MethodNode permissions = Patches.method(
                        node,
                        "getProfilePermissions",
                        "(" + NAME_AND_ID + ")" + PERMISSIONS
                );
                MethodNode maxPlayers = Patches.method(node, "getMaxPlayers", "()I");
                Patches.beforeReturns(
                        permissions,
                        () -> Code.begin()
                                .loadThis()
                                .loadArg(permissions, 0)
                                .invokeStatic(
                                        HOOKS,
                                        "permissions",
                                        "(" + PERMISSIONS + "L" + INTEGRATED_SERVER + ";" + NAME_AND_ID + ")" + PERMISSIONS
                                )
                );
                // The vanilla limit stays on the stack and is passed to the hook together with the server.
                Patches.beforeReturns(
                        maxPlayers,
                        () -> Code.begin()
                                .loadThis()
                                .invokeStatic(HOOKS, "maxPlayers", "(ILnet/minecraft/client/server/IntegratedServer;)I")
                );
            }
            case PLAYER_LIST -> {
                // Runs at the end of placeNewPlayer, once the player is in the world.
                MethodNode place = Patches.method(node, "placeNewPlayer", PLACE_DESC);
                // Runs once after the rest of placeNewPlayer, passing the player list and the
                // placed ServerPlayer.
                Patches.tail(
                        place,
                        Code.begin()
                                .loadThis()
                                .loadArg(place, 1)
                                .invokeStatic(
                                        HOOKS,
                                        "playerJoined",
                                        "(L" + PLAYER_LIST + ";" + SERVER_PLAYER + ")V"
                                )
                );
            }
            // Any other class name is left untouched.
            default -> {
            }
        }
    }
}
