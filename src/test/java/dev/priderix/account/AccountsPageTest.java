/*
 * Drives the accounts page of the mod's menu in a game JVM started the way the launcher starts it:
 * launcher port and token as system properties, and the main account's name, UUID and token as
 * arguments. Screens come back as text dumps. `find` pairs a label with an account's row by its y
 * coordinate, and `click` clicks 3 pixels inside that text and then runs two ticks. Each test
 * checks the page after switching, adding an account, losing the launcher, or starting without it.
 */
package dev.priderix.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.priderix.Game;
import dev.priderix.stub.launcher.LauncherStandIn;
import dev.priderix.stub.launcher.LauncherStandIn.Account;
import dev.priderix.stub.service.HeldixService;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Heldix menu's accounts page, with the game started by the launcher (stand-in) and without it. */
class AccountsPageTest {
    private static final Duration LONG = Duration.ofSeconds(20);
    private static final String TITLE = "screen net.minecraft.client.gui.screens.TitleScreen";

    @TempDir
    Path gameDir;

    private final Account main = Account.microsoft("HeldixSpieler");
    private final Account alex = Account.microsoft("Alex");
    /**
     * Port 0 means the port is chosen at start. The token must match the `-Dheldix.launcher.token`
     * value in `startWithLauncher`, and `main` is listed first.
     */
    private final LauncherStandIn launcher = new LauncherStandIn(0, "geheim", List.of(main, alex));

    @AfterEach
    void stopLauncher() {
        // Closed after every test, including the one that already quit the launcher.
        launcher.close();
    }

    @Test
    void listsTheAccountsAndSwitchesOnTheTitleScreen() throws Exception {
        try (HeldixService service = new HeldixService().start(0);
             Game game = startWithLauncher(service)) {
            String page = openFromTitle(game);
            assertTrue(inRow(page, "HeldixSpieler", "Im Spiel") && inRow(page, "Alex", "Wechseln"), page);

            click(game, button(page, "Alex", "Wechseln"));
            // "Im Spiel" marks the account whose UUID the game now plays with.
            String switched = game.await("screen", s -> inRow(s, "Alex", "Im Spiel"), LONG);
            assertTrue(inRow(switched, "HeldixSpieler", "Wechseln"), switched);
            game.run("key escape");
            // Escape leaves the page; polling waits until the dump is the title screen again.
            String title = game.await("screen", s -> s.startsWith(TITLE), LONG);
            assertTrue(title.contains("\"Alex\"") && !title.contains("\"HeldixSpieler\""), title);
            // The launcher itself must also record Alex as its active account.
            assertEquals(alex.id(), launcher.activeId());
            // Written by the fields AccountPatches made writable, not by reflection forcing final fields.
            assertFalse(Game.logFile(gameDir).contains("Felder noch final"), Game.logFile(gameDir));
            // Social.accountChanged: the Heldix service sees the new account.
            game.await("tick 5", s -> service.connected(alex.uuid()), LONG);
        }
    }

    @Test
    void leavesTheWorldAndSwitches() throws Exception {
        // Passing null writes an empty `serviceUrl`, so these tests run without the service.
        try (Game game = startWithLauncher(null)) {
            game.run("join singleplayer Welt");
            game.run("press key.priderix.menu");
            game.run("tick 2");
            // Inside a world, the player's name in the menu opens the accounts page, which then
            // offers leaving the world instead of a plain switch.
            click(game, at(game.run("screen"), "HeldixSpieler"));
            String page = game.await("screen", s -> s.contains("\"Welt verlassen und wechseln\""), LONG);
            click(game, button(page, "Alex", "Welt verlassen und wechseln"));
            // The second click confirms the question that now stands in Alex's row.
            click(game, button(game.run("screen"), "Alex", "Wirklich verlassen?"));
            // Out of the world, on the title screen, as Alex.
            game.await("screen", s -> s.startsWith(TITLE) && s.contains("\"Alex\""), LONG);
        }
    }

    @Test
    void addsAnAccountThroughTheLaunchersSignIn() throws Exception {
        try (Game game = startWithLauncher(null)) {
            // Queued before the click, so the launcher answers the game's add request with this
            // account.
            launcher.queueSignIn(Account.microsoft("Neuling"));
            click(game, button(openFromTitle(game), "Konto hinzufügen", "Hinzufügen"));
            // The new account shows as the one in play, and the other two show switch buttons.
            String page = game.await("screen", s -> inRow(s, "Neuling", "Im Spiel"), LONG);
            assertTrue(inRow(page, "HeldixSpieler", "Wechseln") && inRow(page, "Alex", "Wechseln"), page);
        }
    }

    @Test
    void showsWhenTheLauncherGoesAway() throws Exception {
        try (Game game = startWithLauncher(null)) {
            openFromTitle(game);
            // The launcher goes away while the page is open; the page must say so and drop its
            // switch buttons.
            launcher.quit();
            String page = game.await("screen", s -> s.contains("Der Launcher ist nicht mehr verbunden"), LONG);
            assertFalse(page.contains("\"Wechseln\""), page);
        }
    }

    @Test
    void withoutTheLauncherThereIsNoAccountsPage() throws Exception {
        // No launcher properties and no UUID, so the game has no launcher link.
        try (Game game = Game.start(gameDir, List.of("--username", "HeldixSpieler"))) {
            String title = game.run("screen");
            // The profile chip opens nothing, and the profile section (Cape, Cosmetics, ...) has no "Konten".
            click(game, at(title, "HeldixSpieler"));
            assertTrue(game.run("screen").startsWith(TITLE));
            // Reuses the title dump because the previous click left the title screen unchanged.
            click(game, at(title, "Cosmetics"));
            String menu = game.run("screen");
            assertTrue(menu.contains("\"Freunde\"") && !menu.contains("\"Konten\""), menu);
        }
    }

    private Game startWithLauncher(HeldixService service) throws Exception {
        launcher.start();
        Game.serviceAt(gameDir, service == null ? "" : service.baseUrl());
        // Started as the launcher starts it: with its active account and that account's token.
        Game game = Game.start(gameDir, List.of("--username", main.name(), "--uuid", main.uuid().toString(),
                        "--accessToken", main.accessToken()),
                "-Dheldix.launcher.port=" + launcher.port(), "-Dheldix.launcher.token=geheim");
        // Polls with `wait 50` until the game's stderr log reports the launcher connection.
        game.await("wait 50", s -> Game.logFile(gameDir).contains("Launcher verbunden"), LONG);
        return game;
    }

    /** Clicks the name on the title screen's profile chip and waits for the accounts page with its accounts. */
    private static String openFromTitle(Game game) {
        click(game, at(game.run("screen"), "HeldixSpieler"));
        // Both strings must be drawn: the heading alone can appear before the launcher has sent
        // the accounts.
        return game.await("screen", s -> s.contains("\"Konten\"") && s.contains("\"Wechseln\""), LONG);
    }

    /** The position of the first drawn text {@code label}. */
    private static int[] at(String screen, String label) {
        // Unlike `Game.at`, only non-negative coordinates match here.
        Matcher m = Pattern.compile("text (\\d+),(\\d+) \"" + Pattern.quote(label) + "\"").matcher(screen);
        assertTrue(m.find(), "no \"" + label + "\" in\n" + screen);
        // Adding 3 moves the click from the text's corner onto the text itself.
        return new int[] {Integer.parseInt(m.group(1)) + 3, Integer.parseInt(m.group(2)) + 3};
    }

    /** The text {@code label} in the row of {@code name} (drawn up to 20 below the name), or null. */
    private static int[] find(String screen, String name, String label) {
        // Every place the name is drawn is tried as a row, so an earlier copy of the name, such as
        // the profile chip, does not hide the row.
        Matcher row = Pattern.compile("text \\d+,(\\d+) \"" + Pattern.quote(name) + "\"").matcher(screen);
        while (row.find()) {
            int top = Integer.parseInt(row.group(1));
            Matcher m = Pattern.compile("text (\\d+),(\\d+) \"" + Pattern.quote(label) + "\"").matcher(screen);
            while (m.find()) {
                int y = Integer.parseInt(m.group(2));
                // For example, with the name at y 40 and the label at y 52: 40 ≤ 52 < 60, so this
                // returns (x + 3, 55).
                if (y >= top && y < top + 20) return new int[] {Integer.parseInt(m.group(1)) + 3, y + 3};
            }
        }
        return null;
    }

    private static boolean inRow(String screen, String name, String label) {
        return find(screen, name, label) != null;
    }

    private static int[] button(String screen, String name, String label) {
        int[] at = find(screen, name, label);
        if (at == null) throw new AssertionError("no \"" + label + "\" beside " + name + " in\n" + screen);
        return at;
    }

    private static void click(Game game, int[] at) {
        game.run("click " + at[0] + " " + at[1]);
        // Two ticks let the game react to the click before the next dump.
        game.run("tick 2");
    }
}
