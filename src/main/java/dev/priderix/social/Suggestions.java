package dev.priderix.social;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import dev.priderix.PrideRix;
import dev.priderix.config.HeldixConfig;
import dev.priderix.loader.HeldixLoader;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/** Freundesvorschläge aus zwei Quellen:
 *  <ul>
 *    <li><b>Vorschläge aus der Nähe</b> – reine Erfahrung dieses Clients. Wer im Radius unterwegs ist, verbucht Zeit;
 *      wer lange genug in der Nähe war, wird vorgeschlagen. Nur lokal gespeichert.</li>
 *    <li><b>Vorschläge des Dienstes</b> – vom Dienst geladen, höchstens zwanzig.</li>
 *  </ul>
 *  Freunde und Angefragte fallen in beiden Listen weg. [dismiss] blendet einen Vorschlag aus der Nähe aus. */
public final class Suggestions {

    /** Ein Vorschlag des Dienstes, mit der Zahl der Gemeinsamen. */
    public record Suggestion(UUID uuid, String name, int mutual) {}

    /** Ein Vorschlag aus der Nähe. [nearMs] sind aufsummierte Schritte der Beobachtung, kein durchgehender Zeiger. */
    public record Nearby(UUID uuid, String name, long nearMs, long lastSeen) {}

    /** Mindestens so lange nah, bevor einer erscheint. Sonst wäre jeder Durchreisende ein Vorschlag. */
    public static final long MIN_NEAR_MS = 10L * 60L * 1000L;

    /** Weiter als 32 Blöcke entfernt zählt einer nicht als nah. */
    private static final double RADIUS = 32.0;
    /** Nach so langem Abwesendsein fällt einer wieder raus. */
    private static final long KEEP_MS = (long) 30 * 24 * 60 * 60 * 1000;
    /**
     * Upper limit on stored entries. prune drops the ones seen least recently beyond it.
     */
    private static final int MAX_ENTRIES = 500;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = HeldixLoader.configDir().resolve("priderix-nearby.json");

    private static final class Entry {
        String name;
        long nearMs;
        long lastSeen;
        boolean dismissed;
    }

    private static final Map<UUID, Entry> NEARBY = new ConcurrentHashMap<>();
    private static volatile boolean loaded;
    private static volatile boolean dirty;
    /**
     * Zero means there is no earlier sample, so the first sampled tick adds no time.
     */
    private static long lastTickAt;
    private static long lastSaveAt;
    private static int ticks;

    // ───── Vorschläge des Dienstes ─────

    private static volatile boolean serverEnabled;
    private static volatile boolean serverLoaded;
    private static volatile List<Suggestion> server = List.of();

    /** Vorschläge des Dienstes, bereits ohne Freunde und ohne Angefragte. */
    public static List<Suggestion> server() {
        List<Suggestion> out = new ArrayList<>();
        // Filtered on every call, so new friends or requests drop out without a reload.
        for (Suggestion s : server)
            if (!Social.isFriend(s.uuid()) && !requested(s.uuid())) out.add(s);
        return out;
    }

    /** Ob der Dienst die Vorschläge als eingeschaltet meldet. */
    public static boolean serverEnabled() {
        return serverEnabled;
    }

    /** Erst dann darf die Ansicht „doch keine Vorschläge" sagen, vorher fehlt noch die Antwort. */
    public static boolean serverLoaded() {
        return serverLoaded;
    }

    /** Lädt die Vorschläge des Dienstes neu. Ohne [Social.friends2] eine erledigte Zukunft. */
    public static CompletableFuture<Void> load() {
        if (!Social.friends2()) return CompletableFuture.completedFuture(null);
        // The fields below change only when the request succeeds. On failure they keep their
        // previous values.
        return Social.request("GET", "/v1/friends/suggestions", null, true).thenAccept(data -> {
            JsonObject body = data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
            List<Suggestion> out = new ArrayList<>();
            for (JsonElement e : Social.array(body, "suggestions")) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                UUID uuid = Social.uuid(Social.string(o, "uuid"));
                String name = Social.oneLine(Social.string(o, "name"), 16);
                // A missing or non-primitive mutual counts as 0.
                int mutual = o.has("mutual") && o.get("mutual").isJsonPrimitive() ? o.get("mutual").getAsInt() : 0;
                if (uuid != null && name != null) out.add(new Suggestion(uuid, name, mutual));
                // The limit of 20 counts only accepted entries, not skipped ones.
                if (out.size() >= 20) break;
            }
            // Enabled only on an explicit true. A missing or malformed field means off.
            serverEnabled = body.has("enabled") && body.get("enabled").isJsonPrimitive() && body.get("enabled").getAsBoolean();
            server = List.copyOf(out);
            // Written last, so whoever sees serverLoaded true also sees the new list and flag.
            serverLoaded = true;
        });
    }

    /** Schickt eine Freundschaftsanfrage an einen vorgeschlagenen Spieler. Bei Erfolg fällt er aus der
     *  Vorschlagsliste. */
    public static CompletableFuture<Void> request(UUID uuid) {
        return Social.friendsCall("POST", "/v1/friends/suggestions/" + Social.compact(uuid) + "/request", null)
                .thenRun(() -> server = server.stream().filter(s -> !s.uuid().equals(uuid)).toList());
    }

    /** Vergisst die Vorschläge des Dienstes. */
    static void resetServer() {
        server = List.of();
        serverEnabled = false;
        serverLoaded = false;
    }

    // ───── Vorschläge aus der Nähe ─────

    public static boolean nearbyEnabled() {
        return HeldixConfig.get().nearbySuggestions;
    }

    public static void setNearbyEnabled(boolean enabled) {
        HeldixConfig.get().nearbySuggestions = enabled;
        HeldixConfig.save();
        // Turning the feature off also deletes everything collected and the file.
        if (!enabled) clearNearby();
    }

    /** Vorschläge aus der Nähe, am längsten verbrachte Zeit zuerst, höchstens die zehn Besten. Bereits Angefragte
     *  fallen heraus, wer schon Freund ist erst recht, Ausgeblendete gleich am Eintrag. */
    public static List<Nearby> nearby() {
        ensureLoaded();
        long now = System.currentTimeMillis();
        List<Nearby> out = new ArrayList<>();
        for (Map.Entry<UUID, Entry> e : NEARBY.entrySet()) {
            Entry s = e.getValue();
            UUID uuid = e.getKey();
            // Dismissed entries stay stored and keep accumulating time, but are never shown.
            if (s.dismissed || s.nearMs < MIN_NEAR_MS) continue;
            if (now - s.lastSeen > KEEP_MS) continue;
            if (Social.isFriend(uuid) || requested(uuid)) continue;
            out.add(new Nearby(uuid, s.name, s.nearMs, s.lastSeen));
        }
        out.sort(Comparator.comparingLong(Nearby::nearMs).reversed());
        return out.size() > 10 ? List.copyOf(out.subList(0, 10)) : List.copyOf(out);
    }

    /** Wie voll der Speicher derzeit ist. */
    public static int nearbyCount() {
        ensureLoaded();
        return NEARBY.size();
    }

    /** Blendet einen Vorschlag aus der Nähe aus. Bleibt gespeichert, damit er nicht sofort neu zählt und wieder
     *  erscheint. */
    public static void dismiss(UUID uuid) {
        Entry s = NEARBY.get(uuid);
        if (s == null) return;
        s.dismissed = true;
        dirty = true;
        save();
    }

    /** Löscht alles, was sich über das Umfeld angesammelt hat. Ändert nichts an der Einstellung. */
    public static void clearNearby() {
        NEARBY.clear();
        // Cleared so that no pending save writes the deleted data back.
        dirty = false;
        try {
            Files.deleteIfExists(FILE);
        } catch (Exception e) {
            PrideRix.LOGGER.warn("Vorschläge aus der Nähe: Datei nicht gelöscht ({})", e.toString());
        }
    }

    static void tick(Minecraft mc) {
        // Nicht jeden Tick, eine Sekunde reicht für eine Zeit, die im Menü in Minuten rechnet
        if (++ticks % 20 != 0) return;
        long now = System.currentTimeMillis();
        // Capped at 2000 ms so a long gap between samples adds at most 2 s. A 90 s stall, for
        // example, counts as 2 s.
        long elapsedMs = lastTickAt == 0L ? 0L : Math.min(2000L, now - lastTickAt);
        // Updated before the early returns, so time spent disabled, offline or paused is not
        // credited later.
        lastTickAt = now;
        if (!nearbyEnabled() || !Social.online()) return;
        // Höchstens einmal pro Minute sichern, wenn sich etwas geändert hat
        if (dirty && now - lastSaveAt > 60_000L) save();
        if (mc.level == null || mc.player == null || elapsedMs <= 0L || mc.isPaused()) return;

        ensureLoaded();
        UUID own = mc.getUser().getProfileId();
        for (AbstractClientPlayer other : mc.level.players()) {
            // Skips the local player both by object and by profile id.
            if (other == mc.player || other.getUUID().equals(own)) continue;
            if (other.distanceTo(mc.player) > RADIUS) continue;
            UUID uuid = other.getUUID();
            // Nur Heldix-Spieler, die noch keine Freunde sind
            if (!Social.isHeldix(uuid) || Social.isFriend(uuid)) continue;
            // Entries are changed in place. save writes these same objects.
            Entry s = NEARBY.computeIfAbsent(uuid, k -> new Entry());
            s.name = other.getGameProfile().name();
            s.nearMs += elapsedMs;
            s.lastSeen = now;
            dirty = true;
        }
    }

    public static synchronized void save() {
        if (!dirty) return;
        // dirty is cleared before writing. If the write fails, it is only logged, and nothing is
        // written again until the next change.
        dirty = false;
        lastSaveAt = System.currentTimeMillis();
        // Pruned first, so expired entries are never written. If nothing remains, the file is
        // deleted instead.
        prune();
        if (NEARBY.isEmpty()) {
            clearNearby();
            return;
        }
        Map<String, Entry> out = new LinkedHashMap<>();
        // Keys are stored as compact UUID strings. ensureLoaded parses them back with Social.uuid.
        NEARBY.forEach((uuid, s) -> out.put(Social.compact(uuid), s));
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer w = Files.newBufferedWriter(FILE)) {
                GSON.toJson(out, w);
            }
        } catch (Exception e) {
            PrideRix.LOGGER.warn("Vorschläge aus der Nähe nicht gespeichert ({})", e.toString());
        }
    }

    private static synchronized void ensureLoaded() {
        if (loaded) return;
        // Set before reading, so an unreadable file is not retried and the list starts empty.
        loaded = true;
        if (!Files.isRegularFile(FILE)) return;
        try (Reader r = Files.newBufferedReader(FILE)) {
            Map<String, Entry> in = GSON.fromJson(r, new TypeToken<Map<String, Entry>>() {}.getType());
            if (in == null) return;
            in.forEach((key, s) -> {
                UUID uuid = Social.uuid(key);
                // Entries with an unparsable key or no name are dropped.
                if (uuid != null && s != null && s.name != null) NEARBY.put(uuid, s);
            });
            prune();
        } catch (Exception e) {
            PrideRix.LOGGER.warn("Vorschläge aus der Nähe nicht lesbar, fange neu an ({})", e.toString());
        }
    }

    private static void prune() {
        long now = System.currentTimeMillis();
        NEARBY.values().removeIf(s -> now - s.lastSeen > KEEP_MS);
        if (NEARBY.size() <= MAX_ENTRIES) return;
        // Zu viele gesammelt: zuerst die, die am längsten nicht mehr aufgetaucht sind, weg damit
        List<Map.Entry<UUID, Entry>> all = new ArrayList<>(NEARBY.entrySet());
        all.sort(Comparator.comparingLong(e -> e.getValue().lastSeen));
        // For example, 503 entries after expiry means the 3 seen least recently are removed.
        for (int i = 0; i < all.size() - MAX_ENTRIES; i++) NEARBY.remove(all.get(i).getKey());
    }

    private static boolean requested(UUID uuid) {
        // Requests in either direction hide a suggestion.
        for (Social.Request r : Social.outgoing()) if (r.uuid().equals(uuid)) return true;
        for (Social.Request r : Social.incoming()) if (r.uuid().equals(uuid)) return true;
        return false;
    }

    /** Zum Testen: alles zu einer Person aus der Nähe-Liste vergessen. */
    public static void testForget(UUID uuid) {
        if (NEARBY.remove(uuid) == null) return;
        dirty = true;
        save();
    }

    /** Zum Testen: einen Spieler mit Namen und Zeit in der Nähe anlegen oder überschreiben. Ein früheres Ausblenden
     *  wird dabei zurückgesetzt. */
    public static void testNearby(UUID uuid, String name, int minutes) {
        ensureLoaded();
        Entry s = NEARBY.computeIfAbsent(uuid, k -> new Entry());
        s.name = name;
        s.nearMs = (long) minutes * 60_000L;
        s.lastSeen = System.currentTimeMillis();
        s.dismissed = false;
        // Not saved here. It is written by the next save, at most one minute later from tick.
        dirty = true;
    }

    private Suggestions() {}
}
