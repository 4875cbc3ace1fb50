package dev.priderix.share;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.priderix.Game;
import dev.priderix.share.Sharing.Guest;
import dev.priderix.stub.service.HeldixService;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WorldShare's rules in the host's integrated server: who may log in, with which game mode and rights, and how many. */
class WhoMayJoinTest {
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
    void aLanGuestWithoutARoleKnocksAndAllowingHimListsHimAtTheService() throws Exception {
        try (Game host = Sharing.signedIn(service, dir.resolve("host"), "Hosti", hostId)) {
            Sharing.share(host);
            String id = WorldBackups.readId(dir.resolve("host/saves/Welt"));
            int lan = Sharing.lanPort(dir.resolve("host"));

            try (Guest lani = new Guest(lan, "login Lani")) {
                assertEquals("disconnect Du bist noch nicht eingeladen – Hosti wurde gefragt. Versuch es gleich noch einmal.", lani.line());
            }
            Sharing.screen(host, text -> text.contains("Lani möchte beitreten"));
            Sharing.click(host, "Erlauben");
            Sharing.until(host, () -> service.worlds.world(id).members().stream().anyMatch(m -> m.name().equals("Lani")));
            try (Guest lani = new Guest(lan, "login Lani")) {
                assertEquals("joined survival", lani.line());
            }
        }
    }

    @Test
    void membersRolesSetGameModeAndRightsLiveAndRemovingAMemberSendsHimOut() throws Exception {
        try (Game host = Sharing.signedIn(service, dir.resolve("host"), "Hosti", hostId)) {
            int port = Sharing.port(Sharing.share(host));
            String id = WorldBackups.readId(dir.resolve("host/saves/Welt"));
            service.worlds.addMember(id, "Besu", "visitor");
            service.worlds.addMember(id, "Oppi", "operator");
            Sharing.click(host, "Mitglieder");
            Sharing.screen(host, text -> text.contains("\"Besu\"") && text.contains("\"Oppi\""));

            try (Guest besu = new Guest(port, "login Besu");
                 Guest oppi = new Guest(port, "login Oppi")) {
                assertEquals("permission 0", besu.lineStarting(host, "permission"));
                assertEquals("gamemode adventure", besu.lineStarting(host, "gamemode"));
                assertEquals("permission 2", oppi.lineStarting(host, "permission"));
                assertEquals("gamemode survival", oppi.lineStarting(host, "gamemode"));

                Sharing.click(host, "Besucher");
                assertEquals("gamemode survival", besu.lineStarting(host, "gamemode survival"));

                Sharing.clickIcon(host, "Oppi", 0);
                assertEquals("disconnect Du bist in dieser Welt nicht mehr eingetragen.", oppi.lineStarting(host, "disconnect"));
            }
        }
    }

    @Test
    void settingsOpenTheWorldToAnyoneUpToItsLimit() throws Exception {
        try (Game host = Sharing.signedIn(service, dir.resolve("host"), "Hosti", hostId)) {
            int port = Sharing.port(Sharing.share(host));
            Sharing.click(host, "Einstellungen");
            Sharing.click(host, "Nur Eingeladene");
            Sharing.click(host, "Freunde und Eingeladene");
            for (int players = 8; players > 2; players--) Sharing.clickIcon(host, "Höchstspieler", 1);
            Sharing.screen(host, text -> text.contains("\"Jeder mit der Adresse\"") && text.contains("\"2 Spieler\""));
            Sharing.click(host, "Übernehmen");
            Sharing.screen(host, text -> text.contains("Gespeichert"));

            try (Guest anyone = new Guest(port, "login Jeder")) {
                assertEquals("joined survival", anyone.line());
                try (Guest late = new Guest(port, "login Spaeti")) {
                    assertEquals("disconnect The server is full!", late.line());
                }
            }
        }
    }
}
