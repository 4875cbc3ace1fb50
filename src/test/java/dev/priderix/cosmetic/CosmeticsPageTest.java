/*
 * Drives the cosmetics page of a signed-in game from the Online base and checks ME's profile at
 * the stub service. Choosing Zylinder puts it in the head slot and Ohne clears the slot. The team
 * crown stays locked until the service marks ME as team, after which its icon draws undimmed and
 * it can be worn.
 */
package dev.priderix.cosmetic;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.priderix.Game;

/** The cosmetics page: the service's catalogue listed per slot, and wearing reaching the service profile. */
class CosmeticsPageTest extends Online {
    /** From the title screen to the cosmetics page (slot head), scrolled down to the loaded grid. */
    private static String headPage(Game game) {
        // The page is waited for by its count, the crown's texture path and a name, so the grid
        // has loaded before anything is clicked.
        click(game, game.run("screen"), "\"Cosmetics\"");
        // The grid may load after a scroll found nothing to scroll yet: scroll until its names show.
        return scrolledDown(game, s -> s.contains("\"3 Cosmetics\"") && s.contains("team-krone/") && s.contains("\"Zylinder\""));
    }

    @Test
    void listsTheCatalogueAndWearingAndTakingOffReachTheService() throws Exception {
        try (Game game = online()) {
            String page = headPage(game);
            assertTrue(page.contains("\"Zylinder\"") && page.contains("\"Kreisel\""), page);

            click(game, page, "\"Zylinder\"");
            // Waits on the service's state, not on the screen, so the wearing is known to have
            // reached the profile.
            game.until(() -> "zylinder".equals(svc.cosmetics.worn(ME, "head")));
            page = game.await("screen", s -> s.contains("\u201eZylinder\u201c angelegt."), WAIT);

            click(game, page, "\"Ohne\"");
            game.until(() -> svc.cosmetics.worn(ME, "head") == null);
        }
    }

    @Test
    void aTeamOnlyItemStaysLockedUntilTheServiceSaysTeam() throws Exception {
        try (Game game = online()) {
            click(game, headPage(game), "team-krone/");
            // Clicking the locked item only shows a message; the head slot at the service stays
            // empty.
            game.await("screen", s -> s.contains("gibt es nur f\u00fcr das PrideRix-Team."), WAIT);
            assertNull(svc.cosmetics.worn(ME, "head"));

            // The change is made at the service only; the screen unlocks without any further click
            // or restart.
            svc.cosmetics.setTeam(ME, true);
            // Unlocked, the tile's icon is drawn without the dimming alpha.
            String page = game.await("screen", s -> s.matches("(?s).*team-krone/\\S+/icon \\d+,\\d+ 54x54\n.*"), WAIT);
            click(game, page, "team-krone/");
            game.until(() -> "team-krone".equals(svc.cosmetics.worn(ME, "head")));
        }
    }
}
