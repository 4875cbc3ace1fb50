/*
 * Tests the store page against an in-process HeldixService that serves a folder of jars as its
 * catalogue. The first test runs three game starts on one game dir: it updates through the store,
 * then checks at each following start that the jars named in the removals file have been deleted.
 * The second test points the game at a port nobody listens on, then starts the service on that
 * port and checks that the page's retry loads the catalogue.
 */
package dev.priderix.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.priderix.Game;
import dev.priderix.stub.service.HeldixService;

/** The store page: the Heldix service's catalogue; install, update and remove take effect at the next start. */
class AddonStoreTest {
    /**
     * Upper bound for each await, since the catalogue arrives from the service only after several
     * frames.
     */
    private static final Duration WAIT = Duration.ofSeconds(20);

    @TempDir
    Path gameDir;

    /**
     * The folder the game loads addons from at start; updates are downloaded here and the removals
     * file is kept here.
     */
    private Path addons() {
        return gameDir.resolve("heldix-addons");
    }

    /**
     * Browse and details; an update downloads the new jar and drops the old one at the next start;
     * remove deletes at the next start.
     */
    @Test
    void storeInstallsUpdatesAndRemovesAtTheNextStart() throws Exception {
        Path store = gameDir.resolve("store");
        // The installed copy is 1.0.0 and the store's copy 1.1.0, so the store offers Spielzeit as
        // an update and Uhr, a jar holding only a manifest, as an install.
        AddonKit.example(addons().resolve("spielzeit.jar"), "1.0.0");
        AddonKit.example(store.resolve("spielzeit.jar"), "1.1.0");
        AddonKit.jar(store.resolve("uhr.jar"), "{\"id\":\"uhr\",\"name\":\"Uhr\",\"version\":\"2.0\"}");
        // Port 0 picks a free port; serviceAt records the resulting URL in the game dir before
        // Game.start so the game uses this service.
        try (HeldixService service = new HeldixService().start(0)) {
            service.store.folder(store);
            Game.serviceAt(gameDir, service.baseUrl());
            try (Game game = Game.start(gameDir)) {
                game.run("join singleplayer Welt");
                AddonKit.page(game, "Store");
                String page = game.await("screen", s -> s.contains("\"Aktualisieren\"") && s.contains("\"Installieren\""), WAIT);
                assertTrue(page.contains("\"Update von 1.0.0  ·  PrideRix-Team…\""), page);

                // Uhr's details show an empty author and API 0 because its manifest names neither.
                game.click(page, "Uhr", 3, 3);
                page = game.await("screen", s -> s.contains("\"von  · Addon-API 0 · 1 KB · Heldix- und Fabric-Instanzen\""), WAIT);

                game.click(page, "Aktualisieren", 3, 3);
                page = game.await("screen", s -> s.contains("\"Spielzeit aktualisiert – wirkt nach einem Neustart des Spiels.\""), WAIT);
                // The new jar is saved under id and version while the old spielzeit.jar stays on
                // disk, only listed in the removals file until the next start.
                assertTrue(Files.exists(addons().resolve("spielzeit-1.1.0.jar")));
                assertEquals("spielzeit.jar\n", Files.readString(addons().resolve(AddonStore.REMOVALS_FILE)));
            }
            try (Game game = Game.start(gameDir)) {
                // By the time Game.start returns, the listed jar is already gone.
                assertFalse(Files.exists(addons().resolve("spielzeit.jar")));
                game.run("join singleplayer Welt");
                String page = AddonKit.page(game, "Installiert");
                assertTrue(page.contains("\"1.1.0\"") && page.contains("\"Aktiv · 1 Modul\""), page);
                game.run("key escape");
                AddonKit.page(game, "Store");
                page = game.await("screen", s -> s.contains("\"Installiert\" #ff34d399"), WAIT);
                // Two clicks on the same spot left of the Installiert label; afterwards the
                // removals file names only the 1.1.0 jar, the first run's entry having been used
                // up at start.
                game.click(page, "Installiert", -39, 4);
                game.click(page, "Installiert", -39, 4);
                assertEquals("spielzeit-1.1.0.jar\n", Files.readString(addons().resolve(AddonStore.REMOVALS_FILE)));
                game.run("key escape");
                page = AddonKit.page(game, "Installiert");
                assertTrue(page.contains("\"Wird entfernt\""), page);
            }
            try (Game game = Game.start(gameDir)) {
                // The third start deletes both the listed jar and the removals file itself.
                assertFalse(Files.exists(addons().resolve("spielzeit-1.1.0.jar")));
                assertFalse(Files.exists(addons().resolve(AddonStore.REMOVALS_FILE)));
            }
        }
    }

    /** Without the service the page says so and offers a retry, which loads the catalogue once it is there. */
    @Test
    void storeRetriesWhenTheServiceWasUnreachable() throws Exception {
        int port;
        // Binds a free port and releases it at once, so requests to it fail until the service
        // below binds the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Game.serviceAt(gameDir, "http://127.0.0.1:" + port);
        // The store folder is filled before any service exists; the service later started on that
        // port serves it.
        AddonKit.jar(gameDir.resolve("store/uhr.jar"), "{\"id\":\"uhr\",\"name\":\"Uhr\",\"version\":\"2.0\"}");
        try (Game game = Game.start(gameDir)) {
            game.run("join singleplayer Welt");
            AddonKit.page(game, "Store");
            String page = game.await("screen", s -> s.contains("\"Erneut versuchen\""), WAIT);
            assertTrue(page.contains("\"Addon-Store nicht geladen – Heldix-Dienst\""), page);
            try (HeldixService service = new HeldixService().start(port)) {
                service.store.folder(gameDir.resolve("store"));
                // The retry goes to the same configured URL, now answered, so no config change is
                // needed.
                game.click(page, "Erneut versuchen", 3, 3);
                game.await("screen", s -> s.contains("\"Uhr\"") && s.contains("\"Installieren\""), WAIT);
            }
        }
    }
}
