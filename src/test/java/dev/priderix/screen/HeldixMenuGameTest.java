/*
 * Drives the real game to reach the Heldix menu in two ways: the button on the vanilla pause
 * screen, and the menu key followed by text clicks down to a cape cell. clickText finds text in
 * the screen dump, scrolls until the text is above the content's bottom edge and clicks into it.
 * The saved priderix.json proves that the chosen cape was stored.
 */
package dev.priderix.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.priderix.Game;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Heldix menu as the player reaches it in the game. */
class HeldixMenuGameTest {
    @TempDir
    Path gameDir;

    /** The button the mod puts on the pause screen opens the menu, which goes back to the pause screen. */
    @Test
    void pauseScreenButtonOpensTheMenu() throws Exception {
        // The vanilla pause screen (the Heldix one replaces it while the Heldix design is on).
        try (Game game = Game.start(Game.config(gameDir, "{\"customMenus\": false}"))) {
            game.run("join singleplayer Welt");
            game.run("pause");
            String pause = game.run("screen");
            // The button sprite sits at 6,6 and is 86×20.
            assertTrue(pause.contains("sprite minecraft:widget/button 6,6 86x20") && pause.contains("\"Heldix-Menü\""), pause);
            // 49,16 is the button's centre: 6+43 and 6+10.
            game.run("click 49 16");
            String menu = game.run("screen");
            assertTrue(menu.startsWith("screen dev.priderix.screen.HeldixMenuScreen \"Übersicht\"") && menu.contains("\"Schnellschalter\""), menu);
            game.run("key escape");
            // Escape goes back to the pause screen, not into the game.
            assertTrue(game.run("screen").startsWith("screen net.minecraft.client.gui.screens.PauseScreen"));
        }
    }

    /** A cape cell's click (CapeGrid.click: the menu's click sound, then the cape) equips that cape. */
    @Test
    void clickingACapeCellSelectsThatCape() throws Exception {
        // No config is given, so the game's defaults apply.
        try (Game game = Game.start(gameDir)) {
            game.run("join singleplayer Welt");
            game.run("press key.priderix.menu");
            game.run("tick 2");
            clickText(game, "Cape ändern");
            clickText(game, "Aurora");
            String config = Files.readString(gameDir.resolve("config/priderix.json"));
            // The chosen cape is saved by its id, aurora.
            assertEquals("aurora", JsonParser.parseString(config).getAsJsonObject().get("cape").getAsString(), config);
        }
    }

    /** Clicks the drawn text (a few pixels into it); text below the content's bottom edge is scrolled up first. */
    private static void clickText(Game game, String text) {
        int[] at = Game.at(game.run("screen"), text);
        // At most 20 scroll steps; text at y 240 or below counts as off the content.
        for (int i = 0; i < 20 && (at == null || at[1] >= 240); i++) {
            game.run("scroll 240 150 -1");
            at = Game.at(game.run("screen"), text);
        }
        assertTrue(at != null && at[1] < 240, text + " not on the screen");
        // Clicks 4 px right of and 3 px below the text's place; the command returns an error
        // message, which is blank on success.
        String error = game.run("click " + (at[0] + 4) + " " + (at[1] + 3));
        assertTrue(error.isBlank(), error);
    }
}
