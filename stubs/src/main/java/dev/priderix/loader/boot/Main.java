// Stand-in for the Heldix Loader's start (the host's part): finds the mods, builds the game class loader, hands over.
package dev.priderix.loader.boot;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * {@code java -cp <stubs jar>:<libraries> dev.priderix.loader.boot.Main [<game dir>] [--username <name>]
 * [--uuid <uuid>] [--accessToken <token>]}, commands on standard input. The game dir is the first
 * plain argument, else {@code --gameDir <dir>}, else the system property heldix.gameDir, else the
 * working directory. The mods are the jars in {@code <game dir>/mods}.
 *
 * <p>This class and {@link GameClassLoader} run in the application class loader and touch no game,
 * mod or loader-API class: those are all loaded by the game class loader, starting with {@link Boot}.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Throwable {
        Path gameDir = gameDir(args).toAbsolutePath().normalize();
        Files.createDirectories(gameDir.resolve("mods"));
        List<Path> jars;
        try (Stream<Path> files = Files.list(gameDir.resolve("mods"))) {
            jars = files.filter(p -> p.getFileName().toString().endsWith(".jar") && Files.isRegularFile(p))
                    .sorted().toList();
        }
        List<URL> urls = new ArrayList<>();
        urls.add(gameJar());
        for (Path jar : jars) urls.add(jar.toUri().toURL());

        GameClassLoader loader = new GameClassLoader(urls.toArray(URL[]::new), Main.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        Consumer<BiFunction<String, byte[], byte[]>> install = loader::setTransform;
        int status;
        try {
            Class<?> boot = Class.forName("dev.priderix.loader.boot.Boot", true, loader);
            status = (int) boot.getMethod("run", Path.class, List.class, String[].class, Consumer.class)
                    .invoke(null, gameDir, jars, args, install);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        System.exit(status);
    }

    static Path gameDir(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir") && i + 1 < args.length) return Path.of(args[i + 1]);
            if (args[i].startsWith("--")) i++;
            else return Path.of(args[i]);
        }
        String property = System.getProperty("heldix.gameDir");
        return Path.of(property != null && !property.isBlank() ? property : "");
    }

    /** Where the game's classes are: the jar (or class folder) this class came from. */
    private static URL gameJar() throws IOException {
        try {
            return Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toUri().toURL();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
