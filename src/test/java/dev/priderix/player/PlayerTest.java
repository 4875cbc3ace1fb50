/*
 * Starts the game in a temp game directory with a given config, joins the world Welt and ticks
 * twice. Each test then drives it with commands and reads the "hud" and "screen" dumps. Game.at
 * gives a text's drawn place, or null when it is not drawn, so the tests compare the places of
 * pins and texts, headings, frame limits, distances, durability and effect times. One test joins a
 * LineServer instead, so that another player is in the world.
 */
package dev.priderix.player;

import static dev.priderix.Game.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.priderix.Game;
import dev.priderix.LineServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player in a world: turning, dying, the window's focus, the player menu, what he wears and drinks. */
class PlayerTest {
    @TempDir
    Path gameDir;

    /**
     * Unlike the HUD tests, no frame is drawn before the test begins.
     */
    private Game start(String config) {
        Game game = Game.start(Game.config(gameDir, config));
        game.run("join singleplayer Welt");
        game.run("tick 2");
        return game;
    }

    @Test
    void freelookTurnsTheViewButNotThePlayer() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/priderix-waypoints.json"), """
                {"welt:Welt": [{"name": "Turm", "x": 6, "y": 0, "z": 20, "dimension": "minecraft:overworld",
                                "color": -1, "visible": true}]}""");
        try (Game game = start("{\"modules\": {\"freelook\": {\"enabled\": true}}}")) {
            // ahead is where the tower's pin is drawn while the view points straight ahead.
            int[] ahead = at(game.run("hud"), "Turm  22 m");
            // 400 window pixels to the right are 60°: the view turns away from the tower, the player still faces south.
            game.run("hold key.priderix.freelook");
            game.run("tick 1");
            game.run("move 440 135");
            game.run("tick 1");
            String free = game.run("hud");
            // With the view turned 60°, the pin is off screen, so at gives null, while the heading
            // still reads south.
            assertNull(at(free, "Turm  22 m"), free);
            assertTrue(free.contains("\"Süd (+Z) · plains\""), free);
            game.run("release key.priderix.freelook");
            game.run("tick 1");
            // Once freelook is released, the view snaps back and the pin is at its first x again.
            assertEquals(ahead[0], at(game.run("hud"), "Turm  22 m")[0]);
            // Without freelook the same movement turns the player.
            game.run("move 640 135");
            game.run("tick 1");
            assertTrue(game.run("hud").contains("\"West (-X) · plains\""));
        }
    }

    @Test
    void deathPointStaysWhereThePlayerDied() throws Exception {
        try (Game game = start("{}")) {
            // The death point is the place where the player stands when health reaches 0.
            game.run("tp 6 0 20");
            game.run("health 0");
            game.run("tick 1");
            String dead = game.run("screen");
            assertTrue(dead.startsWith("screen net.minecraft.client.gui.screens.DeathScreen"), dead);
            // The death screen's respawn button is found by its translation key.
            game.click(dead, "deathScreen.respawn", 0, 0);
            game.run("tick 1");
            // Back at the spawn, the death point is 22 m ahead.
            String hud = game.run("hud");
            assertTrue(hud.contains("\"Todespunkt  22 m\"") && hud.contains("\"6 / 0 / 20\""), hud);
        }
    }

    @Test
    void anUnfocusedWindowHasTheBackgroundFrameLimit() throws Exception {
        try (Game game = start("{}")) {
            game.run("focus off");
            game.run("press key.priderix.hudInteract");
            game.run("tick 1");
            // In HUD mode, 20,10 is over the FPS text, whose hover line shows the frame limit.
            game.run("move 20 10");
            assertTrue(game.run("screen").contains("\"Grenze: 30 FPS · VSync an\""));
            game.run("focus on");
            // With focus back, the same hover shows 120 instead of 30.
            assertTrue(game.run("screen").contains("\"Grenze: 120 FPS · VSync an\""));
        }
    }

    @Test
    void playerMenuOnTheLookedAtPlayerCopiesHisName() throws Exception {
        // The server lists Bob with a random UUID, and the game starts with its default config.
        try (LineServer server = new LineServer("players Bob/" + UUID.randomUUID()); Game game = Game.start(gameDir)) {
            game.run("join server " + server.address());
            // After this teleport, the distance the menu shows for Bob reads 2 m.
            game.run("tp 2 0 0");
            // Bob is in the world once the server's player list has arrived.
            game.await("look Bob", String::isEmpty, Duration.ofSeconds(10));
            game.run("tick 1");
            game.run("press key.priderix.playerMenu");
            game.run("tick 1");
            // The actions have moved out onto their ring after 150 ms.
            game.run("wait 200");
            String menu = game.run("screen");
            assertTrue(menu.startsWith("screen dev.priderix.screen.PlayerMenuScreen") && menu.contains("\"2 m\""), menu);
            game.click(menu, "Name kopieren", 0, 0);
            game.run("tick 1");
            String hud = game.run("hud");
            assertTrue(hud.contains("\"Name kopiert\"") && hud.contains("\"Bob\""), hud);
        }
    }

    @Test
    void armorStatusAndEffectsShowWhatThePlayerWearsAndDrinks() throws Exception {
        try (Game game = start("{\"modules\": {\"armor\": {\"enabled\": true}, \"effects\": {\"enabled\": true}}}")) {
            game.run("wear head diamond_helmet 263");
            // Speed for 2 s at amplifier 1, which reads as level II.
            game.run("effect speed 2 1");
            game.run("tick 1");
            String hud = game.run("hud");
            // A diamond helmet lasts 363, so 100 are left; speed II has 1.95 s left.
            assertTrue(hud.contains("item \"item.minecraft.diamond_helmet\"") && hud.contains("\"100\""), hud);
            assertTrue(hud.contains("\"effect.minecraft.speed II\"") && hud.contains("\"0:01\""), hud);
            // 40 ticks are 2 s at 20 ticks a second, which is past the end of the effect.
            game.run("tick 40");
            assertFalse(game.run("hud").contains("effect.minecraft.speed"));
        }
    }
}
