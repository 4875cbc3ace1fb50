package dev.priderix.cosmetic;

import static dev.priderix.cosmetic.Online.ME;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.priderix.Game;
import dev.priderix.stub.service.HeldixService;

/** The cosmetics page: the service's catalogue listed per slot, and wearing reaching the service profile. */
class CosmeticsPageTest {
    private static final Duration WAIT = Duration.ofSeconds(30);

    @TempDir
    Path gameDir;

    private final HeldixService svc = new HeldixService().start(0);

    @AfterEach
    void stop() {
        svc.close();
    }

    /** From the title screen to the cosmetics page (slot head), scrolled down to the loaded grid. */
    private static String headPage(Game game) {
        Online.click(game, game.run("screen"), "\"Cosmetics\"");
        return Online.scrolledDown(game, s -> s.contains("\"3 Cosmetics\"") && s.contains("team-krone/"));
    }

    @Test
    void listsTheCatalogueAndWearingAndTakingOffReachTheService() throws Exception {
        try (Game game = Online.start(gameDir, svc)) {
            String page = headPage(game);
            assertTrue(page.contains("\"Zylinder\"") && page.contains("\"Kreisel\""), page);

            Online.click(game, page, "\"Zylinder\"");
            Online.until(game, () -> "zylinder".equals(svc.cosmetics.worn(ME, "head")));
            page = game.await("screen", s -> s.contains("\u201eZylinder\u201c angelegt."), WAIT);

            Online.click(game, page, "\"Ohne\"");
            Online.until(game, () -> svc.cosmetics.worn(ME, "head") == null);
        }
    }

    @Test
    void aTeamOnlyItemStaysLockedUntilTheServiceSaysTeam() throws Exception {
        try (Game game = Online.start(gameDir, svc)) {
            Online.click(game, headPage(game), "team-krone/");
            game.await("screen", s -> s.contains("gibt es nur f\u00fcr das PrideRix-Team."), WAIT);
            assertNull(svc.cosmetics.worn(ME, "head"));

            svc.cosmetics.setTeam(ME, true);
            // Unlocked, the tile's icon is drawn without the dimming alpha.
            String page = game.await("screen", s -> s.matches("(?s).*team-krone/\\S+/icon \\d+,\\d+ 54x54\n.*"), WAIT);
            Online.click(game, page, "team-krone/");
            Online.until(game, () -> "team-krone".equals(svc.cosmetics.worn(ME, "head")));
        }
    }
}
