/*
 * Tests the capes page on a game with an offline account against the Online base's stub service.
 * capesPage clicks from the title screen through Cosmetics to Cape; savedCape reads
 * config/priderix.json to see what the game stored. The second test places a blank PNG in
 * heldix-capes and checks it is listed as an own cape and saved under a datei: prefix with its
 * file name.
 */
package dev.priderix.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import dev.priderix.Game;

/** The capes page: built-in, catalogue and local capes, and the chosen cape saved in the config. */
class CapesPageTest extends Online {
    /** Starts the game (offline account: the catalogue needs no sign-in) and opens the capes page. */
    private Game capesPage() throws Exception {
        // serviceAt returns the game dir, which Game.start then uses.
        Game game = Game.start(Game.serviceAt(gameDir, svc.baseUrl()));
        click(game, game.run("screen"), "\"Cosmetics\"");
        // The Cape button appears only after the cosmetics page has been drawn, hence the await.
        click(game, game.await("screen", s -> s.contains("\"Cape\""), WAIT), "\"Cape\"");
        return game;
    }

    private String savedCape() throws Exception {
        var json = JsonParser.parseString(Files.readString(gameDir.resolve("config/priderix.json"))).getAsJsonObject();
        // Null when the config has no cape key, i.e. nothing has been chosen.
        return json.has("cape") ? json.get("cape").getAsString() : null;
    }

    @Test
    void listsBuiltInAndCatalogueCapesAndSavesTheChoice() throws Exception {
        try (Game game = capesPage()) {
            // The built-in count shows first; the catalogue section, with its long names cut short
            // by an ellipsis, appears only further down.
            game.await("screen", s -> s.contains("\"13 Motive\""), WAIT);
            String page = scrolledDown(game, s -> s.contains("\"1 Cape\"") && s.contains("\"Regenbog\u2026\""));
            click(game, page, "\"Sakura O\u2026\"");
            assertEquals("sakura_orange", savedCape());
        }
    }

    @Test
    void aPictureInTheCapeFolderBecomesALocalCape() throws Exception {
        Files.createDirectories(gameDir.resolve("heldix-capes"));
        // A 64×32 fully transparent image is enough to be listed.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png",
                gameDir.resolve("heldix-capes/mein_cape.png").toFile());
        try (Game game = capesPage()) {
            click(game, game.await("screen", s -> s.contains("\"Eigene Capes\""), WAIT), "\"Eigene Capes\"");
            // The file mein_cape.png is shown as "mein cape", while the saved value keeps the
            // exact file name.
            click(game, scrolledDown(game, s -> s.contains("\"mein cape\"")), "\"mein cape\"");
            assertEquals("datei:mein_cape.png", savedCape());
        }
    }
}
