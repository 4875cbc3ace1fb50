// Stand-in for the Heldix service: shared worlds (own worlds, members, invites, friends' open worlds, public lookup).
package dev.priderix.stub.service;

import static dev.priderix.stub.service.HeldixService.compact;
import static dev.priderix.stub.service.HeldixService.fail;
import static dev.priderix.stub.service.HeldixService.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * The worlds a player shares. The world-share relay marks them online/offline ({@link #setOnline})
 * and asks who may join ({@link #roleFor}); this file pushes {@code worldOpen}, {@code worldClosed}
 * and {@code worldInvite} to the players who may see them.
 */
public final class WorldsApi {
    public static final Set<String> ACCESS = Set.of("invited", "friends", "open");
    public static final Set<String> ROLES = Set.of("visitor", "player", "operator");
    public static final int MAX_WORLDS = 10;
    public static final int MAX_MEMBERS = 100;
    /** Alphabet of world codes: no i, l, o, 0, 1. */
    public static final String CODE_CHARS = "abcdefghjkmnpqrstuvwxyz23456789";
    private static final Pattern WORLD_ID = Pattern.compile("^[0-9a-f]{32}$");
    private static final long INVITE_KEEP_MS = 30 * 60_000L;

    public record Member(String name, UUID uuid, String role, long added) {}

    public static final class World {
        public final String id;
        public final String code;
        public final UUID owner;
        public final long created = System.currentTimeMillis();
        String name = "Welt";
        String access = "invited";
        int maxPlayers = 8;
        String defaultRole = "player";
        long lastOnline;
        boolean online;
        int players;
        String version;
        final String suffix;
        /** By lower-case name. */
        final Map<String, Member> members = new LinkedHashMap<>();

        World(String id, String code, UUID owner, String suffix) {
            this.id = id;
            this.code = code;
            this.owner = owner;
            this.suffix = suffix;
        }

        public String name() { return name; }
        public String access() { return access; }
        public int maxPlayers() { return maxPlayers; }
        public String defaultRole() { return defaultRole; }
        public boolean online() { return online; }
        public int players() { return players; }
        public String version() { return version; }
        public String address() { return code + "." + suffix; }
        public List<Member> members() { return List.copyOf(members.values()); }
    }

    record Invited(UUID to, String world, long at) {}

    private final HeldixService svc;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Invited> invited = new ArrayList<>();
    private final List<Consumer<World>> listeners = new CopyOnWriteArrayList<>();

    WorldsApi(HeldixService svc) {
        this.svc = svc;
        var app = svc.app();
        app.get("/v1/worlds", svc.authed((ctx, me) -> {
            JsonArray mine = new JsonArray();
            JsonArray friends = new JsonArray();
            for (World world : worlds.values()) {
                if (world.owner.equals(me)) mine.add(worldJson(world));
                else if (visibleTo(world, me)) friends.add(friendWorldJson(world));
            }
            JsonObject reply = new JsonObject();
            reply.add("mine", mine);
            reply.add("friends", friends);
            return reply;
        }));
        app.post("/v1/worlds", svc.authed((ctx, me) -> {
            JsonObject body = HeldixService.body(ctx);
            if (worlds.values().stream().filter(world -> world.owner.equals(me)).count() >= MAX_WORLDS)
                throw fail(409, "Du hast schon " + MAX_WORLDS + " Welten – lösche zuerst eine.");
            String id;
            do id = HeldixService.token(16); while (worlds.containsKey(id));
            String code;
            do code = HeldixService.code(CODE_CHARS, 6); while (byCode(code) != null);
            int port = svc.relay.open(id);
            if (port < 0) throw fail(503, "Der Heldix-Dienst hat gerade keinen freien Platz");
            World world = new World(id, code, me, WorldRelay.HOST + ":" + port);
            apply(world, body);
            worlds.put(id, world);
            JsonObject reply = new JsonObject();
            reply.add("world", worldJson(world));
            return reply;
        }));
        app.patch("/v1/worlds/{id}", svc.authed((ctx, me) -> {
            World world = own(ctx, me);
            Set<UUID> before = viewers(world);
            apply(world, HeldixService.body(ctx));
            Set<UUID> after = viewers(world);
            before.removeAll(after);
            announce(world, before, false);
            announce(world, after, true);
            changed(world);
            JsonObject reply = new JsonObject();
            reply.add("world", worldJson(world));
            return reply;
        }));
        app.delete("/v1/worlds/{id}", svc.authed((ctx, me) -> {
            World world = own(ctx, me);
            remove(world);
            return new JsonObject();
        }));
        app.get("/v1/worlds/{id}/members", svc.authed((ctx, me) -> {
            JsonObject reply = new JsonObject();
            reply.add("members", membersJson(own(ctx, me)));
            return reply;
        }));
        app.put("/v1/worlds/{id}/members/{name}", svc.authed((ctx, me) -> {
            World world = own(ctx, me);
            String name = ctx.pathParam("name").strip();
            if (!HeldixService.NAME.matcher(name).matches()) throw fail(400, "Ungültiger Minecraft-Name");
            if (name.equalsIgnoreCase(svc.name(me))) throw fail(400, "Das bist du selbst – du bist der Gastgeber.");
            String role = str(HeldixService.body(ctx), "role");
            if (role == null || !ROLES.contains(role)) throw fail(400, "Unbekannte Rolle");
            String key = name.toLowerCase(Locale.ROOT);
            Member old = world.members.get(key);
            if (old == null && world.members.size() >= MAX_MEMBERS)
                throw fail(409, "Die Liste ist voll (höchstens " + MAX_MEMBERS + ").");
            HeldixService.User user = svc.userByName(name);
            world.members.put(key, new Member(user != null ? user.name() : name, user != null ? user.uuid : null, role,
                    old != null ? old.added() : System.currentTimeMillis()));
            changed(world);
            return new JsonObject();
        }));
        app.delete("/v1/worlds/{id}/members/{name}", svc.authed((ctx, me) -> {
            World world = own(ctx, me);
            if (world.members.remove(ctx.pathParam("name").strip().toLowerCase(Locale.ROOT)) == null)
                throw fail(404, "Dieser Spieler steht nicht auf der Liste.");
            changed(world);
            return new JsonObject();
        }));
        app.post("/v1/worlds/{id}/invite", svc.authed((ctx, me) -> {
            World world = own(ctx, me);
            JsonElement list = HeldixService.body(ctx).get("uuids");
            if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty())
                throw fail(400, "Niemand ausgewählt");
            if (list.getAsJsonArray().size() > 50) throw fail(400, "Höchstens 50 auf einmal");
            List<UUID> friends = new ArrayList<>();
            for (JsonElement element : list.getAsJsonArray()) {
                UUID uuid = element.isJsonPrimitive() ? HeldixService.uuid(element.getAsString()) : null;
                if (uuid == null) throw fail(400, "Ungültige Spieler-ID");
                if (!svc.social.areFriends(me, uuid)) throw fail(403, svc.name(uuid) + " ist nicht dein Freund.");
                if (!friends.contains(uuid)) friends.add(uuid);
            }
            long now = System.currentTimeMillis();
            for (UUID friend : friends) {
                String key = svc.name(friend).toLowerCase(Locale.ROOT);
                if (!world.members.containsKey(key)) {
                    if (world.members.size() >= MAX_MEMBERS) throw fail(409, "Die Liste ist voll (höchstens " + MAX_MEMBERS + ").");
                    world.members.put(key, new Member(svc.name(friend), friend, world.defaultRole, now));
                }
                invited.removeIf(entry -> entry.to().equals(friend) && entry.world().equals(world.id));
                invited.add(new Invited(friend, world.id, now));
                JsonObject fields = new JsonObject();
                fields.add("world", inviteJson(world));
                svc.push(friend, "worldInvite", fields);
            }
            changed(world);
            return new JsonObject();
        }));
        app.get("/v1/public/worlds/{code}", svc.open((ctx, me) -> {
            World world = byCode(ctx.pathParam("code").toLowerCase(Locale.ROOT));
            if (world == null) throw fail(404, "Diese Welt gibt es nicht (mehr).");
            JsonObject reply = new JsonObject();
            reply.addProperty("address", world.address());
            reply.addProperty("name", world.name);
            reply.addProperty("online", world.online);
            return reply;
        }));
        svc.onHello((me, hello) -> {
            JsonArray open = new JsonArray();
            for (World world : worlds.values()) {
                if (visibleTo(world, me)) open.add(friendWorldJson(world));
            }
            JsonArray invites = new JsonArray();
            long now = System.currentTimeMillis();
            for (Invited entry : invited) {
                World world = worlds.get(entry.world());
                if (entry.to().equals(me) && world != null && world.online && now - entry.at() < INVITE_KEEP_MS)
                    invites.add(inviteJson(world));
            }
            hello.add("worlds", open);
            hello.add("worldInvites", invites);
        });
        svc.onDelete(uuid -> {
            for (World world : List.copyOf(worlds.values())) {
                if (world.owner.equals(uuid)) remove(world);
            }
            invited.removeIf(entry -> entry.to().equals(uuid));
        });
    }

    // ════════════════════════════════════════════════════════════════════════
    // For the world-share relay and tests
    // ════════════════════════════════════════════════════════════════════════

    public World world(String id) {
        synchronized (svc.lock) {
            return id == null ? null : worlds.get(id);
        }
    }

    public World byCode(String code) {
        synchronized (svc.lock) {
            for (World world : worlds.values()) {
                if (world.code.equals(code)) return world;
            }
            return null;
        }
    }

    /** The world this player hosts right now (online), or null. */
    public World openWorldOf(UUID owner) {
        synchronized (svc.lock) {
            for (World world : worlds.values()) {
                if (world.online && world.owner.equals(owner)) return world;
            }
            return null;
        }
    }

    /**
     * The relay opened or closed a world's tunnel. Opening tells the friends who may see it
     * ({@code worldOpen}); closing tells them {@code worldClosed}. The host's party follows.
     */
    public void setOnline(String id, boolean online, int players, String version) {
        synchronized (svc.lock) {
            World world = worlds.get(id);
            if (world == null) return;
            boolean was = world.online;
            Set<UUID> before = viewers(world);
            world.online = online;
            world.players = online ? Math.max(0, players) : 0;
            if (version != null) world.version = version;
            world.lastOnline = System.currentTimeMillis();
            if (online) announce(world, viewers(world), true);
            else announce(world, before, false);
            if (online != was) svc.presenceChanged(world.owner);
        }
    }

    /** Player count from the relay; friends get a fresh {@code worldOpen}. */
    public void setPlayers(String id, int players) {
        synchronized (svc.lock) {
            World world = worlds.get(id);
            if (world == null || !world.online) return;
            world.players = Math.max(0, players);
            announce(world, viewers(world), true);
        }
    }

    /**
     * Role a player gets in this world, or null if they may not join (the host is asked then):
     * the host is operator, listed players have their role, "open" lets everyone in and "friends"
     * the host's friends, both with the default role.
     */
    public String roleFor(String id, String name, UUID uuid) {
        synchronized (svc.lock) {
            World world = worlds.get(id);
            if (world == null) return null;
            if (world.owner.equals(uuid) || svc.name(world.owner).equalsIgnoreCase(name)) return "operator";
            Member member = name == null ? null : world.members.get(name.toLowerCase(Locale.ROOT));
            if (member != null) return member.role();
            if (world.access.equals("open")) return world.defaultRole;
            HeldixService.User user = uuid != null ? svc.user(uuid) : svc.userByName(name);
            if (world.access.equals("friends") && user != null && svc.social.areFriends(world.owner, user.uuid))
                return world.defaultRole;
            return null;
        }
    }

    /** Adds a member as the host does (e.g. after allowing a knock); returns false if the list is full. */
    public boolean addMember(String id, String name, String role) {
        synchronized (svc.lock) {
            World world = worlds.get(id);
            if (world == null || !HeldixService.NAME.matcher(name).matches() || !ROLES.contains(role)) return false;
            String key = name.toLowerCase(Locale.ROOT);
            if (!world.members.containsKey(key) && world.members.size() >= MAX_MEMBERS) return false;
            HeldixService.User user = svc.userByName(name);
            world.members.put(key, new Member(user != null ? user.name() : name, user != null ? user.uuid : null, role,
                    System.currentTimeMillis()));
            changed(world);
            return true;
        }
    }

    /** Called (under the lock) when a world's settings or members changed or it was deleted ({@link #world} is null then). */
    public void listen(Consumer<World> listener) {
        listeners.add(listener);
    }

    /** The world as its host sees it (GET /v1/worlds "mine", tunnel "settings"). */
    public JsonObject worldJson(World world) {
        JsonObject json = new JsonObject();
        json.addProperty("id", world.id);
        json.addProperty("code", world.code);
        json.addProperty("address", world.address());
        json.addProperty("name", world.name);
        json.addProperty("access", world.access);
        json.addProperty("maxPlayers", world.maxPlayers);
        json.addProperty("defaultRole", world.defaultRole);
        json.addProperty("created", world.created);
        json.addProperty("lastOnline", world.lastOnline);
        json.addProperty("online", world.online);
        json.addProperty("players", world.players);
        return json;
    }

    /** {@code [{name, uuid?, role, added}]} (tunnel "members", GET members). */
    public JsonArray membersJson(World world) {
        JsonArray list = new JsonArray();
        for (Member member : world.members.values()) {
            JsonObject json = new JsonObject();
            json.addProperty("name", member.name());
            if (member.uuid() != null) json.addProperty("uuid", compact(member.uuid()));
            json.addProperty("role", member.role());
            json.addProperty("added", member.added());
            list.add(json);
        }
        return list;
    }

    // ════════════════════════════════════════════════════════════════════════

    private World own(io.javalin.http.Context ctx, UUID me) {
        String id = ctx.pathParam("id");
        World world = WORLD_ID.matcher(id).matches() ? worlds.get(id) : null;
        if (world == null || !world.owner.equals(me)) throw fail(404, "Diese Welt gibt es nicht.");
        return world;
    }

    /** Checks all fields first, then sets the ones that are present. */
    private static void apply(World world, JsonObject body) {
        String name = body.has("name") ? HeldixService.line(str(body, "name"), 32) : world.name;
        String access = body.has("access") ? str(body, "access") : world.access;
        String role = body.has("defaultRole") ? str(body, "defaultRole") : world.defaultRole;
        int max = world.maxPlayers;
        if (body.has("maxPlayers")) {
            JsonElement value = body.get("maxPlayers");
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw fail(400, "Ungültige Spielerzahl");
            max = value.getAsInt();
            if (max < 1 || max > 20) throw fail(400, "Zwischen 1 und 20 Spielern");
        }
        if (access == null || !ACCESS.contains(access)) throw fail(400, "Unbekannter Zugang");
        if (role == null || !ROLES.contains(role)) throw fail(400, "Unbekannte Rolle");
        world.name = name == null ? "Welt" : name;
        world.access = access;
        world.defaultRole = role;
        world.maxPlayers = max;
    }

    private void remove(World world) {
        announce(world, viewers(world), false);
        worlds.remove(world.id);
        invited.removeIf(entry -> entry.world().equals(world.id));
        boolean wasOnline = world.online;
        world.online = false;
        changed(world);
        if (wasOnline) svc.presenceChanged(world.owner);
    }

    private void changed(World world) {
        for (Consumer<World> listener : listeners) listener.accept(world);
    }

    /** Whether {@code viewer} sees this world among friends' open worlds. */
    private boolean visibleTo(World world, UUID viewer) {
        if (!world.online || world.owner.equals(viewer) || svc.messages.blocked(world.owner, viewer)) return false;
        boolean friend = svc.social.areFriends(world.owner, viewer);
        boolean member = world.members.values().stream().anyMatch(m -> viewer.equals(m.uuid()))
                || world.members.containsKey(svc.name(viewer).toLowerCase(Locale.ROOT));
        return member || friend && !world.access.equals("invited");
    }

    /** Connected players who see the world among friends' open worlds right now. */
    private Set<UUID> viewers(World world) {
        Set<UUID> set = new java.util.HashSet<>();
        for (UUID user : svc.connectedUsers()) {
            if (visibleTo(world, user)) set.add(user);
        }
        return set;
    }

    /** {@code worldOpen} with the fresh state, or {@code worldClosed}, to these players. */
    private void announce(World world, Set<UUID> users, boolean open) {
        JsonObject fields = new JsonObject();
        if (open) {
            fields.add("world", friendWorldJson(world));
        } else {
            JsonObject id = new JsonObject();
            id.addProperty("id", world.id);
            fields.add("world", id);
        }
        for (UUID user : users) svc.push(user, open ? "worldOpen" : "worldClosed", fields);
    }

    private JsonObject friendWorldJson(World world) {
        JsonObject json = new JsonObject();
        json.addProperty("id", world.id);
        json.addProperty("name", world.name);
        json.addProperty("address", world.address());
        json.add("host", svc.who(world.owner));
        json.addProperty("players", world.players);
        json.addProperty("maxPlayers", world.maxPlayers);
        if (world.version != null) json.addProperty("version", world.version);
        return json;
    }

    private JsonObject inviteJson(World world) {
        JsonObject json = new JsonObject();
        json.addProperty("id", world.id);
        json.addProperty("address", world.address());
        json.addProperty("name", world.name);
        json.add("host", svc.who(world.owner));
        return json;
    }
}
