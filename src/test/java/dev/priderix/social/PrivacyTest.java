/*
 * Drives one signed-in game through the privacy page in a fixed order and checks the in-process
 * service's state after each step. start opens the page once for the class, so the three ordered
 * tests share its game, screen and scroll position. They cover the settings first, then the
 * browser login link read from the game log and fetched over HTTP, then switching the service off
 * and on and deleting the account. Steps click a label and then poll until the service, the log or
 * the config file reflects the change.
 */
package dev.priderix.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.priderix.Game;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** The privacy page: settings that reach the service, the browser login link, switching the service off and deleting the data. */
class PrivacyTest extends SocialGame {
    private static final UUID ALICE = UUID.fromString("a11ce000-0000-4000-8000-000000000003");

    @BeforeAll
    void start() {
        game = aliceWithBob(ALICE);
        click(game, "Alle");
        // Passing TABS picks the tab-row label over any other "Privatsphäre" text on the screen,
        // since click takes the match nearest that y.
        click(game, "Privatsphäre", TABS);
    }

    @Test
    @Order(1)
    void settingsReachTheService() {
        click(game, "Nicht stören");
        // Reads Alice as Bob sees her, so the flag must have reached the service, not only changed
        // in the game.
        until(game, () -> aliceAsBobSeesHer().get("dnd").getAsBoolean());

        click(game, "Text eingeben");
        game.run("type Bin AFK");
        // The typed text only counts once the service reports it as her statusText.
        until(game, () -> "Bin AFK".equals(Social.string(aliceAsBobSeesHer(), "statusText")));

        // Checked before the click so that the wait below proves the toggle turned visibility off,
        // rather than it never having been on.
        assertTrue(service.social.visibleOnline(ALICE));
        click(game, "Online-Status für Freunde");
        until(game, () -> !service.social.visibleOnline(ALICE));
    }

    @Test
    @Order(2)
    void browserLoginLinkSignsIn() throws Exception {
        scrollsTo(game, "Im Browser anmelden");
        click(game, "Im Browser anmelden");
        // The game logs opened links as "open uri <link>", and group 1 captures a link with an
        // /anmelden/ path segment.
        Pattern opened = Pattern.compile("open uri (\\S+/anmelden/\\S+)");
        until(game, () -> opened.matcher(Game.logFile(gameDir)).find());
        // The matchers built inside the wait are not kept, so the log is read and matched again
        // here to get the group.
        Matcher link = opened.matcher(Game.logFile(gameDir));
        assertTrue(link.find());
        // The request carries no cookie or token, so a page naming Alice shows that the link alone
        // signs the browser in.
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
        // The switch is persisted: the game's config file has to hold socialEnabled false, not
        // just memory.
        assertTrue(Files.readString(gameDir.resolve("config/priderix.json")).contains("\"socialEnabled\": false"));

        // Clicking again turns the service back on, and deleting needs that connection.
        click(game, "Heldix-Dienst nutzen");
        until(game, () -> service.connected(ALICE));

        scrollsTo(game, "Daten beim Dienst löschen");
        // More than one label reads "Löschen", so the heading's y plus 6 selects the button
        // nearest that row.
        click(game, "Löschen", yOf(game, "Daten beim Dienst löschen") + 6);
        click(game, "Endgültig löschen");
        // A null user means the service dropped Alice's account, and the page then falls back to
        // the off state.
        until(game, () -> service.user(ALICE) == null);
        shows(game, "Ausgeschaltet");
    }

    private JsonObject aliceAsBobSeesHer() {
        return service.social.friendJson(bob.uuid, ALICE);
    }
}
