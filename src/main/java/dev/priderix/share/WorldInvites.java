/*
 * Keeps two in-memory stores that are filled from service messages: recent world invitations,
 * newest first, and the friends' worlds that are open right now, keyed by world id. onInvite,
 * onOpen and onClosed read the incoming JSON with WorldService's checks, update a store and raise
 * the change counter. Screens poll changes() and then read snapshots through recent() and open().
 * Toasts are handed to the client thread through Minecraft.execute, while the state lives in
 * concurrent collections so that message threads and the UI can share it.
 */
package dev.priderix.share;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.priderix.social.Social;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;

/**
 * Welt-Empfang auf Nutzerseite: Einladungen und Meldungen offener Freundeswelten landen hier
 * in einer kurzen Liste zum direkten Mitspielen.
 */
public final class WorldInvites {
    /** Wie lange eine Einladung in der Liste bleibt. */
    private static final long KEEP_MS = 30L * 60_000L;
    /**
     * Cap on stored invitations; onInvite drops entries from the end beyond it, so an eleventh
     * distinct invite pushes out the oldest one.
     */
    private static final int MAX = 10;

    /**
     * One remembered invitation; at is the wall-clock receipt time in milliseconds, which recent()
     * compares against KEEP_MS.
     */
    public record Invite(String worldId, String name, String address, UUID hostUuid, String hostName, long at) {}

    /**
     * Newest first; copy-on-write lets readers iterate a stable snapshot while messages change the
     * list.
     */
    private static final List<Invite> RECENT = new CopyOnWriteArrayList<>();
    /** Freunde-Welten, die gerade offen sind, nach Welt-ID. */
    private static final Map<String, WorldService.FriendWorld> OPEN = new ConcurrentHashMap<>();
    /**
     * Volatile so a screen on another thread sees the latest value; only a change in the number
     * matters, not the number itself.
     */
    private static volatile int changes;

    private WorldInvites() {}

    /** Offene Welten von Freunden. */
    public static List<WorldService.FriendWorld> open() {
        // Snapshot copy, so later map updates don't appear in it and callers can't change the map
        // through it.
        return List.copyOf(OPEN.values());
    }

    /** Änderungszähler, an dem der Bildschirm erkennt, dass ein Nachladen sinnvoll ist. */
    public static int changes() {
        return changes;
    }

    /** Ersetzt die Liste offener Freundeswelten vollständig. */
    public static void syncOpen(List<WorldService.FriendWorld> worlds) {
        OPEN.clear();
        // Entries are keyed by id, so if the list holds the same id twice, the later world wins.
        for (WorldService.FriendWorld world : worlds) OPEN.put(world.id(), world);
    }

    /**
     * A message whose world fails friendWorld's id and address checks is dropped. The counter
     * rises even when a known world is updated, but the toast appears only when the id is new and
     * notify is set.
     */
    public static void onOpen(JsonObject message, boolean notify) {
        var world = WorldService.friendWorld(message.get("world"));
        if (world == null) return;
        boolean fresh = OPEN.put(world.id(), world) == null;
        changes++;
        if (fresh && notify) {
            // The toast is queued on the client thread, and whether a level is loaded is checked
            // when it runs, which picks the menu hint.
            Minecraft mc = Minecraft.getInstance();
            mc.execute(() -> WorldShare.toast(mc,
                world.hostName() + " hat eine Welt geöffnet",
                "„" + world.name() + "“ · " + (mc.level == null
                    ? "Spielen → Heldix-Welten" : "Hauptmenü → Heldix-Welten")));
        }
    }

    /**
     * Reads the id nested in world; the counter moves only if an entry was really removed, so a
     * repeated or unknown close changes nothing.
     */
    public static void onClosed(JsonObject message) {
        JsonElement element = message.get("world");
        String id = element != null && element.isJsonObject() ? string(element.getAsJsonObject(), "id") : null;
        if (id != null && OPEN.remove(id) != null) changes++;
    }

    public static List<Invite> recent() {
        long now = System.currentTimeMillis();
        // Expired entries are pruned on read: with KEEP_MS at 1,800,000, an invite received 31
        // minutes ago is removed here.
        RECENT.removeIf(invite -> now - invite.at() > KEEP_MS);
        return List.copyOf(RECENT);
    }

    /** Entfernt die Einladung zu einer Welt aus der Liste. */
    public static void forget(String worldId) {
        RECENT.removeIf(invite -> invite.worldId().equals(worldId));
    }

    /** Dienst-Nachricht {@code worldInvite}: merkt sich die Einladung und meldet sie auf Wunsch. */
    public static void onInvite(JsonObject message, boolean notify) {
        JsonElement element = message.get("world");
        if (element == null || !element.isJsonObject()) return;
        JsonObject world = element.getAsJsonObject();
        String id = string(world, "id");
        String address = string(world, "address");
        // Nothing is stored unless both the id and the address pass; the id uses the same 32
        // lowercase hex pattern as WorldService.
        if (id == null || !WorldService.WORLD_ID.matcher(id).matches()) return;
        // Eine Einladung, deren Adresse nicht wie ein Server aussieht, wird verworfen.
        if (address == null || !address.matches("(?i)^[a-z0-9.-]{1,250}(:\\d{1,5})?$")) return;
        // A missing or non-object host becomes an empty object, so the host name falls back to
        // WorldService.name's default and Social.uuid receives null.
        JsonObject host = world.has("host") && world.get("host").isJsonObject()
            ? world.getAsJsonObject("host") : new JsonObject();
        String hostName = WorldService.name(string(host, "name"));
        Invite invite = new Invite(id, WorldService.name(string(world, "name")),
            address.toLowerCase(Locale.ROOT), Social.uuid(string(host, "uuid")),
            hostName, System.currentTimeMillis());

        // Removing any earlier invite for the same world first keeps one entry per world and moves
        // a repeated invite to the front.
        RECENT.removeIf(old -> old.worldId().equals(id));
        RECENT.addFirst(invite);
        while (RECENT.size() > MAX) RECENT.removeLast();
        changes++;
        if (!notify) return;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> WorldShare.toast(mc,
            hostName + " lädt dich in seine Welt ein",
            mc.level == null ? "Beitreten: Spielen → Heldix-Welten" : "Beitreten: Hauptmenü → Heldix-Welten"));
    }

    /**
     * Runs the normal invite path with notify forced on.
     */
    public static void testInvite(JsonObject message) {
        onInvite(message, true);
    }

    /**
     * Gives null for a missing key, JSON null, arrays and objects; numbers and booleans come back
     * as their text.
     */
    private static String string(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive()
            ? object.get(key).getAsString() : null;
    }
}
