/*
 * Exercises a shared world end to end through a running host game. Sharing yields an address that
 * the service has recorded. Members and knocking strangers decide who gets in through the relay.
 * The share survives a dropped tunnel or ends, depending on what the service's relay and API
 * report. Every test starts from the inherited share helper, which joins "Welt", opens sharing
 * from the pause menu and returns the address once "Geöffnet" shows. Later steps read the world id
 * stored in the save folder to address the service directly.
 */
package dev.priderix.share;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import dev.priderix.Game;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** "Welt teilen" as the host plays it, and a guest's game joining through the service's relay. */
class ShareWorldTest extends Sharing {
    @Test
    void sharedWorldGetsItsAddressAfterABackupAndAMemberJoinsThroughTheRelay() throws Exception {
        try (Game host = host()) {
            String address = share(host);

            Path world = dir.resolve("host/saves/Welt");
            String id = WorldBackups.readId(world);
            // The address shown in the game is the one the service stored for this world id.
            assertEquals(service.worlds.world(id).address(), address);
            try (Stream<Path> backups = Files.list(dir.resolve("host/heldix-sicherungen/Welt"))) {
                // Sharing made exactly one zip backup of the world before the address appeared.
                assertEquals(1, backups.filter(p -> p.toString().endsWith(".zip")).count());
            }

            click(host, "Mitglieder");
            // Registering Gasti as a member is what lets the guest below join without knocking.
            click(host, "Spielername");
            host.run("type Gasti");
            host.run("key enter");
            screen(host, text -> text.contains("Gasti ist eingetragen"));

            try (Game guest = Game.start(dir.resolve("guest"), List.of("--username", "Gasti"))) {
                assertEquals("joined server " + address, guest.run("join server " + address).strip());
                click(host, "Zurück");
                // Two players: the host and the guest.
                screen(host, text -> text.contains("\"Spieler in der Welt (2)\""));
            }
        }
    }

    @Test
    void strangersKnockAndTheHostAnswersWithTheKeyOrThePauseCard() throws Exception {
        try (Game host = host();
             Game stranger = Game.start(dir.resolve("stranger"), List.of("--username", "Fremdi"));
             Game other = Game.start(dir.resolve("other"), List.of("--username", "Zweiti"))) {
            String address = share(host);
            // Two escapes close the sharing screen and the pause menu, leaving the host in the
            // world, where the knock then shows in the HUD.
            host.run("key escape");
            host.run("key escape");

            // A stranger's first join is refused with this message, and the host is asked at the
            // same time.
            assertEquals("could not join " + address + ": Du bist noch nicht eingeladen – Hosti wurde gefragt. "
                    + "Versuch es gleich noch einmal.", stranger.run("join server " + address).strip());
            host.await("hud", text -> text.contains("Fremdi möchte beitreten"), LONG);
            host.run("press key.priderix.knockAllow");
            // The tick lets the game act on the allow before the stranger tries again.
            host.run("tick");
            assertEquals("joined server " + address, stranger.run("join server " + address).strip());

            other.run("join server " + address);
            // With the pause menu open, the knock is answered from its card there.
            host.run("pause");
            click(host, "Ablehnen");
            // Joins are retried until the answer is the host's refusal.
            host.until(() -> other.run("join server " + address).contains("Hosti lässt dich gerade nicht in die Welt."));
        }
    }

    @Test
    void theShareReconnectsAfterADropAndEndsWithTheServicesReasonWhenTakenOverOrDeleted() throws Exception {
        try (Game host = host()) {
            share(host);
            String id = WorldBackups.readId(dir.resolve("host/saves/Welt"));

            // Cutting the tunnel at the relay makes the game show a retry and then reopen by
            // itself.
            service.relay.dropTunnel(id);
            screen(host, text -> text.contains("Verbindung zum Heldix-Dienst unterbrochen – neuer Versuch …"));
            screen(host, text -> text.contains("Geöffnet"));

            // The same world shared from another game: the newer tunnel wins.
            String ticket = JsonParser.parseString(call(service, hostId, "Hosti", "POST", "/v1/worlds/" + id + "/tunnel", "{}").body())
                    .getAsJsonObject().get("ticket").getAsString();
            WebSocket other = HttpClient.newHttpClient().newWebSocketBuilder().header("Authorization", "Ticket " + ticket)
                    .buildAsync(URI.create(service.baseUrl().replace("http", "ws") + "/v1/worlds/" + id + "/tunnel"), new WebSocket.Listener() {})
                    .join();
            screen(host, text -> text.contains("Die Welt wurde in einem anderen Spiel geteilt – hier beendet."));
            // Closes the competing tunnel so the host can share again.
            other.abort();

            click(host, "Teilen starten");
            screen(host, text -> text.contains("Geöffnet"));
            // Deleting the world through the API ends the open share with the service's reason.
            assertEquals(200, call(service, hostId, "Hosti", "DELETE", "/v1/worlds/" + id, "").statusCode());
            screen(host, text -> text.contains("Die Welt wurde beim Heldix-Dienst gelöscht."));

            // Shared again, the world gets a new entry at the service; deleting the account ends it.
            click(host, "Teilen starten");
            screen(host, text -> text.contains("Geöffnet"));
            // Deleting the host's account ends the share as well.
            service.deleteUser(hostId);
            // The toast shows the message's start: "Dein Heldix-Konto wurde gelöscht – Teilen beendet."
            host.await("hud", text -> text.contains("\"Dein Heldix-Konto wurde"), LONG);
        }
    }
}
