/*
 * Base for the cosmetics tests: each test instance gets a temp game dir and a started stub
 * service, which JUnit closes after the test. online starts the game signed in as Alex with ME's
 * UUID on that service. scrolledDown and click work only on the text the screen command returns,
 * in which each drawn element is a line with its kind, position and optional size.
 */
package dev.priderix.cosmetic;

import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.io.TempDir;

import dev.priderix.Game;
import dev.priderix.stub.service.HeldixService;

/** The cosmetics tests' game dir and service, the game with a Microsoft account ({@link #ME}) on an in-process Heldix service, and clicks on what a screen drew. */
abstract class Online {
    /**
     * The UUID the signed-in game uses; tests query the service's profile for it.
     */
    static final UUID ME = UUID.fromString("7c1e4a52-3b0d-4f6e-9a21-5d8c0b9e4f13");
    static final Duration WAIT = Duration.ofSeconds(30);

    @TempDir
    Path gameDir;
    @AutoClose
    final HeldixService svc = new HeldixService().start(0);

    /** Starts the game on {@code svc}; returns once its realtime channel is up. */
    Game online() {
        return Game.signedIn(gameDir, svc, "Alex", ME);
    }

    /** Scrolls the open screen to its end and draws it, again and again until the drawing matches (30 s at most). */
    static String scrolledDown(Game game, Predicate<String> done) {
        long end = System.nanoTime() + 30_000_000_000L;
        while (true) {
            // Scrolls again on every pass because content loaded after an earlier scroll may not
            // have been scrolled yet.
            game.run("scroll 240 200 -30");
            String screen = game.run("screen");
            if (done.test(screen)) return screen;
            if (System.nanoTime() > end) throw new AssertionError("not drawn within 30 s:\n" + screen);
            game.run("wait 100");
        }
    }

    /** Clicks the middle of the first text or image drawn on {@code screen} whose line contains {@code what}. */
    static void click(Game game, String screen, String what) {
        // Matches lines indented two spaces that start with "text" or "image <name>", then x,y and
        // an optional WxH.
        Pattern place = Pattern.compile("^  (?:text|image \\S+) (\\d+),(\\d+)(?: (\\d+)x(\\d+))?");
        for (String line : screen.split("\n")) {
            Matcher m = place.matcher(line);
            // The first line that both contains the text and matches the pattern is clicked; all
            // others are skipped.
            if (!line.contains(what) || !m.find()) continue;
            // With a size the click goes to the middle: "image ... 100,40 54x54" gives 127,67;
            // text has no size, so the click lands 4 pixels right of and below its origin.
            int x = Integer.parseInt(m.group(1)) + (m.group(3) == null ? 4 : Integer.parseInt(m.group(3)) / 2);
            int y = Integer.parseInt(m.group(2)) + (m.group(4) == null ? 4 : Integer.parseInt(m.group(4)) / 2);
            game.run("click " + x + " " + y);
            return;
        }
        throw new AssertionError(what + " not drawn:\n" + screen);
    }
}
