/*
 * Scans the addon folder once at startup, reads each jar's manifest and keeps only the newest jar
 * per addon id. It then checks every kept addon against the API range, the Heldix Loader and the
 * Minecraft version, and starts it with its own class loader and entrypoint instance. Static lists
 * pair each registered callback with its owning addon, so dispatch can skip inactive addons and
 * count errors against the right one. After loading, init hooks tick, world, chat and shutdown
 * events, and each tick compares the screen, death, dimension and health with the previous tick to
 * raise change events. userAction and requireUserAction track which addon's player action is
 * running, to limit chat sent to the server.
 */
package dev.priderix.addon;

import dev.priderix.PrideRix;
import dev.priderix.api.HeldixAddon;
import dev.priderix.api.HeldixApi;
import dev.priderix.api.HeldixEvents;
import dev.priderix.loader.HeldixLoader;
import dev.priderix.loader.api.AddonManifest;
import dev.priderix.loader.api.LoaderAddon;
import dev.priderix.loader.api.event.ChatEvents;
import dev.priderix.loader.api.event.ClientEvents;
import dev.priderix.loader.api.event.WorldEvents;
import dev.priderix.module.ModuleManager;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

/**
 * Lädt Heldix-Addons aus dem Ordner {@code heldix-addons} im Spielordner und führt sie aus.
 *
 * <p>Ein Addon ist ein Jar mit einem {@code heldix.addon.json}. Fehler in einem
 * Addon werden abgefangen und schalten nur dieses Addon ab.</p>
 */
public final class AddonManager {

    /**
     * Resolved under the game directory by addonDirectory().
     */
    public static final String ADDON_DIR = "heldix-addons";
    public static final String METADATA_FILE = "heldix.addon.json";

    /** Ab dieser Fehlerzahl schaltet PrideRix das Addon für den Lauf ab. */
    private static final int MAX_ERRORS = 3;

    /**
     * Set on the first end-of-tick, so AddonKeys.migrate runs once, after init has loaded the
     * addons and they have registered their keys.
     */
    private static boolean keysMigrated;

    /**
     * The owning addon travels with the callback, so runAll, dispatch and chat can skip inactive
     * addons and pass a thrown error to reportError for that addon.
     */
    record Listener<T>(LoadedAddon addon, T callback) {}

    /** Ein vom Addon registrierter Tastenbefehl. */
    record Key(LoadedAddon addon, String id, KeyMapping mapping, Runnable onPress, int apiCode) {}

    /**
     * Holds every jar found, including switched-off, skipped and failed ones, so the menu can list
     * them; addons() hands out a read-only view.
     */
    private static final List<LoadedAddon> ADDONS = new ArrayList<>();
    /**
     * The listener lists are iterated through List.copyOf in runAll, dispatch and chat, so a
     * callback that registers another listener does not disturb the running loop.
     */
    static final List<Listener<Runnable>> TICK = new ArrayList<>();
    static final List<Listener<Runnable>> WORLD_JOIN = new ArrayList<>();
    static final List<Listener<Runnable>> WORLD_LEAVE = new ArrayList<>();
    static final List<Listener<Consumer<String>>> CHAT = new ArrayList<>();
    static final List<Key> KEYS = new ArrayList<>();
    static final List<Listener<Consumer<String>>> SERVER_JOIN = new CopyOnWriteArrayList<>();
    static final List<Listener<Consumer<String>>> SERVER_LEAVE = new CopyOnWriteArrayList<>();
    static final List<Listener<Consumer<String>>> SCREEN_OPEN = new CopyOnWriteArrayList<>();
    static final List<Listener<Consumer<String>>> SCREEN_CLOSE = new CopyOnWriteArrayList<>();
    static final List<Listener<Runnable>> DEATH = new CopyOnWriteArrayList<>();
    static final List<Listener<Runnable>> RESPAWN = new CopyOnWriteArrayList<>();
    static final List<Listener<Consumer<String>>> DIMENSION = new CopyOnWriteArrayList<>();
    static final List<Listener<HeldixEvents.HealthListener>> HEALTH = new CopyOnWriteArrayList<>();

    // Zustand vom letzten Tick, um Wechsel zu erkennen.
    private static Screen lastScreen;
    /**
     * Starts empty, so the first close event reports the kind that AddonSnapshots.screenKind gave
     * for the first screen seen.
     */
    private static String lastScreenKind = "";
    private static boolean wasDead;
    private static String lastDimension;
    /**
     * -1 means no reading yet: watch fires health changes only when lastHealth >= 0, so the first
     * reading after joining or respawning a world fires nothing.
     */
    private static float lastHealth = -1;
    /**
     * Kept from world join so the leave handler reports the same address; null for a local server
     * or when no server data exists.
     */
    private static String serverAddress;

    /** Älteste unterstützte Heldix-API. */
    public static final int MIN_API = 1;

    private AddonManager() {}

    public static Path addonDirectory() {
        return HeldixLoader.gameDir().resolve(ADDON_DIR);
    }

    public static List<LoadedAddon> addons() {
        return Collections.unmodifiableList(ADDONS);
    }

    /**
     * Counts entries whose isActive() is true, so switched-off, skipped and failed jars are
     * excluded.
     */
    public static long activeCount() {
        return ADDONS.stream().filter(LoadedAddon::isActive).count();
    }

    /**
     * Alle Addon-Jars aus dem Ordner scannen und laden. Fehler in einem Addon
     * stoppen die anderen nicht.
     */
    public static void init() {
        // Any failure in the try block below is logged and leaves jars with what was collected so
        // far, possibly empty; the rest of init still runs.
        Path dir = addonDirectory();
        List<Path> jars = new ArrayList<>();
        try {
            Files.createDirectories(dir);
            // Vorgemerkte Löschungen ausführen, bevor irgendeine Jar gelesen wird.
            AddonStore.applyPendingRemovals(dir);
            // Runs before the directory listing, so the scan below sees each pending file already
            // in its switched-off state.
            for (String off : AddonFiles.readPending(dir)) {
                AddonFiles.setSwitchedOn(new LoadedAddon(dir.resolve(off)), false);
            }
            try (Stream<Path> files = Files.list(dir)) {
                // Both active and switched-off jars are collected. Sorting by path fixes the
                // order, which decides which jar wins when two jars share an id and a version.
                files.filter(p -> p.getFileName().toString().endsWith(".jar")
                        || p.getFileName().toString().endsWith(".jar.disabled"))
                    .sorted().forEach(jars::add);
            }
        } catch (Exception e) {
            PrideRix.LOGGER.error("Heldix-Addons: Ordner {} nicht lesbar", dir, e);
        }

        // Pro Addon-ID gewinnt die Jar mit der höchsten Version.
        Map<String, LoadedAddon> newest = new HashMap<>();
        for (Path jar : jars) {
            LoadedAddon addon = new LoadedAddon(jar);
            ADDONS.add(addon);
            // A switched-off jar keeps state DISABLED even when reading its metadata fails; the
            // error is only stored for display.
            if (jar.getFileName().toString().endsWith(".disabled")) {
                // Abgeschaltete Jars werden nicht geladen, nur ihre Metadaten gelesen.
                addon.state = LoadedAddon.State.DISABLED;
                try {
                    addon.metadata = readMetadata(jar);
                } catch (Throwable t) {
                    addon.error = describe(t);
                }
                continue;
            }
            try {
                addon.metadata = readMetadata(jar);
                String id = addon.metadata.id;
                // A jar without an id is not entered in newest; the second loop then finds no
                // chosen jar and load fails it as an invalid id.
                if (id == null) {
                    continue;
                }
                LoadedAddon other = newest.get(id);
                // The comparison is strict, so with equal versions the first jar in sorted order
                // stays. Example: 1.2 against 1.10 compares 2 with 10, so 1.10 wins.
                if (other == null || compareVersions(addon.metadata.version, other.metadata.version) > 0) {
                    newest.put(id, addon); // die neuere gewinnt, die andere fliegt raus
                }
            } catch (Throwable t) {
                // The exception leaves metadata null, so the second loop skips this jar and its
                // FAILED state stays.
                deactivate(addon, describe(t));
                PrideRix.LOGGER.error("Heldix-Addon {} konnte nicht gelesen werden", addon.fileName(), t);
            }
        }

        // Ältere oder doppelte Jars abschalten, den Rest laden.
        Set<String> ids = new HashSet<>();
        for (LoadedAddon addon : ADDONS) {
            if (addon.metadata == null || addon.state == LoadedAddon.State.DISABLED) {
                continue;
            }
            // Every jar that lost against another jar with the same id is switched off here with
            // the reason that names the winner.
            LoadedAddon chosen = addon.metadata.id != null ? newest.get(addon.metadata.id) : null;
            if (chosen != null && chosen != addon) {
                // Not older means an equal version, which is reported as installed twice.
                boolean older = compareVersions(addon.metadata.version, chosen.metadata.version) < 0;
                deactivate(addon, older
                    ? "Ältere Version – genutzt wird " + chosen.metadata.version + " (" + chosen.fileName() + ")"
                    : "Doppelt installiert – genutzt wird " + chosen.fileName());
                PrideRix.LOGGER.warn("Heldix-Addon {} übersprungen: {}", addon.fileName(), addon.error());
                continue;
            }
            // ids is shared by all load calls, so a second addon with an id that is already loaded
            // fails there.
            load(addon, ids);
        }
        // init appends to ADDONS and registers the handlers every time it runs, so it must run
        // only once per game session.
        registerEvents();
        PrideRix.LOGGER.info("Heldix-Addons: {} von {} aktiv", activeCount(), ADDONS.size());
    }

    /**
     * Checks run from cheapest to costliest and each failure throws; the single catch turns any
     * throw into FAILED with the root cause as the reason.
     */
    private static void load(LoadedAddon addon, Set<String> ids) {
        try {
            AddonMetadata meta = addon.metadata;
            // Only lowercase letters, digits, underscore and hyphen are allowed; for example
            // "My-Addon" fails here.
            if (meta.id == null || !meta.id.matches("[a-z0-9_-]+")) {
                throw new IllegalStateException("Ungültige Addon-ID: " + meta.id);
            }
            if (!ids.add(meta.id)) {
                throw new IllegalStateException("Addon-ID \"" + meta.id + "\" ist doppelt installiert");
            }
            // The API range MIN_API..HeldixApi.API_VERSION is checked only when there is an
            // entrypoint. Addons that act only through the Heldix Loader never call the Heldix API.
            if (meta.entrypoint != null && (meta.api < MIN_API || meta.api > HeldixApi.API_VERSION)) {
                // The message depends on the side of the range: a higher API asks for a PrideRix
                // update, a lower one names the oldest supported API.
                throw new IllegalStateException(meta.api > HeldixApi.API_VERSION
                    ? "Braucht Heldix-API " + meta.api + ", dieser PrideRix kann bis API "
                        + HeldixApi.API_VERSION + " – bitte PrideRix aktualisieren"
                    : "Gebaut für die veraltete Heldix-API " + meta.api
                        + ", unterstützt wird ab API " + MIN_API);
            }
            // Only the first manifest problem becomes the reason shown to the user.
            if (!meta.problems().isEmpty()) {
                throw new IllegalStateException(meta.problems().getFirst());
            }
            // A null result means the installed loader version fits the manifest's loader
            // requirement.
            String loaderProblem = meta.loaderProblem(HeldixLoader.version());
            if (loaderProblem != null) {
                throw new IllegalStateException(loaderProblem);
            }
            if (meta.minecraftAccess()) {
                // Greift in Minecraft ein → muss schon beim Start vom Heldix Loader geladen sein.
                LoaderAddon status = loaderStatus(addon.file);
                if (status == null) {
                    throw new IllegalStateException("Vom Heldix Loader nicht geladen – bitte das Spiel neu starten");
                }
                // Assigned before the active check, so the loader's status stays attached even
                // when the addon then fails.
                addon.loaderAddon = status;
                if (!status.active()) {
                    throw new IllegalStateException(status.problem() != null
                        ? status.problem() : "Vom Heldix Loader nicht geladen");
                }
                // Uses the loader's class loader, so the classes the loader already prepared are
                // used here and no second copy is loaded.
                addon.classLoader = status.classLoader();
            } else {
                // The Minecraft version and the platform are checked here only for addons without
                // Minecraft access.
                String version = meta.manifest != null
                    ? meta.manifest.minecraftProblem(HeldixLoader.minecraftVersion()) : null;
                if (version != null) {
                    throw new IllegalStateException(version);
                }
                String platform = meta.manifest != null
                    ? meta.manifest.platformProblem(HeldixLoader.platform()) : null;
                if (platform != null) {
                    throw new IllegalStateException(platform);
                }
                URL url = addon.file.toUri().toURL();
                // The parent is PrideRix's own class loader, so HeldixAddon resolves to the same
                // class for addon and host, which lets the isAssignableFrom check below succeed.
                addon.classLoader = new URLClassLoader(
                    "heldix-addon-" + meta.id, new URL[]{url}, AddonManager.class.getClassLoader());
            }
            if (meta.entrypoint == null) {
                // Ohne Einsprungpunkt wirkt das Addon nur über den Heldix Loader.
                addon.state = LoadedAddon.State.ACTIVE;
                PrideRix.LOGGER.info("Heldix-Addon {} {} geladen (greift in Minecraft ein, ohne Heldix-API)",
                    meta.displayName(), meta.version);
                return;
            }
            // Initializing the class runs its static initializers; anything they throw is caught
            // below and fails the addon.
            Class<?> type = Class.forName(meta.entrypoint, true, addon.classLoader);
            if (!HeldixAddon.class.isAssignableFrom(type)) {
                throw new IllegalStateException(meta.entrypoint + " implementiert HeldixAddon nicht");
            }
            // Needs a no-argument constructor; a missing or inaccessible one throws and fails the
            // addon.
            addon.instance = (HeldixAddon) type.getDeclaredConstructor().newInstance();
            addon.context = new AddonContext(addon);
            // ACTIVE is set before onEnable so registrations made inside it belong to an active
            // addon; if onEnable throws, the catch switches it to FAILED and removes its modules.
            addon.state = LoadedAddon.State.ACTIVE;
            addon.instance.onEnable(addon.context);
            PrideRix.LOGGER.info("Heldix-Addon {} {} geladen{}",
                meta.displayName(), meta.version, meta.minecraftAccess() ? " (greift in Minecraft ein)" : "");
        } catch (Throwable t) {
            deactivate(addon, describe(t));
            PrideRix.LOGGER.error("Heldix-Addon {} konnte nicht geladen werden", addon.fileName(), t);
        }
    }

    /**
     * Neuere Version schlägt die ältere.
     *
     * <p>Die Teile zwischen {@code .}, {@code +} und {@code -} werden der Reihe
     * nach als Zahlen verglichen; fehlende oder nicht lesbare Teile zählen als 0.</p>
     */
    public static int compareVersions(String a, String b) {
        // A null version counts as an empty string, whose single empty part reads as 0. Example:
        // "1.2.0-beta" against "1.2" gives 1,2,0,0 against 1,2,0,0, so the result is 0.
        String[] x = (a != null ? a : "").split("[.+-]");
        String[] y = (b != null ? b : "").split("[.+-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(number(x, i), number(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        try {
            // Everything from the first non-digit onward is cut off, so "12rc" reads as 12; an
            // empty part or a number too large for an int throws and counts as 0.
            return Integer.parseInt(parts[index].replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static AddonMetadata readMetadata(Path jar) throws Exception {
        return AddonMetadata.of(AddonManifest.read(jar));
    }

    /** Die Probleme eines Manifests im JSON-Text. */
    public static List<String> manifestProblems(String json) {
        return AddonManifest.parse(json).problems();
    }

    /** Was HeldixLoader über dieses Addon weiß – {@code null}, wenn es dort unbekannt ist. */
    private static LoaderAddon loaderStatus(Path file) {
        // Both sides are normalized, so relative paths or paths with ".." still match the loader's
        // file.
        Path wanted = file.toAbsolutePath().normalize();
        for (LoaderAddon addon : HeldixLoader.addons()) {
            if (addon.file().toAbsolutePath().normalize().equals(wanted)) {
                return addon;
            }
        }
        return null;
    }

    /**
     * Schaltet ein Addon über das Heldix-Menü ein oder aus.
     *
     * @param addon Addon mit bereits gelesenen Metadaten
     * @param on    {@code true} = einschalten
     * @return {@code false}, wenn die Datei nicht umgeschaltet werden konnte
     */
    public static boolean setEnabled(LoadedAddon addon, boolean on) {
        // If the file cannot be switched, neither the state nor the running addon changes.
        if (!AddonFiles.setSwitchedOn(addon, on)) {
            return false;
        }
        // Switching on, switching an addon that is already off, or switching one whose
        // runsInMinecraft() is true only changes the file; the effect comes with the next start.
        if (on || addon.state == LoadedAddon.State.DISABLED || addon.runsInMinecraft()) {
            PrideRix.LOGGER.info(
                "Heldix-Addon {} im Heldix-Menü {}geschaltet – wirkt nach dem Neustart",
                addon.name(), on ? "ein" : "aus");
            return true;
        }
        // Addons ohne Minecraft-Eingriff sofort stoppen.
        stop(addon);
        PrideRix.LOGGER.info("Heldix-Addon {} im Heldix-Menü ausgeschaltet", addon.name());
        return true;
    }

    private static void stop(LoadedAddon addon) {
        // Read before the state changes, so onDisable is called only for an addon that was
        // running.
        boolean wasActive = addon.isActive();
        addon.state = LoadedAddon.State.DISABLED;
        // Unlike deactivate, stop leaves the addon DISABLED with no error, so it is shown as
        // switched off rather than failed.
        addon.error = null;
        if (wasActive && addon.instance != null) {
            try {
                addon.instance.onDisable();
            } catch (Throwable t) {
                PrideRix.LOGGER.warn("Heldix-Addon {}: Fehler in onDisable", addon.name(), t);
            }
        }
        for (dev.priderix.module.Module module : addon.modules) {
            ModuleManager.removeModule(module);
        }
        if (addon.scheduler != null) {
            addon.scheduler.shutdown();
        }
        AddonPlayers.release(addon);
        AddonImages.release(addon);
    }

    private static String describe(Throwable t) {
        Throwable root = t;
        // Walks to the innermost cause, stopping at a cause that points to itself, so wrapper
        // exceptions from reflection or class loading show the real reason.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        // Falls back to the simple class name when the root cause has no message.
        return message != null ? message : root.getClass().getSimpleName();
    }

    /** Addon für diesen Lauf als fehlgeschlagen abschalten und seine Module entfernen. */
    static void deactivate(LoadedAddon addon, String reason) {
        // Does not call onDisable; it only marks the addon FAILED and takes back its modules,
        // scheduler, player and image resources.
        addon.state = LoadedAddon.State.FAILED;
        addon.error = reason;
        for (dev.priderix.module.Module module : addon.modules) {
            ModuleManager.removeModule(module);
        }
        if (addon.scheduler != null) {
            addon.scheduler.shutdown();
        }
        AddonPlayers.release(addon);
        AddonImages.release(addon);
    }

    /** Ein Eingriff eines Addons ist gescheitert. Nach {@link #MAX_ERRORS} Fehlern geht es für den Lauf aus. */
    static void reportError(LoadedAddon addon, String where, Throwable t) {
        Minecraft minecraft = Minecraft.getInstance();
        // Errors from other threads are sent to the main thread, so errorCount and deactivation
        // only change there.
        if (minecraft != null && !minecraft.isSameThread()) {
            // Im Hauptthread erneut melden.
            minecraft.execute(() -> reportError(addon, where, t));
            return;
        }
        addon.errorCount++;
        PrideRix.LOGGER.error("Heldix-Addon {} – Fehler in {}", addon.name(), where, t);
        // The isActive check deactivates only once; later errors still count and log. Example: the
        // third error gives "Abgeschaltet nach 3 Fehlern: " plus its cause.
        if (addon.errorCount >= MAX_ERRORS && addon.isActive()) {
            deactivate(addon, "Abgeschaltet nach " + MAX_ERRORS + " Fehlern: " + describe(t));
            PrideRix.LOGGER.error("Heldix-Addon {} wurde abgeschaltet", addon.name());
        }
    }

    private static void runAll(List<Listener<Runnable>> listeners, String where) {
        // Checks isActive per listener, so once an addon is switched off during this pass its
        // remaining callbacks are skipped.
        for (Listener<Runnable> listener : List.copyOf(listeners)) {
            if (!listener.addon().isActive()) {
                continue;
            }
            try {
                listener.callback().run();
            } catch (Throwable t) {
                reportError(listener.addon(), where, t);
            }
        }
    }

    static <T> void dispatch(List<Listener<T>> listeners, String where,
                             java.util.function.Consumer<T> call) {
        // Returns before copying when nobody listens, which is the common case for the per-tick
        // change events.
        if (listeners.isEmpty()) {
            return;
        }
        for (Listener<T> listener : List.copyOf(listeners)) {
            if (!listener.addon().isActive()) {
                continue;
            }
            try {
                call.accept(listener.callback());
            } catch (Throwable t) {
                reportError(listener.addon(), where, t);
            }
        }
    }

    private static void registerEvents() {
        ClientEvents.TICK_END.register(minecraft -> {
            AddonSnapshots.tick(); // zuerst: Addons lesen, was am Anfang des Ticks galt
            // Set before the call, so a failing migration is logged once and not retried every
            // tick.
            if (!keysMigrated) {
                keysMigrated = true;
                try {
                    AddonKeys.migrate(KEYS);
                } catch (RuntimeException e) {
                    PrideRix.LOGGER.warn("Heldix-Addons: Tastenbelegung nicht prüfbar", e);
                }
            }
            // Key presses run before the schedulers, change events and onTick of this tick.
            keys();
            for (LoadedAddon addon : ADDONS) {
                if (addon.scheduler != null && addon.isActive()) {
                    addon.scheduler.tick();
                }
            }
            AddonDroppedItems.tick();
            try {
                // Addon errors are already handled in dispatch; this only catches failures while
                // reading the game state.
                watch(minecraft);
            } catch (RuntimeException e) {
                PrideRix.LOGGER.warn("Heldix-Addons: Events nicht prüfbar", e);
            }
            // onTick runs last, after scheduled tasks and change events of the same tick.
            runAll(TICK, "onTick");
        });

        WorldEvents.JOIN.register(minecraft -> {
            // Neue Welt: Dimension, Gesundheit und Tod neu beginnen.
            lastDimension = null;
            lastHealth = -1;
            wasDead = false;
            runAll(WORLD_JOIN, "onWorldJoin");
            ServerData server = minecraft.getCurrentServer();
            // A local server gives no address, so server join and leave events fire only for
            // remote servers.
            serverAddress = server != null && !minecraft.isLocalServer() ? server.ip : null;
            if (serverAddress != null) {
                // Copied into a local because the lambda needs an effectively final value.
                String address = serverAddress;
                dispatch(SERVER_JOIN, "onServerJoin", listener -> listener.accept(address));
            }
        });
        WorldEvents.LEAVE.register(minecraft -> {
            AddonDroppedItems.clear();
            runAll(WORLD_LEAVE, "onWorldLeave");
            if (serverAddress != null) {
                String address = serverAddress;
                // Cleared before dispatching, so leave fires once per joined server even if
                // another leave event follows.
                serverAddress = null;
                dispatch(SERVER_LEAVE, "onServerLeave", listener -> listener.accept(address));
            }
        });

        ChatEvents.RECEIVE.register((message, fromPlayer) -> chat(message.getString()));

        ClientEvents.STOPPING.register(minecraft -> {
            // onDisable is called only for addons that are still active and have an instance;
            // schedulers of every addon are shut down after that, active or not.
            for (LoadedAddon addon : ADDONS) {
                if (addon.isActive() && addon.instance != null) {
                    try {
                        addon.instance.onDisable();
                    } catch (Throwable t) {
                        PrideRix.LOGGER.warn("Heldix-Addon {}: Fehler in onDisable", addon.name(), t);
                    }
                }
            }
            for (LoadedAddon addon : ADDONS) {
                if (addon.scheduler != null) {
                    addon.scheduler.shutdown();
                }
            }
        });
    }

    /** Meldet Wechsel von Bildschirm, Tod, Dimension und Gesundheit an die Addons. */
    private static void watch(Minecraft mc) {
        Screen screen = mc.gui.screen();
        if (screen != lastScreen) {
            // Art des alten Bildschirms merken, bevor sie überschrieben wird.
            String closed = lastScreenKind;
            // A screen change fires close for the old screen first, then open for the new one;
            // moving straight between two screens fires both.
            boolean hadScreen = lastScreen != null;
            lastScreen = screen;
            lastScreenKind = AddonSnapshots.screenKind(screen);
            if (hadScreen) {
                dispatch(SCREEN_CLOSE, "onScreenClose", listener -> listener.accept(closed));
            }
            String opened = lastScreenKind;
            // A null screen means the last screen was closed, so only the close event fires.
            if (screen != null) {
                dispatch(SCREEN_OPEN, "onScreenOpen", listener -> listener.accept(opened));
            }
        }

        LocalPlayer player = mc.player;
        // Resets the tracked state without a player or world, so the first tick after joining
        // again compares against nothing and fires no stale events.
        if (player == null || mc.level == null) {
            wasDead = false;
            lastDimension = null;
            lastHealth = -1;
            return;
        }

        boolean dead = player.isDeadOrDying();
        // Death fires on the change from alive to dead, respawn on the change back; a player
        // already dead on the first tick after a reset fires death.
        if (dead != wasDead) {
            wasDead = dead;
            if (dead) {
                dispatch(DEATH, "onDeath", Runnable::run);
            } else {
                dispatch(RESPAWN, "onRespawn", Runnable::run);
            }
        }
        String dimension = mc.level.dimension().identifier().getPath();
        // The first reading only sets lastDimension; later reads fire with the new dimension's
        // path.
        if (lastDimension != null && !dimension.equals(lastDimension)) {
            dispatch(DIMENSION, "onDimensionChange", listener -> listener.accept(dimension));
        }
        lastDimension = dimension;
        float health = player.getHealth();
        // The small threshold ignores float noise. Example: 20.0 to 18.5 calls onChange(18.5,
        // 20.0).
        if (lastHealth >= 0 && Math.abs(health - lastHealth) > 0.0001F) {
            float previous = lastHealth;
            dispatch(HEALTH, "onHealthChange",
                listener -> listener.onChange(health, previous));
        }
        lastHealth = health;
    }

    private static void keys() {
        for (Key key : KEYS) {
            // Drains every queued press; presses of an inactive addon are consumed and dropped.
            while (key.mapping().consumeClick()) {
                if (!key.addon().isActive()) {
                    continue;
                }
                userAction(key.addon(), "Taste " + key.mapping().getName(), key.onPress());
            }
        }
    }

    /** Hat dieses Addon einen Knopf dieses Namens? */
    public static boolean hasKey(String addonId, String keyId) {
        return findKey(addonId, keyId) != null;
    }

    /** Führt den Knopf aus; die Antwort sagt, ob es einen gab. */
    public static boolean runKey(String addonId, String keyId) {
        // Runs the key like a key press, inside userAction, so the addon may send one chat message
        // from it.
        Key key = findKey(addonId, keyId);
        if (key == null) {
            return false;
        }
        userAction(key.addon(), "Knopf " + key.mapping().getName(), key.onPress());
        return true;
    }

    /**
     * Returns the first active match; keys of inactive addons are never found, so hasKey is false
     * for them.
     */
    private static Key findKey(String addonId, String keyId) {
        for (Key key : KEYS) {
            if (key.addon().isActive() && key.addon().id().equals(addonId)
                    && key.id().equals(keyId)) {
                return key;
            }
        }
        return null;
    }

    /** Addon der laufenden Spieleraktion und die Zahl der darin gesendeten Chatnachrichten. */
    private static LoadedAddon actionAddon;
    /**
     * Counts server chat messages sent during the current action; reset to 0 when an action
     * starts.
     */
    private static int actionMessages;

    /**
     * Führt eine Aktion des Spielers (Taste, Chat-Befehl oder Knopf) für ein Addon aus.
     * Nur darin darf das Addon Chat an den Server senden.
     */
    static void userAction(LoadedAddon addon, String where, Runnable action) {
        // The previous values are saved so a nested action gets its own count and, through the
        // finally block, the outer action's addon and count return afterwards, even after an
        // error.
        LoadedAddon previousAddon = actionAddon;
        int previousMessages = actionMessages;
        actionAddon = addon;
        actionMessages = 0;
        try {
            action.run();
        } catch (Throwable t) {
            reportError(addon, where, t);
        } finally {
            actionAddon = previousAddon;
            actionMessages = previousMessages;
        }
    }

    /** Erlaubt höchstens eine Chatnachricht an den Server, und nur direkt in einer Aktion des Spielers. */
    static void requireUserAction(LoadedAddon addon) {
        Minecraft minecraft = Minecraft.getInstance();
        // Passes only on the main thread while this same addon's action is running; a message from
        // a tick, an event or another thread throws.
        if (minecraft == null || !minecraft.isSameThread() || actionAddon != addon) {
            throw new IllegalStateException("Chat an den Server nur direkt nach einer"
                + " Aktion des Spielers (Taste, Chat-Befehl oder Knopf)");
        }
        // Allows one message per action: the first call raises the count from 0 to 1 and a second
        // call throws.
        if (actionMessages >= 1) {
            throw new IllegalStateException("Höchstens eine Chatnachricht an den Server"
                + " pro Aktion");
        }
        actionMessages++;
    }

    /** Reicht eine Eingabe im Chat-Feld an die Addon-Befehle weiter. */
    public static boolean handleChatInput(String message, boolean addToHistory) {
        // Passes the input and the history flag on to AddonCommands.handle and returns its answer
        // unchanged.
        return AddonCommands.handle(message, addToHistory);
    }

    private static void chat(String text) {
        // Works like dispatch over a copy, reporting errors under "onChatMessage".
        for (Listener<Consumer<String>> listener : List.copyOf(CHAT)) {
            if (!listener.addon().isActive()) {
                continue;
            }
            try {
                listener.callback().accept(text);
            } catch (Throwable t) {
                reportError(listener.addon(), "onChatMessage", t);
            }
        }
    }
}
