package dev.priderix.social;

import com.google.gson.JsonObject;

import dev.priderix.Game;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Direct messages and the party between Alice (the game) and her friend Bob (over HTTP and the realtime channel). */
class MessagesPartyTest extends SocialGame {
    private static final UUID ALICE = UUID.fromString("a11ce000-0000-4000-8000-000000000002");
    private static final String TO_ALICE = "/v1/messages/" + Social.compact(ALICE);

    @BeforeAll
    void start() {
        bob.connect();
        game = aliceWithBob(ALICE);
    }

    @Test
    @Order(1)
    void messagesBothWaysWithReadMarkTypingAndDeletion() {
        long id = bob.call("POST", TO_ALICE, Peer.json("text", "Hallo Alice")).getAsJsonObject("message").get("id").getAsLong();
        // The title screen's friends panel leads to the friends pages.
        click(game, "Alle");
        click(game, "Nachrichten", TABS);
        shows(game, "Hallo Alice");
        click(game, "Bob", 180);
        // Opening the chat marks Bob's message read.
        until(game, () -> bobsChat().contains("\"read\":true"));

        bob.sendRealtime(Peer.json("type", "typing", "to", Social.compact(ALICE)));
        shows(game, "Bob schreibt …");

        click(game, "Nachricht an Bob");
        game.run("type Hi Bob");
        until(game, () -> bob.receivedType("typing"));
        game.run("key enter");
        until(game, () -> bobsChat().contains("Hi Bob"));

        bob.call("DELETE", TO_ALICE + "/" + id);
        hides(game, "Hallo Alice");
        game.run("key escape");
    }

    @Test
    @Order(2)
    void partyInviteAcceptedOnTheHudThenPartyChatAndLeaving() {
        game.run("key escape");
        game.run("join singleplayer Welt");
        bob.call("POST", "/v1/party/invite", Peer.json("uuid", Social.compact(ALICE)));
        until(game, () -> game.run("hud").contains("Bob lädt dich in die Party ein"));
        game.run("press key.priderix.knockAllow");
        until(game, () -> service.party.partyOf(ALICE) != null);

        bob.call("POST", "/v1/party/chat", Peer.json("text", "Los gehts"));
        game.run("press key.priderix.menu");
        game.run("tick 2");
        click(game, "Profil");
        click(game, "Freunde");
        click(game, "Party", TABS);
        shows(game, "Los gehts");
        click(game, "Nachricht an die Party");
        game.run("type Bin da");
        game.run("key enter");
        until(game, () -> partyChat().contains("Bin da"));

        click(game, "Verlassen");
        until(game, () -> service.party.partyOf(ALICE) == null);
    }

    @Test
    @Order(3)
    void inviteAcceptedOnThePartyPageThenTheLeaderIsFollowed() {
        bob.call("POST", "/v1/party/invite", Peer.json("uuid", Social.compact(ALICE)));
        click(game, "Annehmen");
        until(game, () -> service.party.partyOf(ALICE) != null);
        // The game has the party (the accept's reply is in) before the leader moves.
        shows(game, "Verlassen");

        game.run("leave");
        // Back in the menu, Alice goes where her leader goes (a closed port here: the join is what counts).
        bob.call("PUT", "/v1/presence", Peer.json("mode", "multiplayer", "server", "127.0.0.1:25599"));
        until(game, () -> Game.logFile(gameDir).contains("Party: Beitreten (Server)"));
    }

    private String bobsChat() {
        return bob.call("GET", TO_ALICE).toString();
    }

    private String partyChat() {
        JsonObject party = service.party.partyOf(bob.uuid);
        return party == null ? "" : String.valueOf(party.get("chat"));
    }
}
