/*
 * Walks one signed-in game through the social features step by step, while HTTP peers and direct
 * calls on the service's social state play the other side and check what the game sent. Each step
 * starts where the previous one left the screens, so the @Order numbers fix both the sequence and
 * the screen each step expects. Because start is an instance @BeforeAll, the class runs with a
 * single instance, so the game and the peers live across all steps. Effects at the service are
 * awaited with until rather than asserted at once.
 */
package dev.priderix.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;


import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Friends through the game (Alice) against the service stand-in, other players over HTTP: news and
 * badges, a request by name, answering requests, a friend's profile, presence and suggestions.
 * One game serves the steps in order.
 */
class FriendsTest extends SocialGame {
    private static final UUID ALICE = UUID.fromString("a11ce000-0000-4000-8000-000000000001");

    /**
     * Signed in once, these peers keep their accounts and the friend links made in earlier steps.
     */
    private final Peer carol = Peer.signIn(service, "Carol"), dave = Peer.signIn(service, "Dave"), eve = Peer.signIn(service, "Eve");

    @BeforeAll
    void start() {
        service.social.addNews("Neue Capes im Shop", "Ab heute gibt es drei neue Motive.");
        // The badge set here is what the tab list shows in front of Alice's name.
        service.setBadge(ALICE, "partner");
        game = alice(ALICE);
    }

    @Test
    @Order(1)
    void newsOnTheOverviewAndTheBadgeInTheTabList() {
        game.run("join singleplayer Welt");
        // Holding the player-list key keeps the tab list drawn while the footer is awaited.
        game.run("hold key.playerlist");
        // The own entry gets the role the service reports, and the footer counts PrideRix players.
        until(game, () -> game.run("hud").contains("PrideRix: 1 Spieler hier"));
        String hud = game.run("hud");
        assertTrue(hud.contains("\"\uE008 Alice\""), hud);
        game.run("release key.playerlist");

        game.run("press key.priderix.menu");
        game.run("tick 2");
        // The news item added in start must appear on the menu's overview.
        scrollsTo(game, "Neue Capes im Shop");
    }

    @Test
    @Order(2)
    void requestByNameAcceptedShowsTheFriend() {
        click(game, "Profil");
        click(game, "Freunde");
        click(game, "Spielername");
        game.run("type Bob");
        click(game, "Anfrage senden");
        // The request has reached the service once Bob's friend data contains Alice's compact id.
        until(game, () -> service.social.friendsJson(bob.uuid).toString().contains(Social.compact(ALICE)));
        // The reply to the request is in before Bob answers, so it cannot land after his acceptance.
        game.await("tick 1\nscreen", s -> s.contains("Anfrage an Bob gesendet"), Duration.ofSeconds(20));

        // Bob accepts over HTTP, and the game must then list him as a friend.
        bob.call("POST", "/v1/friends/requests/" + Social.compact(ALICE) + "/accept");
        shows(game, "Bob");
        assertTrue(service.social.areFriends(ALICE, bob.uuid));
    }

    @Test
    @Order(3)
    void incomingRequestsAcceptedAndDeclined() {
        carol.call("POST", "/v1/friends/requests", Peer.json("name", "Alice"));
        click(game, "Anfragen", TABS);
        shows(game, "Carol");
        click(game, "Annehmen");
        until(game, () -> service.social.areFriends(ALICE, carol.uuid));

        dave.call("POST", "/v1/friends/requests", Peer.json("name", "Alice"));
        shows(game, "Dave");
        click(game, "Ablehnen");
        // The decline shows at the service as Dave's outgoing request list becoming empty.
        until(game, () -> dave.call("GET", "/v1/friends").getAsJsonArray("outgoing").isEmpty());
        assertTrue(!service.social.areFriends(ALICE, dave.uuid));
    }

    @Test
    @Order(4)
    void profileWithMutualFriendsFavouriteAndNickname() {
        // Making Bob and Carol friends gives Alice and Bob a mutual friend for the profile to
        // show.
        service.social.befriend(bob.uuid, carol.uuid);
        click(game, "Freunde", TABS);
        click(game, "Bob", yOf(game, "Bob"));
        shows(game, "Gemeinsame Freunde");
        shows(game, "Carol");

        click(game, "Als Favorit");
        // Favourite and nickname are stored at the service in Alice's entry for Bob.
        until(game, () -> service.social.friendJson(ALICE, bob.uuid).get("favorite").getAsBoolean());
        scrollsTo(game, "Text eingeben");
        click(game, "Text eingeben");
        game.run("type Bobby");
        // The nickname is saved as typed, without a confirming click.
        until(game, () -> "Bobby".equals(Social.string(service.social.friendJson(ALICE, bob.uuid), "nickname")));
        click(game, "Zurück");
    }

    @Test
    @Order(5)
    void presenceReachesTheFriendBothWays() {
        bob.connect();
        // Bob's presence "Play.Example.net:25565" must show to Alice as "Auf play.example.net":
        // lower-cased and without the port.
        bob.call("PUT", "/v1/presence", Peer.json("mode", "multiplayer", "server", "Play.Example.net:25565"));
        shows(game, "Auf play.example.net");

        // In the other direction, Alice is still in the world joined in the first step; leaving it
        // switches her state to menu.
        assertEquals("singleplayer", aliceAsBobSeesHer().get("state").getAsString());
        game.run("leave");
        until(game, () -> "menu".equals(Social.string(aliceAsBobSeesHer(), "state")));
    }

    @Test
    @Order(6)
    void suggestionFromTheServiceIsAsked() {
        // Eve becomes Bob's friend, so the service can suggest her to Alice with one mutual
        // friend.
        service.social.befriend(bob.uuid, eve.uuid);
        // Back on the title screen: its friends panel leads to the page.
        click(game, "Alle");
        scrollsTo(game, "1 gemeinsamer Freund");
        // Picks the request button in Eve's row by that row's height.
        click(game, "Anfrage senden", yOf(game, "Eve"));
        until(game, () -> eve.call("GET", "/v1/friends").toString().contains(Social.compact(ALICE)));
    }

    @Test
    @Order(7)
    void inviteLinkMakesFriends() {
        scrollsTo(game, "Link kopieren");
        click(game, "Link kopieren");
        // Copying the link makes the service create an invite code for Alice.
        until(game, () -> !service.social.inviteCodes(ALICE).isEmpty());
        Peer frank = Peer.signIn(service, "Frank");
        JsonObject accepted = frank.call("POST", "/v1/invites/" + service.social.inviteCodes(ALICE).getFirst() + "/accept");
        // Frank becomes a new friend by accepting the code, and the game's list must then show
        // him.
        assertEquals("new", Social.string(accepted, "friend"));
        scrollsTo(game, "Frank");
    }

    @Test
    @Order(8)
    void friendsRemovedAndBlockedFromTheProfileThenUnblocked() {
        // Frank's UUID comes from the account signed in during the invite step.
        UUID frank = service.userByName("Frank").uuid;
        profileAction("Carol", "Ihr seid danach nicht mehr befreundet", "Endgültig entfernen");
        until(game, () -> !service.social.areFriends(ALICE, carol.uuid));

        // Blocking is recorded in the messages block list; freeing him under Privatsphäre clears
        // it again.
        profileAction("Frank", "Freigeben geht unter Privatsphäre", "Endgültig blockieren");
        until(game, () -> service.messages.isBlocking(ALICE, frank));
        click(game, "Privatsphäre", TABS);
        scrollsTo(game, "BLOCKIERT");
        scrollsTo(game, "Frank");
        click(game, "Freigeben");
        until(game, () -> !service.messages.isBlocking(ALICE, frank));
    }

    /** Opens the friend's profile and confirms the action whose row reads {@code hint}. */
    private void profileAction(String friend, String hint, String confirm) {
        click(game, "Freunde", TABS);
        scrollsTo(game, friend);
        click(game, friend);
        scrollsTo(game, hint);
        // The button's label is the confirm label's last word, capitalised: "Endgültig entfernen"
        // gives "Entfernen", "Endgültig blockieren" gives "Blockieren".
        String button = confirm.substring(confirm.indexOf(' ') + 1);
        // The click is aimed 6 above the hint's text, at the button in that hint's row.
        click(game, Character.toUpperCase(button.charAt(0)) + button.substring(1), yOf(game, hint) - 6);
        click(game, confirm);
    }

    private JsonObject aliceAsBobSeesHer() {
        return service.social.friendJson(bob.uuid, ALICE);
    }
}
