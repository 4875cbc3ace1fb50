package dev.priderix.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.priderix.Game;
import dev.priderix.stub.service.HeldixService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Heldix-Welten screen: friends' open worlds and invites, joining, and the own worlds with backups and deleting. */
class HeldixWorldsTest {
    @TempDir
    Path dir;
    HeldixService service;
    final UUID hostId = UUID.randomUUID();

    @BeforeEach
    void startService() {
        service = new HeldixService().start(0);
    }

    @AfterEach
    void stopService() {
        service.close();
    }

    @Test
    void anInvitedFriendJoinsTheOpenWorldByItsCardOrAddressAndKeepsTheInviteWhenItCloses() throws Exception {
        UUID friendId = UUID.randomUUID();
        service.addUser(hostId, "Hosti");
        service.addUser(friendId, "Freundi");
        service.social.befriend(hostId, friendId);
        try (Game host = Sharing.signedIn(service, dir.resolve("host"), "Hosti", hostId);
             Game friend = Sharing.signedIn(service, dir.resolve("friend"), "Freundi", friendId)) {
            String address = Sharing.share(host);
            Sharing.click(host, "Freunde einladen");
            Sharing.click(host, "Freundi");
            Sharing.click(host, "Einladen (1)");
            Sharing.screen(host, text -> text.contains("Einladung verschickt"));

            Sharing.click(friend, "Heldix-Welten");
            Sharing.screen(friend, text -> text.contains("\"von Hosti  ·  1/8 Spieler"));
            Sharing.click(friend, "Adresse eingeben");
            Sharing.click(friend, "abc234.welt.example");
            friend.run("type " + address);
            friend.run("key enter");
            Sharing.screen(friend, text -> text.contains("ConnectScreen") && text.contains("\"" + address + "\""));
            Sharing.click(friend, "Cancel");
            Sharing.click(friend, "Zurück");
            Sharing.click(friend, "Beitreten");
            Sharing.screen(friend, text -> text.contains("ConnectScreen") && text.contains("\"" + address + "\""));

            Sharing.click(host, "Zurück");
            Sharing.click(host, "Teilen beenden");
            Sharing.click(friend, "Cancel");
            Sharing.screen(friend, text -> text.contains("\"Hosti hat dich eingeladen\""));
        }
    }

    @Test
    void ownWorldsRestoreABackupFromBeforeSharingAndDeleteTheWorldAtTheService() throws Exception {
        try (Game host = Sharing.signedIn(service, dir.resolve("host"), "Hosti", hostId)) {
            Sharing.share(host);
            host.run("leave");
            Path world = dir.resolve("host/saves/Welt");
            String id = WorldBackups.readId(world);
            Files.writeString(world.resolve("nach-dem-teilen.txt"), "später");

            Sharing.click(host, "Heldix-Welten");
            Sharing.click(host, "Deine Welten");
            Sharing.clickIcon(host, "Welt", 1);
            Sharing.click(host, "Wiederherstellen");
            Sharing.click(host, "Wiederherstellen");
            Sharing.screen(host, text -> text.contains("ist wiederhergestellt"));
            assertFalse(Files.exists(world.resolve("nach-dem-teilen.txt")));
            assertEquals(id, WorldBackups.readId(world));
            try (Stream<Path> backups = Files.list(dir.resolve("host/heldix-sicherungen/Welt"))) {
                assertTrue(backups.anyMatch(p -> p.toString().endsWith("-vor-wiederherstellen.zip")));
            }

            Sharing.click(host, "Zurück");
            Sharing.clickIcon(host, "Welt", 0);
            Sharing.click(host, "Löschen");
            Sharing.screen(host, text -> text.contains("ist beim Dienst gelöscht"));
            assertNull(service.worlds.world(id));
            assertNull(WorldBackups.readId(world));
        }
    }
}
