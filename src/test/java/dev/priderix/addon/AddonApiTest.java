/*
 * Before each test, compiles the `PROBE` source into an addon jar under `heldix-addons`. The test
 * then starts the game and checks, through HUD and screen dumps, `options.txt` and the addon's
 * config file, that each API call the probe makes shows up as documented. The probe registers a
 * HUD module with a slider and an action, a second module, a key, a health listener and a command.
 * The command counts its runs in config, samples a 4 x 4 patch of the world map and sets the
 * player's health from its argument.
 */
package dev.priderix.addon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.priderix.Game;

/** An addon written to dev.priderix.api gets what the API documents, in chat, HUD and settings. */
class AddonApiTest {
    private static final String PROBE = """
            package probe;

            import dev.priderix.api.*;
            import net.minecraft.client.Minecraft;

            public class Probe implements HeldixAddon {
                @Override
                public void onEnable(HeldixApi api) {
                    ModuleHandle hud = api.registerHudModule(ModuleSpec.of("probe", "Probe", "Test").at(200, 150), canvas -> {
                        canvas.gradientRect(0, 0, 40, 10, 0xFFFF0000, 0xFF0000FF, true);
                        canvas.iconButton("star", "fav", 50, 0, 20, 0xFFFFFFFF, "Favorit");
                    });
                    var size = hud.addSlider("size", "Größe", "Wie groß", 0.5, 0, 1, 0.1);
                    hud.addAction("reset", "Zurücksetzen", "Setzt alles zurück", () -> api.chat("zurückgesetzt"));
                    api.registerModule(ModuleSpec.of("schalter", "Schalter", "Test")).addSlider("tempo", "Tempo", "", 2, 1, 3, 1);
                    api.registerKey("ruf", "Ruf", 'K', () -> api.chat("Ruf"));
                    api.events().onHealthChange((now, before) -> api.chat("Leben " + before + " -> " + now));
                    api.registerCommand("probe", "Prüft die Addon-API", "<leben>", context -> {
                        int runs = api.config().getInt("runs", 0) + 1;
                        api.config().set("runs", String.valueOf(runs));
                        api.config().save();
                        // the stand-in's world is empty: one block at (1, 2), then a 4 x 4 map from (0, 0)
                        Minecraft.getInstance().level.setBlock(1, 64, 2, 7, 0x7FB238, 0x55AA55);
                        int[] colors = new int[16], ys = new int[16];
                        int loaded = api.worldMap().sampleSurface(0, 0, 4, 4, WorldMap.Colors.MAP, colors, ys, null);
                        context.reply("Größe " + size.getAsDouble() + ", Lauf " + runs);
                        context.reply("Karte " + loaded + " " + Integer.toHexString(colors[9]) + " " + ys[9] + " " + colors[8]);
                        Minecraft.getInstance().player.setHealth(Float.parseFloat(context.arg(0)));
                    });
                }
            }
            """;

    @TempDir
    Path gameDir;

    @BeforeEach
    void installProbe() {
        AddonKit.jar(gameDir.resolve("heldix-addons/probe.jar"),
                "{\"id\":\"probe\",\"name\":\"Probe\",\"version\":\"1.0\",\"entrypoint\":\"probe.Probe\",\"api\":9}", PROBE);
    }

    /** registerCommand(name, description, usage), onHealthChange(new, old), addSlider(…, default, min, max, step), config, worldMap. */
    @Test
    void commandEventsConfigAndWorldMap() throws Exception {
        Path config = gameDir.resolve("config/heldix-addons/probe.json");
        Files.createDirectories(config.getParent());
        // `runs` starts at 4, so one `.probe` call makes it 5.
        Files.writeString(config, "{\"runs\": 4}");
        try (Game game = Game.start(gameDir)) {
            game.run("join singleplayer Welt");
            game.run("tick");
            // `.hilfe` lists the commands, including the probe's with its usage and description.
            game.run("say .hilfe");
            game.run("say .probe 12");
            game.run("tick");
            String hud = game.run("hud");
            assertTrue(hud.contains("\"[PrideRix]   .probe <leben> – Prüft die Addon-API\""), hud);
            assertTrue(hud.contains("\"[Probe] Größe 0.5, Lauf 5\""), hud);
            // 16 is the number of columns sampled. Index 9 of the 4 x 4 sample from (0, 0) is x 1,
            // z 2 (2 · 4 + 1), where the block was set, so it gives its color and y 64. Index 8 (x
            // 0, z 2) stays 0.
            assertTrue(hud.contains("\"[Probe] Karte 16 ff7fb238 64 0\""), hud);
            // Health starts at 20.0, and the argument 12 sets it to 12.0, which fires
            // `onHealthChange(now, before)`.
            assertTrue(hud.contains("\"[Probe] Leben 20.0 -> 12.0\""), hud);
        }
        // Read after the game quits. `set` stored the count as a string, so the file holds "5" in
        // quotes.
        assertTrue(Files.readString(config).contains("\"runs\": \"5\""), Files.readString(config));
    }

    /** registerKey(id, name, default, …): a key the player left unbound stays unbound at the next start. */
    @Test
    void unboundKeyStaysUnbound() throws Exception {
        // The key's options line, with the name built from the addon name and the key name, bound
        // to `unknown`; the probe's default `K` must not replace it at start.
        String unbound = "key_Probe – Ruf:key.keyboard.unknown";
        Game.options(gameDir, unbound + "\n");
        try (Game game = Game.start(gameDir)) {
            game.run("tick");
        }
        assertTrue(Files.readString(gameDir.resolve("options.txt")).contains(unbound), Files.readString(gameDir.resolve("options.txt")));
    }

    /** gradientRect(…, vertical), iconButton(icon, id, …) in the HUD; the slider's default and addAction(id, name, description, …) in the settings. */
    @Test
    void hudCanvasAndModuleSettings() throws Exception {
        try (Game game = Game.start(gameDir)) {
            game.run("join singleplayer Welt");
            String hud = game.run("hud");
            // The module sits at (200, 150), so the canvas's gradient at (0, 0) is drawn at
            // 200,150 in screen coordinates.
            assertTrue(hud.contains("gradient 200,150 40x10 #ffff0000..#ff0000ff\n"), hud);
            // The icon button at canvas x 50 starts at 250,150; the test expects the 12x12 icon 4
            // in from that corner, at 254,154.
            assertTrue(hud.contains("image priderix:textures/gui/heldix/icons_small.png 254,154 12x12\n"), hud);

            game.run("press key.priderix.menu");
            game.run("tick 2");
            game.run("click 130 38");
            game.run("tick 5");
            game.click(game.run("screen"), "Addons", 3, 3);
            game.run("tick 10");
            game.click(game.run("screen"), "Probe", 111, -25);
            game.run("tick 10");
            String settings = game.run("screen");
            // The slider's default of 0.5 is shown with a decimal comma.
            assertTrue(settings.contains("\"Größe\"") && settings.contains("\"0,5\""), settings);
            // The regex demands this order in the dump: the action's name, its description, then
            // the name again drawn in #ffffffff.
            assertTrue(settings.matches("(?s).*\"Zurücksetzen\".*\"Setzt alles zurück\".*\"Zurücksetzen\" #ffffffff.*"), settings);
        }
    }
}
