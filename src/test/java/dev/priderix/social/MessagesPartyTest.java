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
    }

    @Test
    @Order(2)
    void replyAndReactionFromTheMessageMenu() {
        long id = bob.call("POST", TO_ALICE, Peer.json("text", "Wie gehts?")).getAsJsonObject("message").get("id").getAsLong();
        rightClick("Wie gehts?");
        click(game, "Antworten");
        game.run("type Gut");
        game.run("key enter");
        until(game, () -> String.valueOf(inBobsChat("Gut")).contains("\"replyTo\":{\"id\":" + id + ","));

        rightClick("Wie gehts?");
        click(game, "Reagieren");
        click(game, "Herz");
        until(game, () -> String.valueOf(inBobsChat("Wie gehts?")).contains("\"reactions\":{\"" + Social.compact(ALICE) + "\":\"love\"}"));
    }

    @Test
    @Order(3)
    void locationSharedAsACardAndACardJoinsItsServer() {
        game.run("join server play.example.net");
        game.run("press key.priderix.menu");
        game.run("tick 2");
        click(game, "Profil");
        click(game, "Freunde");
        click(game, "Nachrichten", TABS);
        click(game, "Bob", 180);
        // The share button is the icon just left of "Senden".
        String screen = shows(game, "Senden");
        game.click(screen, "Senden", -30, 3);
        until(game, () -> String.valueOf(inBobsChat("Komm auf play.example.net")).contains("\"target\":\"play.example.net\""));

        JsonObject card = Peer.json("kind", "server", "target", "127.0.0.1:25598", "title", "Bobs Server");
        JsonObject message = Peer.json("text", "Komm rüber");
        message.add("card", card);
        bob.call("POST", TO_ALICE, message);
        // In a world the first click only asks.
        click(game, "Beitreten", yOf(game, "Bobs Server"));
        click(game, "Sicher?");
        game.await("tick 1\nscreen", s -> s.contains("ConnectScreen") && s.contains("\"127.0.0.1:25598\""), TIMEOUT);
        game.run("key escape");
    }

    @Test
    @Order(4)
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
    @Order(5)
    void inviteDeclinedOnThePartyPage() {
        bob.call("POST", "/v1/party/invite", Peer.json("uuid", Social.compact(ALICE)));
        click(game, "Ablehnen");
        until(game, () -> service.party.partyOf(bob.uuid) == null || !service.party.partyOf(bob.uuid).toString().contains(Social.compact(ALICE)));
    }

    @Test
    @Order(6)
    void leadPassedOnThenTheMemberRemoved() {
        click(game, "Einladen");
        // Bob answers once the game has the party (a reply landing after his answer would undo it).
        game.await("tick 1\nscreen", s -> s.contains("\"eingeladen, wartet auf Antwort"), TIMEOUT);
        bob.call("POST", "/v1/party/" + service.party.partyOf(ALICE).get("id").getAsString() + "/accept", new JsonObject());
        click(game, "Leitung geben");
        until(game, () -> Social.compact(bob.uuid).equals(Social.string(service.party.partyOf(ALICE), "leader")));

        bob.call("POST", "/v1/party/leader", Peer.json("uuid", Social.compact(ALICE)));
        click(game, "Entfernen");
        until(game, () -> service.party.partyOf(bob.uuid) == null);
    }

    @Test
    @Order(7)
    void inviteAcceptedOnThePartyPageThenTheLeaderIsFollowed() {
        bob.call("POST", "/v1/party/invite", Peer.json("uuid", Social.compact(ALICE)));
        click(game, "Annehmen");
        until(game, () -> service.party.partyOf(ALICE) != null);

        game.run("leave");
        // Back in the menu, Alice goes where her leader goes (a closed port here: the join is what counts).
        bob.call("PUT", "/v1/presence", Peer.json("mode", "multiplayer", "server", "127.0.0.1:25599"));
        game.await("tick 1\nscreen", s -> s.contains("ConnectScreen") && s.contains("\"127.0.0.1:25599\""), TIMEOUT);
    }

    /** Right-clicks the message bubble with the text {@code text}. */
    private void rightClick(String text) {
        int[] at = Game.at(shows(game, text), text);
        game.run("click " + (at[0] + 2) + " " + (at[1] + 3) + " right");
        game.run("tick 1");
    }

    /** The message with {@code text} in Bob's chat with Alice, or null. */
    private JsonObject inBobsChat(String text) {
        for (var message : bob.call("GET", TO_ALICE).getAsJsonArray("messages"))
            if (text.equals(Social.string(message.getAsJsonObject(), "text"))) return message.getAsJsonObject();
        return null;
    }

    private String bobsChat() {
        return bob.call("GET", TO_ALICE).toString();
    }

    private String partyChat() {
        JsonObject party = service.party.partyOf(bob.uuid);
        return party == null ? "" : String.valueOf(party.get("chat"));
    }
}
