package dev.priderix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's start: the loader stand-in boots it, every patch applies, and the title screen is the mod's. */
class StartTest {
    @TempDir
    Path gameDir;

    @Test
    void bootsWithAllPatchesAndOpensTheMenu() throws Exception {
        try (Game game = Game.start(gameDir)) {
            assertTrue(game.log.getFirst().contains("mods [priderix 1.0.0], problems 0"), game.log.getFirst());
            String title = game.run("screen");
            assertTrue(title.contains("TitleScreen") && title.contains("\"Heldix\""), title);
            game.run("join singleplayer Welt");
            game.run("press key.priderix.menu");
            game.run("tick 2");
            assertTrue(game.run("screen").startsWith("screen dev.priderix.screen.HeldixMenuScreen"));
        }
    }
}
