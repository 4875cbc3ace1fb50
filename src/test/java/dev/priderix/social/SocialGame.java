package dev.priderix.social;

import dev.priderix.Game;
import dev.priderix.stub.service.HeldixService;

import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The social tests' service, Bob (a second player over HTTP) and game (static dir: one game serves a class's steps
 * in order); the game signed in with a Microsoft-like account against an in-process service, and clicks by label.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
abstract class SocialGame {
    static final Duration TIMEOUT = Duration.ofSeconds(20);
    /** The y of the sub page tabs (Freunde, Party, Nachrichten, ...) in the Heldix window. */
    static final int TABS = 124;

    @TempDir
    static Path gameDir;
    @AutoClose
    final HeldixService service = new HeldixService().start(0);
    @AutoClose
    final Peer bob = Peer.signIn(service, "Bob");
    @AutoClose
    Game game;

    /** Starts Alice's game ({@code alice}) on the service, with a 960×540 GUI, and waits until it is connected. */
    Game alice(UUID alice) {
        return Game.signedIn(Game.options(gameDir, "guiScale:1\n"), service, "Alice", alice);
    }

    /** Alice ({@code alice}) at the service as Bob's friend, and her game. */
    Game aliceWithBob(UUID alice) {
        service.addUser(alice, "Alice");
        service.social.befriend(alice, bob.uuid);
        return alice(alice);
    }

    /** Lets the game tick until {@code done} holds. */
    static void until(Game game, BooleanSupplier done) {
        game.await("tick 2", out -> done.getAsBoolean(), TIMEOUT);
    }

    /** Waits until the open screen shows {@code text} (a quoted label, as drawn) and returns the screen. */
    static String shows(Game game, String text) {
        return game.await("tick 1\nscreen", out -> out.contains("\"" + text + "\""), TIMEOUT);
    }

    /** Like {@link #shows}, scrolling the page down a little between looks. */
    static String scrollsTo(Game game, String text) {
        long end = System.nanoTime() + TIMEOUT.toNanos();
        while (System.nanoTime() < end) {
            String screen = game.run("screen");
            if (screen.contains("\"" + text + "\"")) return screen;
            game.run("scroll 480 300 -2");
            game.run("tick 1");
            game.run("wait 100");
        }
        throw new AssertionError("\"" + text + "\" not shown:\n" + game.run("screen"));
    }

    static String hides(Game game, String text) {
        return game.await("tick 1\nscreen", out -> !out.contains("\"" + text + "\""), TIMEOUT);
    }

    /** Clicks the topmost label {@code text} once it stands still (screens slide in). */
    static void click(Game game, String text) {
        click(game, text, -1);
    }

    /** Clicks the label {@code text} closest to {@code nearY} (the topmost one for {@code nearY < 0}). */
    static void click(Game game, String text, int nearY) {
        Pattern label = Pattern.compile("text (\\d+),(\\d+) \"" + Pattern.quote(text) + "\"");
        long end = System.nanoTime() + TIMEOUT.toNanos();
        int[] last = null;
        while (System.nanoTime() < end) {
            int[] at = null;
            Matcher m = label.matcher(game.run("screen"));
            while (m.find()) {
                int x = Integer.parseInt(m.group(1));
                int y = Integer.parseInt(m.group(2));
                if (at == null || (nearY < 0 ? y < at[1] : Math.abs(y - nearY) < Math.abs(at[1] - nearY)))
                    at = new int[] {x, y};
            }
            if (at != null && last != null && at[0] == last[0] && at[1] == last[1]) {
                game.run("click " + (at[0] + 2) + " " + (at[1] + 3));
                game.run("tick 1");
                return;
            }
            last = at;
            game.run("tick 1");
            game.run("wait 100");
        }
        throw new AssertionError("no label \"" + text + "\" on the screen:\n" + game.run("screen"));
    }

    /** The y of the label {@code text} on the open screen, -1 without it. */
    static int yOf(Game game, String text) {
        Matcher m = Pattern.compile("text \\d+,(\\d+) \"" + Pattern.quote(text) + "\"").matcher(game.run("screen"));
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }
}
