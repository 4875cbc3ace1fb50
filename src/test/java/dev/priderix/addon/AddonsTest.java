/*
 * Tests addon loading at start and the Installiert page by building jars into heldix-addons under
 * a fresh temp game dir and driving the game with text commands. Every test prepares that folder
 * before Game.start, since the game reads addons only when it starts. Renames and deletions are
 * checked on disk; what the player sees is checked on the text that the hud and screen commands
 * return.
 */
package dev.priderix.addon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.priderix.Game;

/** Addons for the player: loaded at start from heldix-addons, used in chat and HUD, listed and switched on the addons page. */
class AddonsTest {
    @TempDir
    Path gameDir;

    /** The example addon loads at start: its HUD module draws, its dot-command answers, .hilfe lists it, hints and Tab find it. */
    @Test
    void exampleAddonLoadsAtStartAndAnswersInChat() throws Exception {
        AddonKit.example(gameDir.resolve("heldix-addons/spielzeit.jar"), "1.0.0");
        try (Game game = Game.start(gameDir)) {
            game.run("join singleplayer Welt");
            // The assertions below expect a play time of 0:00:02 after these 40 ticks.
            game.run("tick 40");
            game.run("say .hilfe");
            game.run("say .spielzeit");
            String hud = game.run("hud");
            // The .hilfe line lists the addon's command with its description, cut where the drawn
            // line ends.
            assertTrue(hud.contains("\"[PrideRix]   .spielzeit – Zeigt deine Spielzeit in\""), hud);
            assertTrue(hud.contains("\"[Spielzeit] Du spielst seit 0:00:02 in dieser Welt.\""), hud);
            assertTrue(hud.contains("\"Spielzeit\" #ff89b4fa") && hud.contains("\"0:00:02\""), hud);

            game.run("press key.chat");
            game.run("tick");
            // Typing a prefix of the command shows it among the chat hints with its description
            // and addon name; after Tab the command is drawn in another colour.
            game.run("type .spiel");
            String chat = game.run("screen");
            assertTrue(chat.contains("\".spielzeit\" #ff7dd3fc") && chat.contains("\"Zeigt deine Spielzeit in dieser Welt · Spielzeit\""), chat);
            game.run("key tab");
            chat = game.run("screen");
            assertTrue(chat.contains("\".spielzeit\" #ffe0e0e0"), chat);
        }
    }

    /**
     * The addons page shows each addon's state; its switch renames the jar (an API-only addon stops at
     * once, switching on needs a restart); a name in .ausschalten is switched off at start.
     */
    @Test
    void addonsPageShowsStateAndSwitchesAddons() throws Exception {
        Path dir = gameDir.resolve("heldix-addons");
        AddonKit.example(dir.resolve("spielzeit.jar"), "1.0.0");
        // A jar with a manifest and no classes.
        AddonKit.jar(dir.resolve("aus.jar"), "{\"id\":\"aus\",\"name\":\"Aus\",\"version\":\"1.0\"}");
        // Jars named in .ausschalten, one per line, are renamed to .disabled at start and the list
        // file is deleted, as the next two assertions check.
        Files.writeString(dir.resolve(".ausschalten"), "aus.jar\n");
        try (Game game = Game.start(gameDir)) {
            assertTrue(Files.exists(dir.resolve("aus.jar.disabled")), "renamed at start");
            assertFalse(Files.exists(dir.resolve("aus.jar")) || Files.exists(dir.resolve(".ausschalten")));
            game.run("join singleplayer Welt");
            String page = AddonKit.page(game, "Installiert");
            assertTrue(page.contains("\"Aktiv · 1 Modul\"") && page.contains("\"Ausgeschaltet\""), page);

            // The click lands at a fixed offset right of the addon's name; switching Aus on
            // renames the jar back at once, but it loads only after a restart.
            game.click(page, "Aus", 352, 12);
            page = game.await("screen", s -> s.contains("\"Wirkt nach dem Neustart\""), Duration.ofSeconds(10));
            assertTrue(Files.exists(dir.resolve("aus.jar")));
            assertTrue(page.contains("\"Aus – an/aus wirkt nach dem Neustart des Spiels.\""), page);

            // Switching Spielzeit off takes effect at once: its HUD module vanishes and its
            // command answers that the addon is switched off.
            game.click(page, "Spielzeit", 352, 12);
            page = game.await("screen", s -> !s.contains("\"Aktiv · 1 Modul\""), Duration.ofSeconds(10));
            assertTrue(Files.exists(dir.resolve("spielzeit.jar.disabled")));
            assertTrue(page.contains("\"Ausgeschaltet\""), page);
            game.run("key escape");
            game.run("say .spielzeit");
            String hud = game.run("hud");
            assertTrue(hud.contains("\"[PrideRix] Das Addon Spielzeit ist abgeschaltet\""), hud);
            assertFalse(hud.contains("\"Spielzeit\" #ff89b4fa"), hud);

            // This test configured no service, so the store page reports that the service is not
            // available in this installation.
            page = AddonKit.page(game, "Store");
            assertTrue(page.contains("\"Der Heldix-Dienst ist in dieser Installation nicht\""), page);
        }
    }

    /** What cannot load is listed with its reason: an older copy, a too new API, a broken jar, an entry class that throws. */
    @Test
    void addonsPageListsWhatFailedToLoad() throws Exception {
        Path dir = gameDir.resolve("heldix-addons");
        // Two versions of one addon: the older copy is listed as unused, naming the newer one.
        AddonKit.example(dir.resolve("spielzeit-1.0.0.jar"), "1.0.0");
        AddonKit.example(dir.resolve("spielzeit-1.1.0.jar"), "1.1.0");
        // Declares API 10, above the 9 this build accepts.
        AddonKit.jar(dir.resolve("neu.jar"), "{\"id\":\"neu\",\"name\":\"Neu\",\"version\":\"1\",\"entrypoint\":\"neu.Neu\",\"api\":10}");
        // Not a zip, so it is listed as an invalid jar.
        Files.writeString(dir.resolve("ohne.jar"), "kein Zip");
        // API 9 is accepted, so its entry class runs and the exception thrown from onEnable
        // becomes the listed reason.
        AddonKit.jar(dir.resolve("wirft.jar"), "{\"id\":\"wirft\",\"name\":\"Wirft\",\"version\":\"1\",\"entrypoint\":\"wirft.Wirft\",\"api\":9}", """
                package wirft;
                public class Wirft implements dev.priderix.api.HeldixAddon {
                    public void onEnable(dev.priderix.api.HeldixApi api) {
                        throw new IllegalStateException("Kaputt beim Start");
                    }
                }
                """);
        try (Game game = Game.start(gameDir)) {
            game.run("join singleplayer Welt");
            String page = AddonKit.page(game, "Installiert");
            // The list is taller than the screen; both screens are joined so the checks see every
            // row.
            game.run("scroll 240 200 -10");
            page += game.run("screen");
            for (String shown : new String[] {"Braucht Heldix-API 10, dieser PrideRix kann bis API 9",
                    "ohne.jar ist keine gültige Jar-Datei", "Ältere Version – genutzt wird 1.1.0 (spielzeit-1.1.0",
                    "Kaputt beim Start", "Aktiv · 1 Modul"}) {
                assertTrue(page.contains(shown), shown + "\n" + page);
            }
        }
    }
}
