package dev.priderix;

import dev.priderix.stub.service.HeldixService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The game as a player runs it: the Heldix Loader stand-in's start ({@code dev.priderix.loader.boot.Main})
 * in its own JVM, with the mod's jar in {@code <game dir>/mods}, driven line by line through the game
 * loop's commands. {@link #run} returns what one command printed.
 */
public final class Game implements AutoCloseable {
    private static final String END = "wait 0";

    private final Process process;
    private final PrintWriter in;
    private final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
    /** Everything the game printed so far. */
    public final List<String> log = new ArrayList<>();

    private Game(Process process) {
        this.process = process;
        this.in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = process.inputReader(StandardCharsets.UTF_8)) {
                for (String line; (line = r.readLine()) != null; ) out.add(line);
            } catch (IOException ignored) {
            }
            out.add("\u0000eof");
        }, "game-output");
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the game in {@code gameDir}, with extra JVM options (e.g. {@code -Dheldix.launcher.port=...}). */
    public static Game start(Path gameDir, String... jvmOptions) {
        return start(gameDir, List.of(), jvmOptions);
    }

    /**
     * Starts the game with program arguments after the game dir (e.g. {@code --username <n> --uuid <u>}),
     * and waits the six ticks the loading overlay is up, as a player does.
     */
    public static Game start(Path gameDir, List<String> args, String... jvmOptions) {
        Game game = launch(gameDir, args, jvmOptions);
        game.run("tick 6");
        return game;
    }

    /** Starts the game and returns at once, with the loading overlay still up. */
    static Game launch(Path gameDir, List<String> args, String... jvmOptions) {
        try {
            installMod(gameDir);
            List<String> command = new ArrayList<>();
            command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
            command.addAll(List.of(jvmOptions));
            command.add("dev.priderix.loader.boot.Main");
            command.add(gameDir.toString());
            command.addAll(args);
            Process process = new ProcessBuilder(command)
                    .redirectError(gameDir.resolve("game.log").toFile()).start();
            Game game = new Game(process);
            game.until(line -> line.startsWith("started:"), Duration.ofSeconds(60));
            return game;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the game's config ({@code <game dir>/config/priderix.json}) before the start; returns the game dir. */
    public static Path config(Path gameDir, String json) {
        return write(gameDir, "config/priderix.json", json);
    }

    /** The config with only {@code serviceUrl}. */
    public static Path serviceAt(Path gameDir, String serviceUrl) {
        return config(gameDir, "{\"serviceUrl\": \"" + serviceUrl + "\"}");
    }

    /** Writes the game's {@code options.txt} (e.g. {@code guiScale:1\n}) before the start; returns the game dir. */
    public static Path options(Path gameDir, String options) {
        return write(gameDir, "options.txt", options);
    }

    private static Path write(Path gameDir, String file, String text) {
        try {
            Files.createDirectories(gameDir.resolve(file).getParent());
            Files.writeString(gameDir.resolve(file), text);
            return gameDir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the game with the Microsoft account {@code name}/{@code uuid} on {@code service}; returns once it is connected there. */
    public static Game signedIn(Path gameDir, HeldixService service, String name, UUID uuid) {
        serviceAt(gameDir, service.baseUrl());
        Game game = start(gameDir, List.of("--username", name, "--uuid", uuid.toString(), "--accessToken", "token"));
        // The mod starts before the client exists; Social looks at the account again every 100 ticks.
        game.await("tick 20", out -> service.connected(uuid), Duration.ofSeconds(30));
        return game;
    }

    /** The game's stderr log ({@code <game dir>/game.log}). */
    public static String logFile(Path gameDir) {
        try {
            return Files.readString(gameDir.resolve("game.log"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Where {@code drawn} (what {@code screen} or {@code hud} printed) drew the text {@code label} first, or null. */
    public static int[] at(String drawn, String label) {
        Matcher m = Pattern.compile("text (-?\\d+),(-?\\d+) \"" + Pattern.quote(label) + "\"").matcher(drawn);
        return m.find() ? new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))} : null;
    }

    /** Clicks {@code dx, dy} away from where {@code drawn} drew the text {@code label}. */
    public void click(String drawn, String label, int dx, int dy) {
        int[] at = at(drawn, label);
        if (at == null) throw new AssertionError("no \"" + label + "\" drawn:\n" + drawn);
        run("click " + (at[0] + dx) + " " + (at[1] + dy));
    }

    /** Lets the game run, without ticks, until {@code done} holds (30 s at most). */
    public void until(BooleanSupplier done) {
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("not reached within 30 s");
            run("wait 100");
        }
    }

    /** Writes the mod's jar (its classes and resources, as the build made them) into {@code <game dir>/mods}. */
    static void installMod(Path gameDir) throws IOException {
        Path classes = Path.of(PrideRix.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        Files.createDirectories(gameDir.resolve("mods"));
        try (OutputStream file = Files.newOutputStream(gameDir.resolve("mods/priderix.jar"));
             JarOutputStream jar = new JarOutputStream(file);
             Stream<Path> files = Files.walk(classes)) {
            for (Path path : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jar.putNextEntry(new JarEntry(classes.relativize(path).toString().replace('\\', '/')));
                Files.copy(path, jar);
                jar.closeEntry();
            }
        }
    }

    /** Runs one command and returns what it printed. */
    public String run(String command) {
        in.println(command);
        in.println(END);
        StringBuilder text = new StringBuilder();
        until(line -> {
            if (line.equals("> " + END)) return true;
            if (!line.equals("> " + command)) text.append(line).append('\n');
            return false;
        }, Duration.ofSeconds(60));
        return text.toString();
    }

    /** Runs {@code command} again and again (with a pause between) until what it printed matches. */
    public String await(String command, Predicate<String> done, Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        String text;
        do {
            text = run(command);
            if (done.test(text)) return text;
            run("wait 100");
        } while (System.nanoTime() < end);
        throw new AssertionError("not reached within " + timeout + "; last output of '" + command + "':\n" + text);
    }

    private void until(Predicate<String> done, Duration timeout) {
        try {
            long end = System.nanoTime() + timeout.toNanos();
            while (true) {
                String line = out.poll(Math.max(1, end - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (line == null) throw new AssertionError("the game did not answer within " + timeout);
                if (line.equals("\u0000eof")) throw new AssertionError("the game ended:\n" + String.join("\n", log));
                log.add(line);
                if (done.test(line)) return;
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() throws InterruptedException {
        in.println("quit");
        in.close();
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
