package dev.priderix.social;

import dev.priderix.LineServer;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Another player drawn in the world: Bob, on Alice's server, with his badge in his name tag and his cape. */
class PlayerInViewTest extends SocialGame {
    private static final UUID ALICE = UUID.fromString("a11ce000-0000-4000-8000-000000000005");

    @Test
    void bobShowsHisBadgeInTheNameTagAndHisCape() throws Exception {
        service.setBadge(bob.uuid, "partner");
        bob.call("PUT", "/v1/profile", Peer.json("cape", "glut"));
        game = alice(ALICE);
        try (LineServer server = new LineServer("players Bob/" + bob.uuid + " Alice/" + ALICE)) {
            game.run("join server " + server.address());
            game.await("tick 2\nhud", hud -> hud.contains("text \"\uE008 Bob\"")
                    && hud.contains("geometry entity_cutout[priderix:cape/glut/0]"), TIMEOUT);
        }
    }
}
