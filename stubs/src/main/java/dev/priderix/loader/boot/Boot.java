// Stand-in for the Heldix Loader's start (the host's part): mods, transformers, entrypoints, then the game.
package dev.priderix.loader.boot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.priderix.loader.HeldixLoader;
import dev.priderix.loader.api.HeldixModInitializer;
import dev.priderix.loader.api.ModInfo;
import dev.priderix.loader.api.transform.ClassTransformer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs in the game class loader. Reads each mod jar's {@value #DESCRIPTOR} (id, name, version,
 * description, entrypoint, transformers[]), fills {@link HeldixLoader}, makes the transformers active
 * before any game class loads, calls each mod's {@link HeldixModInitializer#onInitialize()} (before
 * the game options exist) and then starts {@link GameLoop}. Touches no Minecraft class itself.
 */
public final class Boot {
    /** The mod descriptor at the root of a mod jar. */
    public static final String DESCRIPTOR = "heldix.mod.json";
    private static final Logger LOGGER = LoggerFactory.getLogger("HeldixLoader");

    private record Mod(Path jar, ModInfo info, String entrypoint, List<String> transformers) {
    }

    private Boot() {
    }

    public static int run(Path gameDir, List<Path> jars, String[] args,
                          Consumer<BiFunction<String, byte[], byte[]>> install) throws Exception {
        ClassLoader loader = Boot.class.getClassLoader();
        HeldixLoader.setGameDir(gameDir);
        HeldixLoader.setConfigDir(gameDir.resolve("config"));
        Files.createDirectories(HeldixLoader.configDir());

        List<Mod> mods = new ArrayList<>();
        for (Path jar : jars) {
            try {
                Mod mod = read(jar);
                if (HeldixLoader.mod(mod.info().id()).isPresent()) {
                    problem("Mod " + mod.info().id() + " doppelt, " + jar.getFileName() + " übergangen", null);
                    continue;
                }
                mods.add(mod);
                HeldixLoader.mods().add(mod.info());
            } catch (Exception e) {
                problem(jar.getFileName() + ": kein gültiger Mod (" + e.getMessage() + ")", null);
            }
        }

        ClassPatcher patcher = new ClassPatcher(loader);
        for (Mod mod : mods) {
            for (String name : mod.transformers()) {
                try {
                    Object t = Class.forName(name, true, loader).getConstructor().newInstance();
                    patcher.add(mod.info().id(), (ClassTransformer) t);
                } catch (Exception | LinkageError e) {
                    problem(mod.info().id() + ": Transformer " + name + " nicht geladen: " + e, e);
                }
            }
        }
        install.accept(patcher::apply);
        LOGGER.info("Heldix Loader {} für Minecraft {}: {} Mod(s) {}", HeldixLoader.version(),
                HeldixLoader.minecraftVersion(), mods.size(), mods.stream().map(m -> m.info().id()).toList());

        for (Mod mod : mods) {
            if (mod.entrypoint() == null) continue;
            try {
                Object entry = Class.forName(mod.entrypoint(), true, loader).getConstructor().newInstance();
                ((HeldixModInitializer) entry).onInitialize();
            } catch (Exception | LinkageError e) {
                problem(mod.info().id() + ": Start von " + mod.entrypoint() + " fehlgeschlagen: " + e, e);
            }
        }

        Class<?> game = Class.forName("dev.priderix.loader.boot.GameLoop", true, loader);
        return (int) game.getMethod("run", Path.class, String[].class).invoke(null, gameDir, args);
    }

    private static Mod read(Path jar) throws Exception {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry(DESCRIPTOR);
            if (entry == null) throw new IllegalArgumentException("kein " + DESCRIPTOR);
            JsonObject json;
            try (InputStream in = zip.getInputStream(entry)) {
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String id = text(json, "id");
            if (id == null) throw new IllegalArgumentException("id fehlt in " + DESCRIPTOR);
            List<String> transformers = new ArrayList<>();
            JsonElement list = json.get("transformers");
            if (list instanceof JsonArray array) {
                for (JsonElement e : array) transformers.add(e.getAsString());
            }
            ModInfo info = new ModInfo(id, text(json, "name"), text(json, "version"), text(json, "description"));
            return new Mod(jar, info, text(json, "entrypoint"), transformers);
        }
    }

    private static String text(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Logs a start problem and lists it in {@link HeldixLoader#problems()}. */
    static void problem(String message, Throwable cause) {
        LOGGER.error(message, cause);
        HeldixLoader.addProblem(message);
    }
}
