/*
 * Writes a config that chooses cape glut and head cosmetic zylinder and points at the service URL
 * from svc. It then starts the game, joins a world and switches the perspective. The test passes
 * once a single tick-and-HUD dump shows both pieces being drawn, waiting no longer than WAIT.
 */
package dev.priderix.cosmetic;

import org.junit.jupiter.api.Test;

import dev.priderix.Game;

/** The own player drawn in the world: seen in third person, wearing the chosen cape and hat. */
class ThirdPersonTest extends Online {
    @Test
    void inThirdPersonTheOwnPlayerWearsTheChosenCapeAndHat() throws Exception {
        // The config has to be on disk before Game.start, because start reads it from gameDir.
        Game.config(gameDir, "{\"serviceUrl\": \"" + svc.baseUrl() + "\", \"cape\": \"glut\", \"cosmetics\": {\"head\": \"zylinder\"}}");
        try (Game game = Game.start(gameDir)) {
            game.run("join singleplayer Welt");
            game.run("press key.togglePerspective");
            // The cape's frames and the catalogue load in the background.
            game.await("tick 1\nhud", hud -> hud.contains("geometry entity_cutout[priderix:cape/glut/0]")
                    && hud.contains("geometry entity_cutout_cull[priderix:cosmetic/zylinder/"), WAIT);
        }
    }
}
