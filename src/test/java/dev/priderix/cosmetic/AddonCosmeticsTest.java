/*
 * Checks that an addon asking about another player's cosmetics gets what the service holds for
 * them. installAddon packs the test's WornAddon class and a manifest into a jar in heldix-addons;
 * the test then registers Bob with a hat at the stub service, starts a signed-in game and repeats
 * the addon's .traegt command until the HUD shows the hat.
 */
package dev.priderix.cosmetic;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

import dev.priderix.Game;

/** Another player's cosmetics: looked up at the service (/v1/players) and handed to addons through their API. */
class AddonCosmeticsTest extends Online {
    private static final UUID BOB = UUID.fromString("2f0c9d7e-8a41-4b3c-b5e6-1a7d9c3e5f20");

    /** Puts {@link WornAddon} as an addon jar into {@code <game dir>/heldix-addons}. */
    private void installAddon() throws Exception {
        Files.createDirectories(gameDir.resolve("heldix-addons"));
        // The jar is written by hand from the already compiled WornAddon.class, so nothing is
        // compiled; only that one class file goes in.
        try (OutputStream file = Files.newOutputStream(gameDir.resolve("heldix-addons/worn.jar"));
             JarOutputStream jar = new JarOutputStream(file);
             InputStream addon = WornAddon.class.getResourceAsStream("WornAddon.class")) {
            jar.putNextEntry(new JarEntry("heldix.addon.json"));
            // The entrypoint is the class's full name, matching the entry path written next, so
            // the loader can find the class.
            jar.write(("{\"id\":\"worn\",\"name\":\"Worn\",\"version\":\"1.0\",\"api\":1,\"entrypoint\":\""
                    + WornAddon.class.getName() + "\"}").getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry(WornAddon.class.getName().replace('.', '/') + ".class"));
            addon.transferTo(jar);
        }
    }

    @Test
    void anAddonSeesWhatAnotherPlayerWearsAtTheService() throws Exception {
        installAddon();
        svc.addUser(BOB, "Bob");
        svc.cosmetics.wear(BOB, "head", "zylinder");
        try (Game game = online()) {
            game.run("join singleplayer Welt");
            // 30-second deadline measured with nanoTime.
            long end = System.nanoTime() + 30_000_000_000L;
            // The first question puts Bob on the list Social looks up every 40 ticks.
            do {
                // Checked before each round, so a failure reports the last HUD.
                if (System.nanoTime() > end) throw new AssertionError("no answer with the hat:\n" + game.run("hud"));
                game.run("say .traegt " + BOB);
                // 40 ticks match Social's lookup interval, and the wait gives the service's answer
                // time to arrive.
                game.run("tick 40");
                game.run("wait 200");
            } while (!game.run("hud").contains("tr\u00e4gt zylinder"));
        }
    }
}
