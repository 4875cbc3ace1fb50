/*
 * Starts the real game in a temp game directory with a given priderix.json, joins the singleplayer
 * world Welt and reads the text dumps that the "hud" and "screen" commands return. Game.at finds
 * where a text is drawn, or gives null, so the assertions check pixel places on the 480×270 GUI
 * the numbers assume, the texts shown and what the game saved to its config files. start ticks and
 * draws one frame first, because elements know their size only after they have been drawn. Each
 * test closes its Game through try-with-resources.
 */
package dev.priderix.hud;

import static dev.priderix.Game.at;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.priderix.Game;
import dev.priderix.LineServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HUD in a singleplayer world: its modules and their keys, the editor, the pointer, pins and notifications. */
class HudTest {
    /** A waypoint 20 blocks ahead of the spawn and a little to the side, so its pin is on screen. */
    private static final String TOWER = """
            {"welt:Welt": [{"name": "Turm", "x": 6, "y": 0, "z": 20, "dimension": "minecraft:overworld",
                            "color": -1, "visible": true}]}""";

    @TempDir
    Path gameDir;

    /**
     * Game.config writes priderix.json into gameDir, and its result is what Game.start is given.
     */
    private Game start(String config) throws Exception {
        Game game = Game.start(Game.config(gameDir, config));
        game.run("join singleplayer Welt");
        game.run("tick 2");
        // One frame, so the elements know their size and place.
        game.run("hud");
        return game;
    }

    /**
     * Reads the module entry from the file on disk, so a check sees only what the game has saved.
     */
    private JsonObject module(String id) throws Exception {
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/priderix.json")))
                .getAsJsonObject().getAsJsonObject("modules").getAsJsonObject(id);
    }

    @Test
    void modulesSitAtTheirAnchors() throws Exception {
        // FPS is stored at the bottom-right anchor, 4 px in from both edges; CPS only with the old raw
        // coordinates; the coordinates keep their default.
        try (Game game = start("""
                {"modules": {"fps": {"enabled": true, "anchor": "bottom_right", "anchorX": -4, "anchorY": -4},
                             "cps": {"enabled": true, "x": 300, "y": 200}}}""")) {
            String hud = game.run("hud");
            // The FPS panel is 42×14 with its text 4 px in and 3 px down.
            assertArrayEquals(new int[] {480 - 4 - 42 + 4, 270 - 4 - 14 + 3}, at(hud, "FPS"), hud);
            // CPS has no anchor, so its raw 300,200 is used, and its text 4 in and 3 down lands at
            // 304,203.
            assertArrayEquals(new int[] {304, 203}, at(hud, "CPS"), hud);
            assertArrayEquals(new int[] {8, 61}, at(hud, "X"), hud);
            // The raw position was moved onto an anchor and saved.
            assertEquals("bottom_center", module("cps").get("anchor").getAsString());
        }
    }

    @Test
    void toggleKeySwitchesAModuleWithANotification() throws Exception {
        try (Game game = start("{}")) {
            // One tick after each key press lets the game act on the key before the HUD is drawn.
            game.run("press key.priderix.module.togglesprint");
            game.run("tick 1");
            game.run("hud");
            String on = game.run("hud");
            // Toggle sprint's line sits at the bottom-left anchor.
            assertArrayEquals(new int[] {8, 270 - 4 - 14 + 3}, at(on, "Sprint"), on);
            assertTrue(on.contains("\"Dauersprint\"") && on.contains("\"Eingeschaltet\""), on);

            game.run("press key.priderix.module.togglesprint");
            game.run("tick 1");
            String off = game.run("hud");
            // at gives null when the text is not drawn, so the Sprint line has gone.
            assertNull(at(off, "Sprint"), off);
            // The new toast replaces the one with the same title instead of stacking.
            assertTrue(off.contains("\"Ausgeschaltet\"") && !off.contains("\"Eingeschaltet\""), off);
            // Splitting on the quoted title leaves one more piece than the number of times it
            // occurs, so 1 means exactly one toast.
            assertEquals(1, off.split("\"Dauersprint\"").length - 1, off);
            assertFalse(module("togglesprint").get("enabled").getAsBoolean());

            // Slid in, it rests 6 px from the right edge (190 wide, text 30 in), and it is gone after 4.5 s.
            game.run("wait 300");
            // After the 300 ms wait, the toast's text x is 480−6−190+30 = 314.
            assertEquals(480 - 6 - 190 + 30, at(game.run("hud"), "Dauersprint")[0]);
            // await draws again and again until the toast is gone; 10 s leaves room over its 4.5
            // s.
            game.await("hud", hud -> !hud.contains("Ausgeschaltet"), Duration.ofSeconds(10));
        }
    }

    @Test
    void toggleSprintSprintsWithoutTheKey() throws Exception {
        try (Game game = start("""
                {"modules": {"togglesprint": {"enabled": true, "x": 4, "y": 9999}}}""")) {
            // Sprinting needs forward movement, and two ticks let the player start.
            game.run("hold key.forward");
            game.run("tick 2");
            String sprinting = game.run("hud");
            assertTrue(sprinting.contains("\"Sprint\"") && sprinting.contains("\"Dauersprint\""), sprinting);
            // The sprint key now switches it off.
            game.run("press key.sprint");
            game.run("tick 2");
            assertNull(at(game.run("hud"), "Sprint"));
        }
    }

    @Test
    void zoomKeyAndWheelNarrowTheView() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/priderix-waypoints.json"), TOWER);
        // With zoomSmooth off, the places measured after two ticks come from a settled zoom.
        try (Game game = start("{\"zoomSmooth\": false}")) {
            // The pin's label moves away from the screen's centre as the view narrows.
            int plain = at(game.run("hud"), "Turm  22 m")[0];
            game.run("hold key.priderix.zoom");
            game.run("tick 2");
            int zoomed = at(game.run("hud"), "Turm  22 m")[0];
            // One wheel step down at the screen's centre widens the zoom a little while the key is
            // still held.
            game.run("scroll 240 135 -1");
            game.run("tick 2");
            int wider = at(game.run("hud"), "Turm  22 m")[0];
            // The label sits left of the centre, so a smaller x is farther out. The narrowest zoom
            // gives the smallest x, and even the wider zoom stays more than 100 px from the plain
            // place.
            assertTrue(zoomed < wider && wider < plain - 100, plain + " " + zoomed + " " + wider);
            game.run("release key.priderix.zoom");
            game.run("tick 2");
            // Once the key is released, the label returns to exactly the unzoomed x.
            assertEquals(plain, at(game.run("hud"), "Turm  22 m")[0]);
        }
    }

    @Test
    void waypointKeySetsAWaypoint() throws Exception {
        try (Game game = start("{}")) {
            game.run("press key.priderix.waypoint");
            game.run("tick 1");
            String hud = game.run("hud");
            // The first waypoint gets the name Wegpunkt 1 and the player's place, 0 / 0 / 0.
            assertTrue(hud.contains("\"Wegpunkt gesetzt\"") && hud.contains("\"Wegpunkt 1 · 0 / 0 / 0\""), hud);
            // Waypoints are saved per world under the key welt:Welt, and the new one is the first
            // entry.
            JsonObject point = JsonParser.parseString(Files.readString(gameDir.resolve("config/priderix-waypoints.json")))
                    .getAsJsonObject().getAsJsonArray("welt:Welt").get(0).getAsJsonObject();
            assertEquals("Wegpunkt 1", point.get("name").getAsString());
        }
    }

    @Test
    void waypointKeyKeepsACopyOfAnUnreadableWaypointFile() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // Cutting off the last three characters leaves JSON that cannot be parsed.
        String broken = TOWER.substring(0, TOWER.length() - 3);
        Files.writeString(gameDir.resolve("config/priderix-waypoints.json"), broken);
        try (Game game = start("{}")) {
            game.run("press key.priderix.waypoint");
            game.run("tick 1");
            // Setting a waypoint writes the file, so the unreadable text has to be in .bak by
            // then.
            assertEquals(broken, Files.readString(gameDir.resolve("config/priderix-waypoints.json.bak")));
        }
    }

    @Test
    void builtInModulesShowWhatHappens() throws Exception {
        try (Game game = start("""
                {"modules": {"ping": {"enabled": true, "x": 4, "y": 40}, "keystrokes": {"enabled": true, "x": 4, "y": 100},
                             "crosshair": {"enabled": true}, "chat": {"enabled": true}}}""")) {
            // Two identical messages stack into one chat line with a count.
            game.run("chat hallo");
            game.run("chat hallo");
            game.run("hold key.forward");
            // One click at 100,100 while W is held.
            game.run("click 100 100");
            String hud = game.run("hud");
            assertTrue(hud.contains("\"1 · 0\""), "CPS counts the click:\n" + hud);
            assertTrue(hud.contains("\"lokal\""), "ping in singleplayer:\n" + hud);
            // The held W is drawn in #ffffffff and the idle A in #ffeef2f8.
            assertTrue(hud.contains("\"W\" #ffffffff") && hud.contains("\"A\" #ffeef2f8"), "keystrokes light up W:\n" + hud);
            assertFalse(hud.contains("hud/crosshair"), "the own crosshair replaces vanilla's:\n" + hud);
            // (?s) lets .* run across lines, and the chat line has to start with an [HH:MM] stamp.
            assertTrue(hud.matches("(?s).*\"\\[\\d\\d:\\d\\d] hallo \\(2×\\)\".*"), "chat stamps and stacks:\n" + hud);
        }
    }

    @Test
    void editorDragMovesSavesAndUndoes() throws Exception {
        try (Game game = start("{}")) {
            game.run("pause");
            game.run("tick 1");
            game.run("wait 400");
            game.click(game.run("screen"), "HUD-Editor", 0, 0);
            assertTrue(game.run("screen").startsWith("screen dev.priderix.screen.HudEditorScreen"));

            // The drag moves FPS by 180,140, taking its text from 8,7 to 188,147.
            game.run("drag 20 10 200 150");
            // A click without a move leaves no undo step, so one undo takes back the drag.
            game.run("click 200 150");
            game.run("key ctrl+z");
            assertArrayEquals(new int[] {8, 7}, at(game.run("screen"), "FPS"));
            game.run("key ctrl+y");
            String moved = game.run("screen");
            assertArrayEquals(new int[] {188, 147}, at(moved, "FPS"), moved);

            // After Fertig and escape, both the drawn HUD and the saved file have to hold the new
            // place.
            game.click(moved, "Fertig", 0, 0);
            game.run("key escape");
            game.run("tick 1");
            assertArrayEquals(new int[] {188, 147}, at(game.run("hud"), "FPS"));
            JsonObject fps = module("fps");
            // Moved near the middle, FPS is anchored at center; its stored x of 184 is the
            // panel's, 4 left of its text at 188.
            assertEquals("center", fps.get("anchor").getAsString());
            assertEquals(184, fps.get("x").getAsInt());
        }
    }

    @Test
    void hudAnswersThePointer() throws Exception {
        try (Game game = start("""
                {"modules": {"ping": {"enabled": true, "x": 4, "y": 40}}}""")) {
            // In the chat, clicking the coordinates writes them into the input line.
            game.run("press key.chat");
            game.run("tick 1");
            // 20,65 is on the coordinates line drawn at 8,61, and clicking it puts "0 0 0" into
            // the chat input at 4,258.
            game.run("click 20 65");
            assertTrue(game.run("screen").contains("text 4,258 \"0 0 0\""));
            game.run("key escape");

            // The HUD mode: FPS tells about itself and opens the performance page.
            game.run("press key.priderix.hudInteract");
            game.run("tick 1");
            // 20,10 is over the FPS text at 8,7.
            game.run("move 20 10");
            String hover = game.run("screen");
            assertTrue(hover.contains("\"Klick: Leistung und FPS-Boost\""), hover);
            game.run("click 20 10");
            assertTrue(game.run("screen").startsWith("screen dev.priderix.screen.HeldixMenuScreen \"Grafik\""));

            // Ping opens its settings; a switch there is saved.
            game.run("key escape");
            // 20,45 is over the ping text, which sits at 8,43 for its panel at 4,40.
            game.run("click 20 45");
            // The page has slid into place after 400 ms.
            game.run("wait 400");
            String settings = game.run("screen");
            int[] colored = at(settings, "Farbe nach Wert");
            // Clicks at x 429 on the label's row, 2 px below its top, which flips the setting.
            game.run("click 429 " + (colored[1] + 2));
            // Options are stored as strings, hence "false".
            assertEquals("false", module("ping").getAsJsonObject("options").get("colored").getAsString());
        }
    }

    @Test
    void f3ShowsTheModsEntryAlsoAfterARestart() throws Exception {
        // Both runs use the same game directory, so the second run starts with whatever the first
        // one saved.
        for (int run = 1; run <= 2; run++) {
            try (Game game = start("{}")) {
                game.run("key f3");
                String hud = game.run("hud");
                assertTrue(hud.contains("\"PrideRix 1.0.0  ·  Heldix Loader 1.4.0\""), "run " + run + ":\n" + hud);
            }
        }
    }

    @Test
    void aServerThatDoesNotEnforceSecureChatIsANotification() throws Exception {
        // The resources close in reverse order: the game first, then the server.
        try (LineServer server = new LineServer(); Game game = start("{}")) {
            game.run("join server " + server.address());
            game.run("tick 2");
            String hud = game.run("hud");
            // The notification's title, cut to its width.
            assertTrue(hud.contains("\"Chat messages can't be v"), hud);
        }
    }
}
