/*
 * Client for the service's shared-world endpoints. Every request goes through call, which wraps
 * Social.request and turns a 404 on the base path into the readable WORLDS_MISSING message.
 * Responses are read leniently: entries that fail validation are skipped instead of failing the
 * whole result. World and FriendWorld both need a 32-character hex id and an address-like string,
 * lowercase the address and clean display names through name. The enums map wire ids to German
 * labels and fall back to a default for unknown ids. WorldInvites reuses WORLD_ID, name and
 * friendWorld.
 */
package dev.priderix.share;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.priderix.social.Social;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Pattern;

/** Anfragen an den Heldix-Dienst für geteilte Welten. */
public final class WorldService {
    public static final Pattern WORLD_ID = Pattern.compile("^[0-9a-f]{32}$");
    /**
     * Six characters drawn from lowercase letters and the digits 2 to 9; the character ranges
     * leave out i, l and o.
     */
    public static final Pattern WORLD_CODE = Pattern.compile("^[a-hjkmnp-z2-9]{6}$");

    /** Meldung, wenn der verbundene Dienst noch keine Welten kennt. */
    public static final String WORLDS_MISSING = "Welt teilen gibt es erst ab Heldix-Dienst 1.12.0 – der "
        + "verbundene Dienst ist älter.";

    public enum Access {
        INVITED("invited", "Nur Eingeladene"), FRIENDS("friends", "Freunde und Eingeladene"),
        OPEN("open", "Jeder mit der Adresse");

        public final String id;
        public final String label;

        Access(String id, String label) { this.id = id; this.label = label; }

        /**
         * Null or unknown ids fall back to INVITED.
         */
        public static Access of(String id) {
            for (Access access : values()) if (access.id.equals(id)) return access;
            return INVITED;
        }
    }

    public enum Role {
        VISITOR("visitor", "Besucher", "Abenteuer-Modus, baut nichts ab"),
        PLAYER("player", "Mitspieler", "Spielmodus der Welt"),
        OPERATOR("operator", "Operator", "Spielmodus der Welt und Befehle");

        public final String id;
        public final String label;
        public final String hint;

        Role(String id, String label, String hint) {
            this.id = id;
            this.label = label;
            this.hint = hint;
        }

        /**
         * Null or unknown ids fall back to PLAYER.
         */
        public static Role of(String id) {
            for (Role role : values()) if (role.id.equals(id)) return role;
            return PLAYER;
        }

        public Role next() {
            // Cycles in declaration order and wraps from OPERATOR back to VISITOR.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /** Eine Welt des Nutzers. */
    public record World(String id, String code, String address, String name, Access access, int maxPlayers,
        Role defaultRole, long created, long lastOnline, boolean online, int players) {}

    /** Offene Welt eines Freundes, mit der man direkt mitspielt. */
    public record FriendWorld(String id, String name, String address, UUID hostUuid, String hostName,
        int players, int maxPlayers, String version) {}

    public record Member(String name, UUID uuid, Role role, long added) {}

    public record Listing(List<World> mine, List<FriendWorld> friends) {}

    private WorldService() {}

    // --- Anfragen -------------------------------------------------------------------------------

    public static CompletableFuture<Listing> list() {
        // A non-object response or a missing array yields empty lists, not an error; invalid
        // entries are skipped one by one.
        return call("GET", "/v1/worlds", null).thenApply(json -> {
            JsonObject root = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            List<World> mine = new ArrayList<>();
            for (JsonElement element : array(root, "mine")) {
                World world = world(element);
                if (world != null) mine.add(world);
            }
            List<FriendWorld> friends = new ArrayList<>();
            for (JsonElement element : array(root, "friends")) {
                FriendWorld friend = friendWorld(element);
                if (friend != null) friends.add(friend);
            }
            return new Listing(List.copyOf(mine), List.copyOf(friends));
        });
    }

    public static CompletableFuture<World> create(String name, Access access, int maxPlayers, Role defaultRole) {
        // The created world may arrive bare or wrapped in a world field; requireWorld turns an
        // unreadable result into a failed future.
        return call("POST", "/v1/worlds", settings(name, access, maxPlayers, defaultRole)).thenApply(WorldService::requireWorld);
    }

    /** PATCH {@code /v1/worlds/:id}; nur gesetzte Felder werden mitgeschickt. */
    public static CompletableFuture<World> update(String id, String name, Access access, int maxPlayers, Role defaultRole) {
        // Accepts the same bare or wrapped shapes as create, but an unreadable world here
        // completes with null instead of failing, so callers need a null check.
        return call("PATCH", "/v1/worlds/" + id, settings(name, access, maxPlayers, defaultRole))
            .thenApply(json -> world(json.isJsonObject() && json.getAsJsonObject().has("world")
                ? json.getAsJsonObject().get("world") : json));
    }

    public static CompletableFuture<Void> delete(String id) {
        // The response body is discarded; the caller sees only success or failure.
        return call("DELETE", "/v1/worlds/" + id, null).thenApply(json -> null);
    }

    public static CompletableFuture<List<Member>> members(String id) {
        return call("GET", "/v1/worlds/" + id + "/members", null).thenApply(WorldService::parseMembers);
    }

    /**
     * Mitgliederliste aus einer Antwort lesen: als blanke Liste oder als Objekt mit
     * {@code members}. Einträge ohne gültigen Namen fallen heraus; sortiert nach Namen.
     */
    static List<Member> parseMembers(JsonElement json) {
        // Accepts a bare array or an object holding a members array; null or any other shape gives
        // an empty list.
        JsonArray array = json == null ? new JsonArray()
            : json.isJsonArray() ? json.getAsJsonArray()
            : array(json.isJsonObject() ? json.getAsJsonObject() : null, "members");
        List<Member> members = new ArrayList<>();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            String name = string(object, "name");
            // Names must look like player names, 1 to 16 letters, digits or underscores; others
            // are skipped.
            if (name == null || !name.matches("^[A-Za-z0-9_]{1,16}$")) continue;
            members.add(new Member(name, Social.uuid(string(object, "uuid")),
                Role.of(string(object, "role")), number(object, "added")));
        }
        // The sort ignores case, so "alex" comes before "Bob"; the result is then an immutable
        // copy.
        members.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return List.copyOf(members);
    }

    public static CompletableFuture<Void> putMember(String id, String name, Role role) {
        JsonObject body = new JsonObject();
        body.addProperty("role", role.id);
        // The name is stripped and percent-encoded so it forms a single path segment.
        return call("PUT", "/v1/worlds/" + id + "/members/" + encode(name), body).thenApply(json -> null);
    }

    public static CompletableFuture<Void> removeMember(String id, String name) {
        return call("DELETE", "/v1/worlds/" + id + "/members/" + encode(name), null).thenApply(json -> null);
    }

    public static CompletableFuture<Void> invite(String id, Collection<UUID> friends) {
        JsonObject body = new JsonObject();
        JsonArray uuids = new JsonArray();
        // UUIDs go out in Social.compact form; an empty collection posts an empty array.
        for (UUID friend : friends) uuids.add(Social.compact(friend));
        body.add("uuids", uuids);
        return call("POST", "/v1/worlds/" + id + "/invite", body).thenApply(json -> null);
    }

    private static CompletableFuture<JsonElement> call(String method, String path, JsonObject body) {
        // 404 auf /v1/worlds heißt: der Dienst kennt Welt teilen noch nicht; dafür gibt es eine lesbare Meldung.
        return Social.request(method, path, body, true).handle((json, failure) -> {
            if (failure == null) return json;
            // Unwraps one CompletionException layer so the status check sees the service's own
            // exception.
            Throwable cause = failure instanceof CompletionException && failure.getCause() != null
                ? failure.getCause() : failure;
            // Only the exact base path qualifies, which covers list and create; a 404 on a single
            // world keeps its own message.
            if (cause instanceof Social.ServiceException service && service.status() == 404
                    && path.equals("/v1/worlds")) {
                throw new CompletionException(new Social.ServiceException(WORLDS_MISSING, 404));
            }
            // Other failures are rethrown wrapped exactly once, so later stages still find the
            // original cause.
            throw cause instanceof CompletionException completion ? completion : new CompletionException(cause);
        });
    }

    /** Nutzersichtbarer Text aus dem ausgepackten Fehler, ohne die äußeren CompletionException-Hüllen. */
    public static String message(Throwable error) {
        // Only ServiceException messages are shown to the user; any other error, or one without a
        // message, becomes the generic unreachable text.
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        return cause instanceof Social.ServiceException && cause.getMessage() != null
            ? cause.getMessage() : "Dienst nicht erreichbar";
    }

    /**
     * A null name, access or role and a non-positive maxPlayers are left out, which lets update
     * send only the fields given; maxPlayers 25 is sent as 20.
     */
    private static JsonObject settings(String name, Access access, int maxPlayers, Role defaultRole) {
        JsonObject body = new JsonObject();
        if (name != null) body.addProperty("name", name(name));
        if (access != null) body.addProperty("access", access.id);
        if (maxPlayers > 0) body.addProperty("maxPlayers", Math.clamp(maxPlayers, 1, 20));
        if (defaultRole != null) body.addProperty("defaultRole", defaultRole.id);
        return body;
    }

    private static World requireWorld(JsonElement json) {
        World world = world(json.isJsonObject() && json.getAsJsonObject().has("world")
            ? json.getAsJsonObject().get("world") : json);
        if (world == null) throw new CompletionException(new Social.ServiceException(
            "Der Heldix-Dienst hat eine ungültige Welt geliefert"));
        return world;
    }

    // --- vorsichtiges Lesen ---------------------------------------------------------------------

    /** Liefert null für Einträge ohne gültige ID oder Adresse. */
    static World world(JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject object = element.getAsJsonObject();
        String id = string(object, "id");
        String address = string(object, "address");
        // Entries without a valid id or address are rejected here; every other field falls back to
        // a default.
        if (id == null || !WORLD_ID.matcher(id).matches() || address == null || !isAddress(address)) return null;
        String code = string(object, "code");
        return new World(id, code, address.toLowerCase(Locale.ROOT), name(string(object, "name")),
            Access.of(string(object, "access")), maxPlayers(object), Role.of(string(object, "defaultRole")),
            number(object, "created"), number(object, "lastOnline"), bool(object, "online"),
            (int) Math.max(0, number(object, "players")));
    }

    static FriendWorld friendWorld(JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject object = element.getAsJsonObject();
        String id = string(object, "id");
        String address = string(object, "address");
        if (id == null || !WORLD_ID.matcher(id).matches() || address == null || !isAddress(address)) return null;
        // Missing host data gives the default name and passes null to Social.uuid.
        JsonObject host = object.has("host") && object.get("host").isJsonObject()
            ? object.getAsJsonObject("host") : new JsonObject();
        String hostName = name(string(host, "name"));
        return new FriendWorld(id, name(string(object, "name")), address.toLowerCase(Locale.ROOT),
            Social.uuid(string(host, "uuid")), hostName, (int) Math.max(0, number(object, "players")),
            maxPlayers(object), string(object, "version"));
    }

    private static int maxPlayers(JsonObject object) {
        long max = number(object, "maxPlayers");
        // Missing, non-numeric or non-positive values default to 8; anything else is clamped, so 5
        // stays 5 and 50 becomes 20.
        return max <= 0 ? 8 : Math.clamp(max, 1, 20);
    }

    /** Nur Zeichen einer Server-Adresse, optional mit Port, höchstens 255 Zeichen. */
    private static boolean isAddress(String address) {
        // Case-insensitive letters, digits, dots and hyphens with an optional port of up to five
        // digits; the 255-character limit includes the port.
        return address.length() <= 255 && address.matches("(?i)^[a-z0-9.-]+(:\\d{1,5})?$");
    }

    /** Anzeigenamen reinigen, damit fremde Eingaben weder Zeilen umbrechen noch färben. */
    static String name(String raw) {
        if (raw == null) return "Welt";
        // Removes control and format characters and the section sign, so "§cRed" becomes "cRed",
        // then trims surrounding whitespace.
        String clean = raw.replaceAll("[\\p{Cc}\\p{Cf}§]", "").strip();
        // Cuts by code points rather than chars so a surrogate pair is never split; a
        // 40-code-point name keeps its first 32.
        if (clean.codePointCount(0, clean.length()) > 32) clean = clean.substring(0, clean.offsetByCodePoints(0, 32));
        // A name that is empty after cleaning also becomes "Welt".
        return clean.isEmpty() ? "Welt" : clean;
    }

    private static String encode(String name) {
        // URLEncoder writes spaces as +, so the replacement turns "a b" into "a%20b"; a literal
        // plus has already become %2B and is unaffected.
        return URLEncoder.encode(name.strip(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static JsonArray array(JsonObject object, String key) {
        // A missing key or a non-array value gives a fresh empty array, so callers can loop
        // without checks.
        return object != null && object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : null;
    }

    private static long number(JsonObject object, String key) {
        var value = object == null ? null : object.get(key);
        // Strings, booleans, null and missing keys all give 0.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsLong() : 0;
    }

    private static boolean bool(JsonObject object, String key) {
        var value = object == null ? null : object.get(key);
        // Only a real JSON true counts; the string "true" gives false.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
    }
}
