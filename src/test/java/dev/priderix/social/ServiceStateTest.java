/*
 * Starts a fresh in-process service and a game with its default offline account pointed at it. It
 * then checks the offline-account notices on the title screen and on the Freunde page inside a
 * singleplayer world. The last assertion shows that no user named Player ever reached the service.
 */
package dev.priderix.social;

import static org.junit.jupiter.api.Assertions.assertNull;

import dev.priderix.Game;
import dev.priderix.stub.service.HeldixService;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game's default offline account never signs in, and the social pages say why. */
class ServiceStateTest {
    @TempDir
    Path gameDir;

    @Test
    void offlineAccountStaysOffTheServiceAndThePagesSaySo() throws Exception {
        // Port 0 lets the service take a free port, and try-with-resources closes the game before
        // the service.
        try (HeldixService service = new HeldixService().start(0);
             Game game = Game.start(Game.serviceAt(Game.options(gameDir, "guiScale:1\n"), service.baseUrl()))) {
            game.run("tick 5");
            SocialGame.shows(game, "Freunde gibt es mit einem Microsoft-Konto.");
            game.run("join singleplayer Welt");
            game.run("press key.priderix.menu");
            game.run("tick 2");
            SocialGame.click(game, "Profil");
            SocialGame.click(game, "Freunde");
            SocialGame.shows(game, "Freunde gibt es nur mit einem Microsoft-Konto. Mit einem Offline-Konto bleibt der Heldix-Dienst aus.");
            SocialGame.shows(game, "Nur mit Microsoft-Konto");
            assertNull(service.userByName("Player"));
        }
    }
}
