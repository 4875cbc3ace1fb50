package dev.priderix.transform;

import dev.priderix.PrideRix;
import dev.priderix.share.WorldShare;

import net.minecraft.client.server.IntegratedPlayerList;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

/**
 * The runtime side of {@link WorldSharePatches}: lets world sharing decide logins, permissions and
 * the player limit of the integrated server. Failures are logged once and fall back to vanilla.
 */
public final class WorldShareHooks {
    /**
     * One flag covers all four hooks. After the first failure from any of them, nothing more is
     * logged.
     */
    private static boolean errorLogged;

    private WorldShareHooks() {
    }

    /**
     * Only asked when vanilla already let the player in; returns the reason for turning them away,
     * or {@code null} to let them join.
     */
    public static Component canPlayerLogin(Component vanilla, IntegratedPlayerList list, NameAndId who) {
        // A refusal from vanilla always wins. World sharing can only add a refusal, never lift
        // one.
        if (vanilla != null) {
            return vanilla;
        }
        try {
            return WorldShare.loginDenied(list.getServer(), who);
        } catch (RuntimeException e) {
            logOnce(e);
            // While sharing is active, a failed check turns the player away with a message. When
            // sharing is inactive, null keeps vanilla's decision to let them in.
            return WorldShare.active()
                    ? Component.literal("Die Welt kann dich gerade nicht prüfen. Versuch es gleich noch einmal.")
                    : null;
        }
    }

    /**
     * Lets world sharing adjust the permissions vanilla grants a player.
     */
    public static LevelBasedPermissionSet permissions(
            LevelBasedPermissionSet vanilla,
            IntegratedServer server,
            NameAndId who
    ) {
        try {
            // On failure, the player gets exactly the permissions vanilla granted.
            return WorldShare.permissions(vanilla, server, who);
        } catch (RuntimeException e) {
            logOnce(e);
            return vanilla;
        }
    }

    /**
     * Lets world sharing adjust the player limit of the integrated server.
     */
    public static int maxPlayers(int vanilla, IntegratedServer server) {
        try {
            return WorldShare.maxPlayers(vanilla, server);
        } catch (RuntimeException e) {
            logOnce(e);
            return vanilla;
        }
    }

    /**
     * Tells world sharing that a player has been placed in the world.
     */
    public static void playerJoined(PlayerList list, ServerPlayer player) {
        try {
            // A failure here means world sharing never hears about this join. The join itself
            // still goes through.
            WorldShare.playerJoined(list, player);
        } catch (RuntimeException e) {
            logOnce(e);
        }
    }

    private static void logOnce(RuntimeException e) {
        if (errorLogged) {
            return;
        }
        errorLogged = true;
        PrideRix.LOGGER.error("Welt teilen: Prüfung im eingebauten Server fehlgeschlagen", e);
    }
}
