/*
 * Launches the game without waiting out the loading overlay and checks that the first log line
 * reports the one mod with no problems. It then inspects the overlay's screen dump and advances
 * six ticks to reach the title screen. Finally it joins a singleplayer world and opens the mod's
 * menu with its key.
 */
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
        // `Game.launch` rather than `Game.start`, so the loading overlay is still up and the first
        // `screen` dump shows it.
        try (Game game = Game.launch(gameDir, java.util.List.of())) {
            assertTrue(game.log.getFirst().contains("mods [priderix 1.0.0], problems 0"), game.log.getFirst());
            // While the resources load: the Heldix logo and a tip over Mojang's overlay, the branded window title.
            String loading = game.run("screen");
            assertTrue(loading.startsWith("screen net.minecraft.client.gui.screens.LoadingOverlay")
                    && loading.contains("window \"PrideRix 1.0.0 | Minecraft") && loading.contains("image priderix:loading/logo")
                    && loading.matches("(?s).*text \\d+,\\d+ \"[^\"]+\" #ffb9cbe6.*"), loading);
            // Six ticks take the overlay down, the same wait `Game.start` does.
            game.run("tick 6");
            String title = game.run("screen");
            assertTrue(title.contains("TitleScreen") && title.contains("\"Heldix\""), title);
            game.run("join singleplayer Welt");
            game.run("press key.priderix.menu");
            // Two ticks give the game time to act on the key press before the screen is read back.
            game.run("tick 2");
            assertTrue(game.run("screen").startsWith("screen dev.priderix.screen.HeldixMenuScreen"));
        }
    }
}
