/*
 * Swaps the signed-in Minecraft account while the client runs, but only when no world or
 * connection exists. apply first asks unsupported, which runs the one-time reflective lookup in
 * resolve. prepare then builds the user, API service, properties, profile and friends service on a
 * background pool. install writes them into the Minecraft instance on the main thread and closes
 * the replaced services last. Listeners registered through onSwitched run after each successful
 * install, and the reflective state below is filled by resolve, which only the synchronized
 * methods call.
 */
package dev.priderix.account;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.services.FriendsService;
import com.mojang.authlib.services.MinecraftServicesDiscoveryService;
import com.mojang.authlib.services.ProfileResult;
import com.mojang.realmsclient.RealmsAvailability;
import com.mojang.realmsclient.client.RealmsClient;
import com.mojang.realmsclient.gui.RealmsDataFetcher;

import dev.priderix.PrideRix;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.gui.screens.social.RemoteFriendListUpdateHandler;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.chat.report.ReportEnvironment;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.client.telemetry.ClientTelemetryManager;
import net.minecraft.util.Util;

/**
 * Tauscht zur Laufzeit das angemeldete Konto. Alles Benötigte wird auf einem Hintergrund-Thread
 * vorbereitet und anschließend in einem kurzen Block auf dem Haupt-Thread per Reflexion
 * in die Felder von {@link Minecraft} eingesetzt.
 *
 * <p>Das Setzen der Felder wird erst durch den class-Transformer {@link AccountPatches} möglich,
 * der ihr {@code final} entfernt. {@link #patched()} erkennt eine Installation ohne diese Patches.
 */
public final class SessionSwitcher {
    /** Im Hintergrund vorbereitete Sitzung und Dienste für das neue Konto. */
    private record Prepared(User user, UserApiService api, UserApiService.UserProperties properties,
                            ProfileResult profile, FriendsService friends) {
    }

    /**
     * Copy-on-write, so the main-thread loop in apply can iterate while other threads add or
     * remove listeners; a listener added twice is called twice, and each returned remover takes
     * out one occurrence.
     */
    private static final List<Consumer<User>> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Field handles keyed by name: the AccountPatches.FIELDS entries in their order, then
     * reportingContext. Null until resolve succeeds.
     */
    private static Map<String, Field> fields;
    /**
     * Static RealmsClient field, cleared in install so the next getOrCreate builds a client for
     * the new user.
     */
    private static Field realmsInstance;
    /**
     * Static RealmsAvailability field, cleared in install together with realmsInstance.
     */
    private static Field realmsAvailability;
    /**
     * Set when resolve fails; resolve then returns early on every later call, so the lookup is not
     * retried and unsupported keeps reporting this text.
     */
    private static String problem;

    private SessionSwitcher() {
    }

    /** Registriert einen Listener, der nach jedem Kontowechsel das neue Konto erhält; das Ergebnis meldet ihn wieder ab. */
    public static Runnable onSwitched(Consumer<User> listener) {
        // The returned Runnable removes this exact listener instance.
        LISTENERS.add(listener);
        return () -> LISTENERS.remove(listener);
    }

    /** true, wenn weder eine Welt noch eine Verbindung besteht oder gerade aufgebaut wird. */
    public static boolean canSwitchNow(Minecraft minecraft) {
        // Any of level, player, connection or integrated server means a session is in use, so the
        // switch is refused.
        if (minecraft.level != null || minecraft.player != null
                || minecraft.getConnection() != null
                || minecraft.getSingleplayerServer() != null) {
            return false;
        }
        // The connect and level-loading screens are checked as well, covering a world or
        // connection that is still being built.
        Screen screen = minecraft.gui.screen();
        return !(screen instanceof ConnectScreen)
                && !(screen instanceof LevelLoadingScreen);
    }

    /** Fehlertext, wenn hier kein Kontowechsel möglich ist; sonst leer. */
    public static synchronized Optional<String> unsupported() {
        resolve();
        return Optional.ofNullable(problem);
    }

    /** true, wenn die {@link AccountPatches}-Transformation aktiv ist. */
    public static synchronized boolean patched() {
        resolve();
        // Only names in AccountPatches.FIELDS are checked, so reportingContext may stay final
        // without making this false. If the lookup failed, fields is null and the result is false.
        return fields != null && fields.entrySet().stream()
                .filter(entry -> AccountPatches.FIELDS.contains(entry.getKey()))
                .noneMatch(entry -> Modifier.isFinal(entry.getValue().getModifiers()));
    }

    /** Wechselt das Konto; das Ergebnis schlägt fehl, wenn der Wechsel nicht möglich ist. */
    public static CompletableFuture<Void> apply(Minecraft minecraft, LauncherSession session) {
        Optional<String> unsupported = unsupported();
        // Checked before any background work, so an unsupported setup fails at once with an
        // already failed future instead of after network calls.
        if (unsupported.isPresent()) {
            return CompletableFuture.failedFuture(new LauncherException("unsupported", unsupported.get()));
        }

        // Alles vorab, ausserhalb des Render-Threads (und ohne dessen Frame zu blockieren).
        return CompletableFuture
                .supplyAsync(() -> prepare(minecraft, session), Util.nonCriticalIoPool())
                // Der Austausch in einem Schritt auf dem Haupt-Thread.
                .thenAcceptAsync(prepared -> {
                    // thenAcceptAsync with minecraft::execute runs this block on the client's main
                    // thread, so the field writes do not interleave with a frame.
                    try {
                        install(minecraft, prepared);
                    } catch (ReflectiveOperationException e) {
                        // Wrapping in CompletionException makes the returned future complete
                        // exceptionally, with the LauncherException as its cause.
                        throw new java.util.concurrent.CompletionException(new LauncherException(
                                "unsupported", "Kontowechsel ist in dieser Umgebung nicht möglich."));
                    }
                    PrideRix.LOGGER.info("Konto gewechselt: {}", session.name());
                    // Reached only after install returned. A listener throwing a RuntimeException
                    // is logged, and the remaining listeners still run.
                    for (Consumer<User> listener : LISTENERS) {
                        try {
                            listener.accept(prepared.user());
                        } catch (RuntimeException e) {
                            PrideRix.LOGGER.warn("Kontowechsel: Fehler beim Aktualisieren", e);
                        }
                    }
                }, minecraft::execute);
    }

    /**
     * Runs on the background pool and may block on network calls. Failures of the API service,
     * properties and profile lookups fall back instead of throwing.
     */
    private static Prepared prepare(Minecraft minecraft, LauncherSession session) {
        boolean offlineMode = minecraft.isOfflineDeveloperMode();
        // The client id is carried over from the current user, and everything else comes from the
        // launcher session; a null xuid becomes an empty Optional.
        User user = new User(session.name(), session.uuid(), session.accessToken(),
                Optional.ofNullable(session.xuid()), minecraft.getUser().getClientId());

        MinecraftServicesDiscoveryService discovery =
                MinecraftServicesDiscoveryService.create(minecraft.getProxy(), !offlineMode);
        // Ohne erreichbare Dienste bleibt es beim Offline-Zugang.
        UserApiService api = UserApiService.OFFLINE;
        // In offline developer mode no service is contacted and api stays OFFLINE.
        if (!offlineMode) {
            try {
                api = discovery.createUserApiService(session.accessToken());
            } catch (RuntimeException e) {
                PrideRix.LOGGER.warn("Kontowechsel: Mojang-Dienste nicht erreichbar ({})", e.getClass().getSimpleName());
            }
        }
        UserApiService.UserProperties properties;
        try {
            // Runs on OFFLINE as well as a real service. Any failure, including an authentication
            // error, falls back to OFFLINE_PROPERTIES.
            properties = api.fetchProperties();
        } catch (AuthenticationException | RuntimeException e) {
            properties = UserApiService.OFFLINE_PROPERTIES;
        }
        ProfileResult profile = null;
        // profile stays null when the client or the session is offline, or when the fetch fails;
        // install then stores a future completed with null.
        if (!offlineMode && !session.offline()) {
            try {
                profile = minecraft.services().sessionService().fetchProfile(session.uuid(), true);
            } catch (RuntimeException e) {
                PrideRix.LOGGER.info("Kontowechsel: Profil nicht geladen ({})", e.getClass().getSimpleName());
            }
        }
        // An exception here fails the returned future before install runs, so the client keeps its
        // old account.
        FriendsService friends = discovery.createFriendsService(session.accessToken());
        return new Prepared(user, api, properties, profile, friends);
    }

    /**
     * Every new service is built before the first field write. An exception while building them
     * therefore leaves the old fields in place.
     */
    private static void install(Minecraft minecraft, Prepared p) throws ReflectiveOperationException {
        if (!canSwitchNow(minecraft)) {
            // Eine Welt oder Verbindung konnte im Thread-Wechsel entstehen.
            // Die alten Dienste bleiben dann unverändert.
            throw new java.util.concurrent.CompletionException(new LauncherException(
                    "in_world", "Verlasse zuerst die Welt, um das Konto zu wechseln."));
        }
        // Non-null here, because apply reached this point only after unsupported found no problem,
        // which means resolve stored the map.
        Map<String, Field> f = fields;

        // Offline developer mode gets the empty key manager. Otherwise keys are created for the
        // new user and API service under the game directory.
        ProfileKeyPairManager keys = minecraft.isOfflineDeveloperMode()
                ? ProfileKeyPairManager.EMPTY_KEY_MANAGER
                : ProfileKeyPairManager.create(p.api(), p.user(), minecraft.gameDirectory.toPath());

        ClientTelemetryManager telemetry = new ClientTelemetryManager(minecraft, p.api(), p.user());

        ReportingContext reporting = ReportingContext.create(ReportEnvironment.local(), p.api());

        RemoteFriendListUpdateHandler friendUpdates = new RemoteFriendListUpdateHandler(p.friends(), minecraft);
        // Alte Dienste merken; erst beenden, wenn alles eingesetzt ist.
        ClientTelemetryManager oldTelemetry = minecraft.getTelemetryManager();
        // The old handler is read before it is overwritten, so it can be closed at the end.
        Object oldFriendUpdates = f.get("remoteFriendListUpdateHandler").get(minecraft);

        // Neue Sitzung und Dienste einsetzen; die Freundesliste startet erst danach.
        f.get("user").set(minecraft, p.user());
        f.get("userApiService").set(minecraft, p.api());
        f.get("userPropertiesFuture").set(minecraft, CompletableFuture.completedFuture(p.properties()));
        f.get("profileFuture").set(minecraft, CompletableFuture.completedFuture(p.profile()));
        f.get("profileKeyPairManager").set(minecraft, keys);
        f.get("telemetryManager").set(minecraft, telemetry);
        f.get("reportingContext").set(minecraft, reporting);
        f.get("remoteFriendListUpdateHandler").set(minecraft, friendUpdates);
        PlayerSocialManager social = new PlayerSocialManager(minecraft, p.api(), p.friends(), friendUpdates);
        f.get("playerSocialManager").set(minecraft, social);
        // Started only after the social manager is installed, and only when the manager reports
        // the friend list as enabled.
        if (social.isFriendListEnabled()) friendUpdates.start();

        // Realms: den gemerkten Client wegwerfen; der folgende getOrCreate() baut ihn mit
        // dem neuen Konto.
        realmsInstance.set(null, null);
        realmsAvailability.set(null, null);
        // getOrCreate sees the cleared instance and builds a new client, which the new data
        // fetcher wraps.
        f.get("realmsDataFetcher").set(minecraft, new RealmsDataFetcher(RealmsClient.getOrCreate(minecraft)));

        // The old services close last, after the new ones are in place. A close failure is logged
        // at debug level only and does not fail the switch.
        try { oldTelemetry.close(); } catch (RuntimeException e) {
            PrideRix.LOGGER.debug("Kontowechsel: alte Telemetrie nicht geschlossen", e);
        }
        // The pattern match also skips a null old handler.
        if (oldFriendUpdates instanceof RemoteFriendListUpdateHandler old) {
            try { old.close(); } catch (RuntimeException e) {
                PrideRix.LOGGER.debug("Kontowechsel: alte Freundesliste nicht beendet", e);
            }
        }
    }

    /**
     * Completes at most once: success sets fields and failure sets problem, and either one makes
     * later calls return at once. Callers hold the class lock.
     */
    private static void resolve() {
        if (fields != null || problem != null) return;
        try {
            Map<String, Field> found = new LinkedHashMap<>();
            for (String name : AccountPatches.FIELDS) {
                found.put(name, field(Minecraft.class, name));
            }
            // reportingContext is looked up besides the patched fields, but patched does not
            // require it to be non-final.
            found.put("reportingContext", field(Minecraft.class, "reportingContext"));
            realmsInstance = field(RealmsClient.class, "realmsClientInstance");
            realmsAvailability = field(RealmsAvailability.class, "future");
            // Assigned only after every lookup, including the Realms fields, succeeded, so a
            // partial map is never published.
            fields = found;
            // Felder, die final geblieben sind, scheitern später beim Setzen mit einer IllegalAccessException.
            List<String> stillFinal = found.entrySet().stream()
                    .filter(e -> Modifier.isFinal(e.getValue().getModifiers()))
                    .map(Map.Entry::getKey).toList();
            // Switching stays enabled with final fields; only a warning is logged. patched reports
            // false if any AccountPatches field is among them.
            if (!stillFinal.isEmpty()) {
                PrideRix.LOGGER.warn("Kontowechsel: Felder noch final ({}) – Transformer AccountPatches nicht angewendet?",
                        String.join(", ", stillFinal));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A missing field or a reflection error disables switching for the rest of the run.
            problem = "Kontowechsel wird von dieser Minecraft-Version nicht unterstützt.";
            PrideRix.LOGGER.warn("Kontowechsel nicht verfügbar: {}", e.toString());
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // getDeclaredField also finds private fields; a missing name throws NoSuchFieldException,
        // which resolve turns into problem.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
