// Stand-in for the Heldix service: voice relay (tickets, voice WebSocket, groups, browser guests).
package dev.priderix.stub.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.javalin.websocket.WsContext;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Carries voice frames between players, as {@code dev.priderix.voice.VoiceLink} expects:
 * <pre>
 *   POST /v1/voice/ticket  {}       → {ticket}  (60 s, once)
 *   WS   /v1/voice?ticket=…          players; WS /v1/voice/guest?code=…&amp;name=… browser guests
 *   POST /v1/voice/links   {group?} → {url, code, group, expires}   (24 h, at most 4 guests at a time)
 *   GET  /voice/{code}               the page behind the browser link
 * </pre>
 * Text messages in: {@code state {muted, deafened}}, {@code group {name?, password?, party?}} (no
 * name = leave), {@code where {server?, world?, x, y, z}}, {@code friendsOnly {on}}, {@code kick {guest}};
 * out: {@code welcome}, {@code roster}, {@code groupError}. Binary in {@code [flags][payload]}, out
 * {@code [16 byte sender][flags][payload]}. Two participants talk when they are in the same group,
 * or, both without a group, on the same server and world within {@link #RANGE} blocks (and friends
 * if either wants friends only). Frames of muted senders and to deafened listeners are dropped.
 */
public final class VoiceRelay {
    public static final int RANGE = 48;
    public static final int MAX_FRAME = 1024;
    public static final int GROUP_MAX = 32;
    public static final int PASSWORD_MAX = 64;
    public static final int GUESTS_MAX = 4;
    public static final long LINK_MS = 24 * 60 * 60_000L;
    private static final long TICKET_MS = 60_000L;
    private static final Pattern PARTY_GROUP = Pattern.compile("^[0-9a-f]{64}$");
    private static final String CODE_CHARS = "abcdefghijkmnpqrstuvwxyz23456789";

    /** One voice connection: a player, or a browser guest with a made-up UUID. */
    private static final class Member {
        final WsContext ws;
        final UUID uuid;
        final String name;
        final Link link;
        boolean muted, deafened, friendsOnly;
        String server, world;
        int x, y, z;
        Group group;
        String roster;

        Member(WsContext ws, UUID uuid, String name, Link link) {
            this.ws = ws;
            this.uuid = uuid;
            this.name = name;
            this.link = link;
        }

        boolean guest() {
            return link != null;
        }
    }

    private static final class Group {
        final String key, name, password;
        final boolean party;
        final Set<Member> members = new LinkedHashSet<>();

        Group(String key, String name, String password, boolean party) {
            this.key = key;
            this.name = name;
            this.password = password;
            this.party = party;
        }
    }

    private record Ticket(UUID user, long expires) {}

    private record Link(String code, Group group, UUID by, long expires) {}

    private final HeldixService svc;
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<WsContext, Member> members = new LinkedHashMap<>();
    private final Map<String, Group> groups = new HashMap<>();
    private final Map<String, Link> links = new HashMap<>();
    private volatile boolean groupsEnabled = true;
    private volatile boolean guestsEnabled = true;
    /** One thread sends everything, so a Jetty session never sees two writes at once. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Heldix-Dienst-Voice");
        thread.setDaemon(true);
        return thread;
    });

    VoiceRelay(HeldixService svc) {
        this.svc = svc;
        svc.app().post("/v1/voice/ticket", svc.authed((ctx, me) -> {
            long now = System.currentTimeMillis();
            tickets.values().removeIf(ticket -> ticket.expires() < now);
            String ticket = HeldixService.token(16);
            tickets.put(ticket, new Ticket(me, now + TICKET_MS));
            JsonObject reply = new JsonObject();
            reply.addProperty("ticket", ticket);
            return reply;
        }));
        svc.app().post("/v1/voice/links", svc.authed((ctx, me) -> createLink(me, HeldixService.str(HeldixService.body(ctx), "group"))));
        svc.app().get("/voice/{code}", ctx -> ctx.html(page(ctx.pathParam("code"))));
        svc.app().wsBeforeUpgrade("/v1/voice", ctx -> {
            synchronized (svc.lock) {
                String code = ctx.queryParam("ticket");
                Ticket ticket = code == null ? null : tickets.remove(code);
                if (ticket == null || ticket.expires() < System.currentTimeMillis() || svc.user(ticket.user()) == null)
                    throw HeldixService.fail(401, "Anmeldung beim Heldix-Dienst abgelaufen");
                ctx.attribute("voice.user", ticket.user());
            }
        });
        svc.app().wsBeforeUpgrade("/v1/voice/guest", ctx -> {
            synchronized (svc.lock) {
                guestLink(ctx.queryParam("code"));
                String name = HeldixService.line(ctx.queryParam("name"), 16);
                ctx.attribute("voice.guest", name == null ? "Gast" : name);
            }
        });
        svc.app().ws("/v1/voice", ws -> {
            ws.onConnect(ctx -> joined(ctx, ctx.attribute("voice.user"), null, null));
            ws.onMessage(ctx -> message(ctx, ctx.message()));
            ws.onBinaryMessage(ctx -> frame(ctx, ctx.data(), ctx.offset(), ctx.length()));
            ws.onClose(this::left);
            ws.onError(this::left);
        });
        svc.app().ws("/v1/voice/guest", ws -> {
            ws.onConnect(ctx -> joined(ctx, UUID.randomUUID(), ctx.attribute("voice.guest"), ctx.queryParam("code")));
            ws.onMessage(ctx -> message(ctx, ctx.message()));
            ws.onBinaryMessage(ctx -> frame(ctx, ctx.data(), ctx.offset(), ctx.length()));
            ws.onClose(this::left);
            ws.onError(this::left);
        });
        svc.onDelete(uuid -> {
            for (Member member : List.copyOf(members.values())) {
                if (!member.guest() && member.uuid.equals(uuid)) close(member.ws, 4001, "Konto gelöscht");
            }
        });
    }

    // ════════════════════════════════════════════════════════════════════════
    // Connections
    // ════════════════════════════════════════════════════════════════════════

    private void joined(WsContext ctx, UUID uuid, String guestName, String code) {
        synchronized (svc.lock) {
            Link link = null;
            if (code != null) {
                try {
                    link = guestLink(code);
                } catch (HeldixService.Fail e) {
                    close(ctx, 4403, e.getMessage());
                    return;
                }
            } else if (uuid == null || svc.user(uuid) == null) {
                close(ctx, 4401, "Anmeldung abgelaufen");
                return;
            }
            // One voice connection per player: a new one replaces the old.
            for (Member old : List.copyOf(members.values())) {
                if (old.link == null && code == null && old.uuid.equals(uuid)) {
                    remove(old);
                    close(old.ws, 4409, "Anderswo verbunden");
                }
            }
            Member member = new Member(ctx, uuid, guestName != null ? guestName : svc.name(uuid), link);
            members.put(ctx, member);
            JsonObject welcome = new JsonObject();
            welcome.addProperty("type", "welcome");
            welcome.addProperty("you", HeldixService.compact(uuid));
            welcome.addProperty("range", RANGE);
            welcome.addProperty("maxFrame", MAX_FRAME);
            welcome.addProperty("groups", groupsEnabled);
            welcome.addProperty("guests", guestsEnabled);
            send(ctx, welcome.toString());
            if (link != null) enter(member, link.group());
            rosters();
        }
    }

    private void left(WsContext ctx) {
        synchronized (svc.lock) {
            Member member = members.get(ctx);
            if (member == null) return;
            remove(member);
            rosters();
        }
    }

    private void remove(Member member) {
        members.remove(member.ws);
        enter(member, null);
    }

    /** Valid link with a free guest place, or a Fail with the reason. */
    private Link guestLink(String code) {
        Link link = code == null ? null : links.get(code.toLowerCase(Locale.ROOT));
        if (link == null) throw HeldixService.fail(404, "Diesen Link gibt es nicht");
        if (link.expires() < System.currentTimeMillis()) throw HeldixService.fail(410, "Der Link ist abgelaufen");
        if (!guestsEnabled) throw HeldixService.fail(403, "Gäste sind gerade nicht möglich");
        long guests = members.values().stream().filter(member -> member.link == link).count();
        if (guests >= GUESTS_MAX) throw HeldixService.fail(409, "Es sind schon " + GUESTS_MAX + " Gäste da");
        return link;
    }

    // ════════════════════════════════════════════════════════════════════════
    // Messages and frames
    // ════════════════════════════════════════════════════════════════════════

    private void message(WsContext ctx, String text) {
        JsonObject json = HeldixService.object(text);
        if (json == null) return;
        String type = HeldixService.str(json, "type");
        if (type == null) return;
        synchronized (svc.lock) {
            Member member = members.get(ctx);
            if (member == null) return;
            try {
                switch (type) {
                    case "state" -> {
                        member.muted = HeldixService.bool(json, "muted", false);
                        member.deafened = HeldixService.bool(json, "deafened", false);
                    }
                    case "friendsOnly" -> member.friendsOnly = HeldixService.bool(json, "on", false);
                    case "where" -> where(member, json);
                    case "group" -> group(member, json);
                    case "kick" -> kick(member, HeldixService.uuid(HeldixService.str(json, "guest")));
                    default -> {
                        return;
                    }
                }
            } catch (HeldixService.Fail | NumberFormatException | IllegalStateException | UnsupportedOperationException e) {
                return;
            }
            rosters();
        }
    }

    private void where(Member member, JsonObject json) {
        if (member.guest()) return;
        String server = HeldixService.str(json, "server");
        String world = HeldixService.str(json, "world");
        member.server = server == null ? null : HeldixService.normalizeAddress(server);
        member.world = world;
        member.x = json.has("x") ? json.get("x").getAsInt() : 0;
        member.y = json.has("y") ? json.get("y").getAsInt() : 0;
        member.z = json.has("z") ? json.get("z").getAsInt() : 0;
    }

    private void group(Member member, JsonObject json) {
        if (member.guest()) return;
        String requested = HeldixService.str(json, "name");
        if (requested == null) {
            enter(member, null);
            return;
        }
        String error = null;
        Group target = null;
        if (!groupsEnabled) {
            error = "Gruppen sind gerade nicht verfügbar";
        } else if (HeldixService.bool(json, "party", false)) {
            JsonObject voice = svc.party.voiceOf(member.uuid);
            if (!PARTY_GROUP.matcher(requested).matches() || voice == null || !requested.equals(HeldixService.str(voice, "group")))
                error = "Du bist nicht in dieser Party";
            else target = groups.computeIfAbsent("party:" + requested, key -> new Group(key, requested, null, true));
        } else {
            String name = HeldixService.line(requested, GROUP_MAX);
            String password = HeldixService.str(json, "password");
            if (password != null && password.isEmpty()) password = null;
            if (password != null && password.length() > PASSWORD_MAX) password = password.substring(0, PASSWORD_MAX);
            Group existing = name == null ? null : groups.get("name:" + name);
            if (name == null || !name.equals(requested.strip())) {
                error = "Ungültiger Gruppenname";
            } else if (existing != null && existing.password != null && !existing.password.equals(password)) {
                error = "Falsches Passwort für „" + name + "“";
            } else {
                String pw = password;
                target = existing != null ? existing : groups.computeIfAbsent("name:" + name, key -> new Group(key, name, pw, false));
            }
        }
        if (target == null) {
            enter(member, null);
            JsonObject reply = new JsonObject();
            reply.addProperty("type", "groupError");
            reply.addProperty("name", requested);
            reply.addProperty("error", error);
            send(member.ws, reply.toString());
        } else {
            enter(member, target);
        }
    }

    /** Moves a member into {@code group} (null = none); a group goes when empty and no valid link points at it. */
    private void enter(Member member, Group group) {
        Group old = member.group;
        if (old == group) return;
        if (old != null) {
            old.members.remove(member);
            long now = System.currentTimeMillis();
            links.values().removeIf(link -> link.expires() < now);
            if (old.members.isEmpty() && links.values().stream().noneMatch(link -> link.group() == old))
                groups.remove(old.key, old);
        }
        member.group = group;
        if (group != null) group.members.add(member);
    }

    private void kick(Member by, UUID guest) {
        if (by.guest() || by.group == null || guest == null) return;
        for (Member member : List.copyOf(by.group.members)) {
            if (member.guest() && member.uuid.equals(guest)) {
                remove(member);
                close(member.ws, 4403, "Aus der Gruppe entfernt");
            }
        }
    }

    private void frame(WsContext ctx, byte[] data, int offset, int length) {
        if (length < 2 || length - 1 > MAX_FRAME) return;
        List<WsContext> to = new ArrayList<>();
        byte[] out = new byte[16 + length];
        synchronized (svc.lock) {
            Member from = members.get(ctx);
            if (from == null || from.muted) return;
            for (Member member : members.values()) {
                if (!member.deafened && talk(from, member)) to.add(member.ws);
            }
            ByteBuffer.wrap(out).putLong(from.uuid.getMostSignificantBits()).putLong(from.uuid.getLeastSignificantBits());
        }
        System.arraycopy(data, offset, out, 16, length);
        for (WsContext ws : to) {
            sender.execute(() -> {
                try {
                    if (ws.session.isOpen()) ws.send(ByteBuffer.wrap(out));
                } catch (Exception ignored) {
                }
            });
        }
    }

    /** Whether two participants hear each other: same group, or both without one and close enough. */
    private boolean talk(Member a, Member b) {
        if (a == b || a.uuid.equals(b.uuid)) return false;
        if (a.group != null || b.group != null) return a.group == b.group;
        if (a.server == null || !a.server.equals(b.server) || a.world == null || !a.world.equals(b.world)) return false;
        long dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
        if (dx * dx + dy * dy + dz * dz > (long) RANGE * RANGE) return false;
        return !(a.friendsOnly || b.friendsOnly) || svc.social.areFriends(a.uuid, b.uuid);
    }

    /** Sends each member its roster if it changed: group and everyone it talks with. */
    private void rosters() {
        for (Member member : members.values()) {
            JsonObject json = new JsonObject();
            json.addProperty("type", "roster");
            if (member.group != null) {
                json.addProperty("group", member.group.name);
                json.addProperty("party", member.group.party);
                json.addProperty("guests", guestsEnabled);
            }
            JsonArray peers = new JsonArray();
            for (Member other : members.values()) {
                if (!talk(member, other)) continue;
                JsonObject peer = new JsonObject();
                peer.addProperty("uuid", HeldixService.compact(other.uuid));
                peer.addProperty("name", other.name);
                peer.addProperty("muted", other.muted);
                peer.addProperty("deafened", other.deafened);
                peer.addProperty("guest", other.guest());
                peer.addProperty("browser", other.guest());
                peers.add(peer);
            }
            json.add("peers", peers);
            String text = json.toString();
            if (!text.equals(member.roster)) {
                member.roster = text;
                send(member.ws, text);
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Browser links
    // ════════════════════════════════════════════════════════════════════════

    private JsonObject createLink(UUID me, String group) {
        Member member = null;
        for (Member each : members.values()) {
            if (!each.guest() && each.uuid.equals(me)) member = each;
        }
        if (member == null) throw HeldixService.fail(409, "Voice Chat ist nicht verbunden");
        if (member.group == null) throw HeldixService.fail(409, "Tritt zuerst einer Voice-Gruppe bei");
        if (group != null && !group.equals(member.group.name)) throw HeldixService.fail(409, "Du bist inzwischen in einer anderen Voice-Gruppe");
        if (!guestsEnabled) throw HeldixService.fail(403, "Gäste sind gerade nicht möglich");
        String code;
        do {
            code = HeldixService.code(CODE_CHARS, 10);
        } while (links.containsKey(code));
        Link link = new Link(code, member.group, me, System.currentTimeMillis() + LINK_MS);
        links.put(code, link);
        JsonObject reply = new JsonObject();
        reply.addProperty("url", svc.baseUrl() + "/voice/" + code);
        reply.addProperty("code", code);
        reply.addProperty("group", member.group.name);
        reply.addProperty("expires", link.expires());
        return reply;
    }

    private String page(String code) {
        String text;
        synchronized (svc.lock) {
            try {
                Link link = guestLink(code);
                long guests = members.values().stream().filter(member -> member.link == link).count();
                text = "Sprachgruppe „" + (link.group().party ? "Party" : link.group().name) + "“ von " + svc.name(link.by())
                        + " – " + guests + " von " + GUESTS_MAX + " Gästen da. Verbinden: /v1/voice/guest?code=" + link.code() + "&name=…";
            } catch (HeldixService.Fail e) {
                text = e.getMessage();
            }
        }
        String safe = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!doctype html><meta charset=utf-8><title>PrideRix Voice</title><p>" + safe + "</p>";
    }

    // ════════════════════════════════════════════════════════════════════════
    // Test hooks and sending
    // ════════════════════════════════════════════════════════════════════════

    private void send(WsContext ws, String text) {
        sender.execute(() -> {
            try {
                if (ws.session.isOpen()) ws.send(text);
            } catch (Exception ignored) {
            }
        });
    }

    /** The service stops: every voice connection is closed, as the realtime channels are. */
    void closeAll() {
        List<WsContext> open;
        synchronized (svc.lock) {
            open = List.copyOf(members.keySet());
        }
        for (WsContext ws : open) {
            try {
                ws.closeSession(1001, "Dienst beendet");
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void close(WsContext ws, int code, String reason) {
        sender.execute(() -> {
            try {
                ws.closeSession(code, reason);
            } catch (RuntimeException ignored) {
            }
        });
    }
}
