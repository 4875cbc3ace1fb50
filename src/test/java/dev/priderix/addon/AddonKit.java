/*
 * Builds addon jars for the addon tests and opens the Heldix menu on one of its addon tabs.
 * example reads the example addon's Java sources and manifest from the sibling module, puts the
 * given version into the manifest, and hands both to jar. jar writes each source into a package
 * folder, compiles them with the system Java compiler against the test classpath, and zips the
 * class files with heldix.addon.json into the target jar. page sends a fixed sequence of game
 * commands, with ticks between them so each screen has opened before the next click lands.
 */
package dev.priderix.addon;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import dev.priderix.Game;

/**
 * For the addon tests: addon jars (sources compiled against the addon API with javax.tools, plus
 * heldix.addon.json) and the Heldix menu's addon pages.
 */
final class AddonKit {
    /** The example addon's sources and manifest (module example-addon; the mod builds before it). */
    static final Path EXAMPLE = Path.of("../example-addon/src/main").toAbsolutePath().normalize();

    /**
     * Holds only static helpers and is never instantiated.
     */
    private AddonKit() {
    }

    /** The example addon as its build makes it, with this version in its manifest. */
    static Path example(Path jar, String version) {
        // The try closes the walk's directory stream; every .java file under java is read, in walk
        // order.
        try (Stream<Path> files = Files.walk(EXAMPLE.resolve("java"))) {
            List<String> sources = new ArrayList<>();
            for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) sources.add(Files.readString(file));
            // Only the quoted literal "1.0.0" is replaced, so version "1.1.0" turns every "1.0.0"
            // string value into "1.1.0"; a manifest without that literal keeps its own version.
            String manifest = Files.readString(EXAMPLE.resolve("resources/heldix.addon.json"))
                    .replace("\"1.0.0\"", "\"" + version + "\"");
            return jar(jar, manifest, sources.toArray(String[]::new));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A jar with this manifest and these Java sources (each with a package line and one top-level class). */
    static Path jar(Path jar, String manifest, String... sources) {
        try {
            // built beside the jar's folder, inside the test's game dir
            Path build = Files.createTempDirectory(Files.createDirectories(jar.toAbsolutePath().getParent()).getParent(), "addon-build");
            Path src = build.resolve("src"), classes = Files.createDirectories(build.resolve("classes"));
            // Compiling against this JVM's classpath lets addon sources refer to the addon API
            // types, as the throwing entry class in AddonsTest does.
            List<String> args = new ArrayList<>(List.of("-d", classes.toString(), "-cp", System.getProperty("java.class.path")));
            for (String source : sources) {
                // Requires the source to begin with its package line: "package wirft; ..." gives
                // "wirft", so the file goes under src/wirft.
                String pkg = source.replaceAll("(?s)^\\s*package\\s+([\\w.]+);.*", "$1");
                // The first word after "class" names the file, e.g. Wirft.java, because javac
                // requires a public class to sit in a file of its name.
                String name = source.replaceAll("(?s).*?\\bclass\\s+(\\w+).*", "$1");
                Path file = src.resolve(pkg.replace('.', '/')).resolve(name + ".java");
                Files.createDirectories(file.getParent());
                Files.writeString(file, source);
                args.add(file.toString());
            }
            // With no sources the compiler never runs and the jar holds only the manifest, as for
            // uhr.jar; any nonzero result fails the test.
            if (sources.length > 0 && ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)) != 0) {
                throw new IllegalStateException("addon sources do not compile");
            }
            // Writing the manifest into the classes folder puts it at the jar root beside the
            // class files.
            Files.writeString(classes.resolve("heldix.addon.json"), manifest);
            try (OutputStream out = Files.newOutputStream(jar); JarOutputStream zip = new JarOutputStream(out);
                 Stream<Path> files = Files.walk(classes)) {
                // Only regular files become entries, so the jar has no directory entries; sorting
                // makes the entry order the same on every run.
                for (Path path : files.filter(Files::isRegularFile).sorted().toList()) {
                    // Backslashes become slashes so entry names built from Windows paths are valid
                    // jar names.
                    zip.putNextEntry(new JarEntry(classes.relativize(path).toString().replace('\\', '/')));
                    Files.copy(path, zip);
                    zip.closeEntry();
                }
            }
            return jar;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Opens the Heldix menu on "Mods & Addons", then the tab {@code tab} ("Installiert" or "Store"), and returns the screen. */
    static String page(Game game, String tab) {
        // Each tick lets the menu or tab open before the next command; tick 10 at the end lets the
        // tab animation settle before the screen is captured.
        game.run("press key.priderix.menu");
        game.run("tick 2");
        game.run("click 360 38"); // the tab "Mods & Addons"
        game.run("tick 2");
        // Any tab name other than "Store" clicks the left tab.
        game.run(tab.equals("Store") ? "click 155 63" : "click 60 63"); // tab widths animate: by place
        game.run("tick 10");
        return game.run("screen");
    }
}
