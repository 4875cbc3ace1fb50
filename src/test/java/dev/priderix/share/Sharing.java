package dev.priderix.share;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.priderix.Game;
import dev.priderix.stub.service.HeldixService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.io.TempDir;

/** What the world-sharing tests share: the service and host, a signed-in game, clicks by label, sharing a world, raw guests. */
abstract class Sharing {
    static final Duration LONG = Duration.ofSeconds(30);
    private static final Pattern ADDRESS = Pattern.compile("[a-z2-9]{6}\\.welt\\.localhost:\\d+");
    private static final Pattern ICON = Pattern.compile("icons_small\\.png (\\d+),(\\d+) ");
    private static final Pattern TEXT = Pattern.compile("text (-?\\d+),(-?\\d+) \"(.*)\" #");

    @TempDir
    Path dir;
    @AutoClose
    final HeldixService service = new HeldixService().start(0);
    final UUID hostId = UUID.randomUUID();

    /** The game (in {@code <dir>/<folder>}) of a player with a Microsoft account (name and UUID), signed in to the service. */
    Game signedIn(String folder, String name, UUID uuid) {
        // GUI scale 1: a 960×540 GUI has room for the pause menu's card of the shared world.
        return Game.signedIn(Game.options(dir.resolve(folder), "guiScale:1\n"), service, name, uuid);
    }

    /** The host's game: Hosti, signed in. */
    Game host() {
        return signedIn("host", "Hosti", hostId);
    }

    /** Ticks and draws the open screen until its texts match; returns the texts (one per line). */
    static String screen(Game game, Predicate<String> done) {
        long end = System.nanoTime() + LONG.toNanos();
        while (true) {
            game.run("tick");
            String texts = game.run("screen").lines().filter(line -> line.startsWith("screen") || line.contains("text ") || line.contains("icons_small"))
                    .collect(Collectors.joining("\n"));
            if (done.test(texts)) return texts;
            assertTrue(System.nanoTime() < end, "not reached within " + LONG + ":\n" + texts);
            game.run("wait 100");
        }
    }

    /** Clicks the text {@code label} on the open screen (or the first text that starts with it). */
    static void click(Game game, String label) {
        String screen = screen(game, text -> find(text, label) != null);
        Matcher text = find(screen, label);
        game.run("click " + (Integer.parseInt(text.group(1)) + 2) + " " + (Integer.parseInt(text.group(2)) + 2));
        game.run("tick");
    }

    /** Clicks an icon in the row of the text that starts with {@code label}, counted from the right (0: the last one). */
    static void clickIcon(Game game, String label, int fromRight) {
        String screen = screen(game, text -> find(text, label) != null);
        int row = Integer.parseInt(find(screen, label).group(2));
        List<int[]> icons = new ArrayList<>();
        for (Matcher icon = ICON.matcher(screen); icon.find(); ) {
            int x = Integer.parseInt(icon.group(1));
            int y = Integer.parseInt(icon.group(2));
            if (Math.abs(y - row) <= 8) icons.add(new int[] {x, y});
        }
        icons.sort((a, b) -> b[0] - a[0]);
        game.run("click " + (icons.get(fromRight)[0] + 2) + " " + (icons.get(fromRight)[1] + 2));
        game.run("tick");
    }

    /** The text that is {@code label}, else the first that starts with it (a cut-off label). */
    private static Matcher find(String screen, String label) {
        Matcher first = null;
        for (String line : screen.split("\n")) {
            Matcher text = TEXT.matcher(line);
            if (!text.find() || !text.group(3).startsWith(label)) continue;
            if (text.group(3).equals(label)) return text;
            if (first == null) first = text;
        }
        return first;
    }

    /** Joins the singleplayer world "Welt", shares it through the pause menu and returns its address. */
    static String share(Game game) {
        game.run("join singleplayer Welt");
        game.run("pause");
        click(game, "Welt teilen");
        click(game, "Teilen starten");
        Matcher address = ADDRESS.matcher(screen(game, text -> text.contains("Geöffnet")));
        assertTrue(address.find());
        return address.group();
    }

    /** The port the host's world is open on in the LAN (from the game's log). */
    static int lanPort(Path gameDir) {
        Matcher serving = Pattern.compile("Started serving on 127\\.0\\.0\\.1:(\\d+)").matcher(Game.logFile(gameDir));
        int port = -1;
        while (serving.find()) port = Integer.parseInt(serving.group(1));
        return port;
    }

    /** A request to the service as this player would send it. */
    static HttpResponse<String> call(HeldixService service, UUID uuid, String name, String method, String path, String body)
            throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(service.baseUrl() + path))
                .header("Authorization", "Bearer " + service.signIn(uuid, name))
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    static int port(String address) {
        return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    }

    /** A guest speaking the stand-in's line protocol, as a plain Minecraft client would. */
    static final class Guest implements AutoCloseable {
        private static final String CLOSED = "\u0000closed";
        private final Socket socket;
        private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

        Guest(int port, String login) throws IOException {
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                } catch (IOException ignored) {
                    // closed
                }
                lines.add(CLOSED);
            }, "guest");
            reader.setDaemon(true);
            reader.start();
            new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(login);
        }

        /** The server's next line (null when it closed). */
        String line() throws InterruptedException {
            String line = lines.poll(LONG.toSeconds(), TimeUnit.SECONDS);
            assertTrue(line != null, "no answer within " + LONG);
            return line == CLOSED ? null : line;
        }

        /** Lets the game run until the server sends a line starting with {@code prefix}; returns it. */
        String lineStarting(Game game, String prefix) throws InterruptedException {
            long end = System.nanoTime() + LONG.toNanos();
            while (System.nanoTime() < end) {
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                if (line == CLOSED) return null;
                if (line == null) game.run("tick");
                else if (line.startsWith(prefix)) return line;
            }
            throw new AssertionError("no line '" + prefix + "…' within " + LONG);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
