/*
 * Drives two real game clients through the Heldix-Welten screens against a locally started
 * service, using the inherited helpers that poll the rendered screen texts and click labels at
 * their drawn coordinates. The first test sends an invitation from host to friend and checks each
 * way in: the world card, a typed address and the card's join button. The host then stops sharing.
 * The second test changes a shared world on disk, restores the backup made when sharing began and
 * then deletes the world at the service. Each step waits for its screen text, so the order of
 * clicks matters.
 */
package dev.priderix.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.priderix.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The Heldix-Welten screen: friends' open worlds and invites (announced by a toast), joining, and the own worlds with backups and deleting. */
class HeldixWorldsTest extends Sharing {
    @Test
    void anInvitedFriendJoinsTheOpenWorldByItsCardOrAddressAndKeepsTheInviteWhenItCloses() throws Exception {
        // The service must know both players and see them as friends before the host can pick
        // Freundi in the invite list.
        UUID friendId = UUID.randomUUID();
        service.addUser(hostId, "Hosti");
        service.addUser(friendId, "Freundi");
        service.social.befriend(hostId, friendId);
        try (Game host = host();
             Game friend = signedIn("friend", "Freundi", friendId)) {
            String address = share(host);
            // The friend is in a world of its own, so the invite arrives as an in-game
            // notification.
            friend.run("join singleplayer Zuhause");
            click(host, "Freunde einladen");
            click(host, "Freundi");
            // The button counts the selected friends, one here.
            click(host, "Einladen (1)");
            screen(host, text -> text.contains("Einladung verschickt"));
            // In a world the invite is a notification, cut to its width: "Hosti lädt dich in seine Welt ein",
            // "Beitreten: Hauptmenü → Heldix-Welten" – where the friend goes next.
            friend.await("hud", text -> text.contains("\"Hosti lädt dich in seine") && text.contains("\"Beitreten: Hauptmenü → H"), LONG);
            friend.run("leave");

            click(friend, "Heldix-Welten");
            // The open world's card names its host and counts one of eight players, the host
            // alone.
            screen(friend, text -> text.contains("\"von Hosti  ·  1/8 Spieler"));
            click(friend, "Adresse eingeben");
            // Clicks into the address field by the sample text it shows while empty.
            click(friend, "abc234.welt.example");
            friend.run("type " + address);
            friend.run("key enter");
            // Until its first tick the connect screen shows where to, with a tip card; then it connects.
            String connecting = friend.run("screen");
            assertTrue(connecting.contains("ConnectScreen") && connecting.contains("\"" + address + "\"")
                    && connecting.contains("\"TIPP\""), connecting);
            friend.run("tick");
            // One tick later the connect screen is gone and the window title shows a multiplayer
            // session.
            assertTrue(friend.run("screen").startsWith("no screen open, window \"PrideRix 1.0.0 | Minecraft 1.21.11 - Multiplayer"));
            friend.run("leave");
            click(friend, "Heldix-Welten");
            // The second way in: the card's own join button.
            click(friend, "Beitreten");
            friend.run("tick");
            assertTrue(friend.run("screen").startsWith("no screen open"));

            click(host, "Zurück");
            click(host, "Teilen beenden");
            click(friend, "Heldix-Welten");
            // After the host stops sharing, the friend's list still keeps the invitation.
            screen(friend, text -> text.contains("\"Hosti hat dich eingeladen\""));
        }
    }

    @Test
    void ownWorldsRestoreABackupFromBeforeSharingAndDeleteTheWorldAtTheService() throws Exception {
        try (Game host = host()) {
            share(host);
            host.run("leave");
            Path world = dir.resolve("host/saves/Welt");
            String id = WorldBackups.readId(world);
            // Written after sharing began, so the backup taken at sharing does not contain it.
            Files.writeString(world.resolve("nach-dem-teilen.txt"), "später");

            click(host, "Heldix-Welten");
            click(host, "Deine Welten");
            // Icons in the Welt row are counted from the right: 1 opens restoring here, and 0
            // below deletes.
            clickIcon(host, "Welt", 1);
            click(host, "Wiederherstellen");
            // The first click opens the confirmation and the second confirms it.
            click(host, "Wiederherstellen");
            screen(host, text -> text.contains("ist wiederhergestellt"));
            assertFalse(Files.exists(world.resolve("nach-dem-teilen.txt")));
            // The restored world still carries the same service id.
            assertEquals(id, WorldBackups.readId(world));
            try (Stream<Path> backups = Files.list(dir.resolve("host/heldix-sicherungen/Welt"))) {
                // Before overwriting, the restore saves the current state as a backup of its own.
                assertTrue(backups.anyMatch(p -> p.toString().endsWith("-vor-wiederherstellen.zip")));
            }

            click(host, "Zurück");
            clickIcon(host, "Welt", 0);
            click(host, "Löschen");
            screen(host, text -> text.contains("ist beim Dienst gelöscht"));
            assertNull(service.worlds.world(id));
            // After deleting, readId finds no id in the save folder.
            assertNull(WorldBackups.readId(world));
        }
    }
}
