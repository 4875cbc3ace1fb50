/*
 * Checks the host's admission rules with raw guests that send a login line and read back lines
 * such as "joined", "permission", "gamemode" or "disconnect" with a reason. Guests connect either
 * to the world's LAN port, taken from the host's log, or to the port of the shared address.
 * lineStarting keeps ticking the host game while it waits. Members and roles are set at the
 * service or through the host's screens. Before logging in again, the tests wait until the service
 * shows the change.
 */
package dev.priderix.share;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.priderix.Game;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** WorldShare's rules in the host's integrated server: who may log in, with which game mode and rights, and how many. */
class WhoMayJoinTest extends Sharing {
    @Test
    void aLanGuestWithoutARoleKnocksAndAllowingHimListsHimAtTheService() throws Exception {
        try (Game host = host()) {
            share(host);
            String id = WorldBackups.readId(dir.resolve("host/saves/Welt"));
            // The LAN port skips the shared address, yet the same admission rules apply.
            int lan = lanPort(dir.resolve("host"));

            try (Guest lani = new Guest(lan, "login Lani")) {
                // The guest is refused, and the host is asked to let Lani in.
                assertEquals("disconnect Du bist noch nicht eingeladen – Hosti wurde gefragt. Versuch es gleich noch einmal.", lani.line());
            }
            screen(host, text -> text.contains("Lani möchte beitreten"));
            click(host, "Erlauben");
            // Allowing adds Lani as a member at the service, and the second login waits for that.
            host.until(() -> service.worlds.world(id).members().stream().anyMatch(m -> m.name().equals("Lani")));
            try (Guest lani = new Guest(lan, "login Lani")) {
                assertEquals("joined survival", lani.line());
            }
        }
    }

    @Test
    void withFriendsAccessAFriendOfTheHostGetsInWithoutBeingAMemberAndAStrangerKnocks() throws Exception {
        UUID friendId = UUID.randomUUID();
        service.addUser(hostId, "Hosti");
        service.addUser(friendId, "Freundi");
        service.social.befriend(hostId, friendId);
        try (Game host = host()) {
            share(host);
            click(host, "Einstellungen");
            // The access option changes on each click, here from Nur Eingeladene to Freunde und
            // Eingeladene.
            click(host, "Nur Eingeladene");
            screen(host, text -> text.contains("\"Freunde und Eingeladene\""));
            click(host, "Übernehmen");
            screen(host, text -> text.contains("Gespeichert"));

            int lan = lanPort(dir.resolve("host"));
            // The friend logs in with a UUID as well as a name; the stranger gives only a name.
            try (Guest friend = new Guest(lan, "login Freundi " + friendId);
                 Guest stranger = new Guest(lan, "login Fremdi")) {
                assertEquals("joined survival", friend.line());
                assertEquals("disconnect Du bist noch nicht eingeladen – Hosti wurde gefragt. Versuch es gleich noch einmal.", stranger.line());
            }
        }
    }

    @Test
    void membersRolesSetGameModeAndRightsLiveAndRemovingAMemberSendsHimOut() throws Exception {
        try (Game host = host()) {
            int port = port(share(host));
            String id = WorldBackups.readId(dir.resolve("host/saves/Welt"));
            // Members with visitor and operator roles are added at the service, and the members
            // screen must list both before anyone logs in.
            service.worlds.addMember(id, "Besu", "visitor");
            service.worlds.addMember(id, "Oppi", "operator");
            click(host, "Mitglieder");
            screen(host, text -> text.contains("\"Besu\"") && text.contains("\"Oppi\""));

            try (Guest besu = new Guest(port, "login Besu");
                 Guest oppi = new Guest(port, "login Oppi")) {
                // Visitors get permission level 0 and adventure mode, operators level 2 and
                // survival.
                assertEquals("permission 0", besu.lineStarting(host, "permission"));
                assertEquals("gamemode adventure", besu.lineStarting(host, "gamemode"));
                assertEquals("permission 2", oppi.lineStarting(host, "permission"));
                assertEquals("gamemode survival", oppi.lineStarting(host, "gamemode"));

                click(host, "Besucher");
                // Clicking Besu's role label changes the role, and the new game mode reaches the
                // connected guest without a new login.
                assertEquals("gamemode survival", besu.lineStarting(host, "gamemode survival"));

                // The rightmost icon in Oppi's row removes him as a member, which disconnects him
                // at once.
                clickIcon(host, "Oppi", 0);
                assertEquals("disconnect Du bist in dieser Welt nicht mehr eingetragen.", oppi.lineStarting(host, "disconnect"));
            }
        }
    }

    @Test
    void settingsOpenTheWorldToAnyoneUpToItsLimit() throws Exception {
        try (Game host = host()) {
            int port = port(share(host));
            click(host, "Einstellungen");
            click(host, "Nur Eingeladene");
            click(host, "Freunde und Eingeladene");
            // Six clicks on the row's second icon from the right each lower the limit by one, from
            // 8 down to 2.
            for (int players = 8; players > 2; players--) clickIcon(host, "Höchstspieler", 1);
            screen(host, text -> text.contains("\"Jeder mit der Adresse\"") && text.contains("\"2 Spieler\""));
            click(host, "Übernehmen");
            screen(host, text -> text.contains("Gespeichert"));

            try (Guest anyone = new Guest(port, "login Jeder")) {
                assertEquals("joined survival", anyone.line());
                try (Guest late = new Guest(port, "login Spaeti")) {
                    // With the limit at 2, the host and Jeder fill the world, so a third login is
                    // refused.
                    assertEquals("disconnect The server is full!", late.line());
                }
            }
        }
    }
}
