package dev.priderix.social;

import static dev.priderix.social.SocialGame.TABS;
import static dev.priderix.social.SocialGame.click;
import static dev.priderix.social.SocialGame.scrollsTo;
import static dev.priderix.social.SocialGame.shows;
import static dev.priderix.social.SocialGame.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.priderix.Game;
import dev.priderix.stub.service.HeldixService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The privacy page: settings that reach the service, the browser login link, switching the service off and deleting the data. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrivacyTest {
    private static final UUID ALICE = UUID.fromString("a11ce000-0000-4000-8000-000000000003");

    @TempDir
    static Path gameDir;
    private HeldixService service;
    private Game game;
    private Peer bob;

    @BeforeAll
    void start() {
        service = new HeldixService().start(0);
        bob = Peer.signIn(service, "Bob");
        service.addUser(ALICE, "Alice");
        service.social.befriend(ALICE, bob.uuid);
        game = SocialGame.start(gameDir, service, "Alice", ALICE);
        click(game, "Alle");
        click(game, "Privatsphäre", TABS);
    }

    @AfterAll
    void stop() throws Exception {
        if (game != null) game.close();
        service.close();
    }

    @Test
    @Order(1)
    void settingsReachTheService() {
        click(game, "Nicht stören");
        until(game, () -> aliceAsBobSeesHer().get("dnd").getAsBoolean());

        click(game, "Text eingeben");
        game.run("type Bin AFK");
        until(game, () -> "Bin AFK".equals(Social.string(aliceAsBobSeesHer(), "statusText")));

        assertTrue(service.social.visibleOnline(ALICE));
        click(game, "Online-Status für Freunde");
        until(game, () -> !service.social.visibleOnline(ALICE));
    }

    @Test
    @Order(2)
    void browserLoginLinkSignsIn() throws Exception {
        scrollsTo(game, "Im Browser anmelden");
        click(game, "Im Browser anmelden");
        Pattern opened = Pattern.compile("open uri (\\S+/anmelden/\\S+)");
        until(game, () -> opened.matcher(SocialGame.log(gameDir)).find());
        Matcher link = opened.matcher(SocialGame.log(gameDir));
        assertTrue(link.find());
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link.group(1))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("angemeldet als Alice"), page.body());
    }

    @Test
    @Order(3)
    void serviceSwitchedOffAndOnThenDataDeleted() throws Exception {
        scrollsTo(game, "Heldix-Dienst nutzen");
        click(game, "Heldix-Dienst nutzen");
        until(game, () -> !service.connected(ALICE));
        shows(game, "Ausgeschaltet");
        assertTrue(Files.readString(gameDir.resolve("config/priderix.json")).contains("\"socialEnabled\": false"));

        click(game, "Heldix-Dienst nutzen");
        until(game, () -> service.connected(ALICE));

        scrollsTo(game, "Daten beim Dienst löschen");
        click(game, "Löschen", SocialGame.yOf(game, "Daten beim Dienst löschen") + 6);
        click(game, "Endgültig löschen");
        until(game, () -> service.user(ALICE) == null);
        shows(game, "Ausgeschaltet");
    }

    private JsonObject aliceAsBobSeesHer() {
        return service.social.friendJson(bob.uuid, ALICE);
    }
}
