// Stand-in for the Heldix Loader's HeldixLoader: static facade over what the loader knows; the loader's start fills it.
package dev.priderix.loader;

import dev.priderix.loader.api.LoaderAddon;
import dev.priderix.loader.api.ModInfo;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the loader knows about itself, the game and what it loaded. Every value has a working default
 * before any start; the start overrides them with the setters and fills the lists.
 */
public final class HeldixLoader {
    /** System property that moves the game directory (default: the working directory). */
    public static final String GAME_DIR_PROPERTY = "heldix.gameDir";

    private static final List<ModInfo> MODS = new CopyOnWriteArrayList<>();
    private static final List<ModInfo> PLATFORM_MODS = new CopyOnWriteArrayList<>();
    private static final List<String> PROBLEMS = new CopyOnWriteArrayList<>();
    private static final List<LoaderAddon> ADDONS = new CopyOnWriteArrayList<>();

    private static volatile String version = "1.4.0";
    private static volatile String platform = "heldix";
    private static volatile String minecraftVersion = "1.21.11";
    private static volatile Path gameDir;
    private static volatile Path configDir;

    private HeldixLoader() {
    }

    /** The Heldix mod with this id, empty if the loader has none. */
    public static Optional<ModInfo> mod(String id) {
        for (ModInfo mod : MODS) {
            if (mod.id().equals(id)) return Optional.of(mod);
        }
        return Optional.empty();
    }

    /** Version of the loader itself. */
    public static String version() { return version; }

    /** Heldix mods from the mods folder, PrideRix included. Mutable: the start adds to it. */
    public static List<ModInfo> mods() { return MODS; }

    /** Mods of the host platform (Fabric); empty when the loader runs on its own. Mutable. */
    public static List<ModInfo> platformMods() { return PLATFORM_MODS; }

    /** "heldix" when standalone, "fabric" inside Fabric. */
    public static String platform() { return platform; }

    public static String minecraftVersion() { return minecraftVersion; }

    /** Warnings collected during start (failed patches etc.). Mutable. */
    public static List<String> problems() { return PROBLEMS; }

    /** Addons the loader loaded at boot. Mutable. */
    public static List<LoaderAddon> addons() { return ADDONS; }

    /** Set value, else the system property {@value #GAME_DIR_PROPERTY}, else the working directory. */
    public static Path gameDir() {
        Path dir = gameDir;
        if (dir != null) return dir;
        String property = System.getProperty(GAME_DIR_PROPERTY);
        return (property != null && !property.isBlank() ? Path.of(property) : Path.of("")).toAbsolutePath().normalize();
    }

    /** Set value, else {@code gameDir()/config}. */
    public static Path configDir() {
        Path dir = configDir;
        return dir != null ? dir : gameDir().resolve("config");
    }

    /** null goes back to the default. */
    public static void setGameDir(Path value) { gameDir = value == null ? null : value.toAbsolutePath().normalize(); }

    /** null goes back to the default ({@code gameDir()/config}). */
    public static void setConfigDir(Path value) { configDir = value == null ? null : value.toAbsolutePath().normalize(); }

    /** Adds a startup warning (shown as "Hinweise beim Start"). */
    public static void addProblem(String problem) { PROBLEMS.add(problem); }
}
