// Stand-in for the Heldix service: parties of friends with invites, leader, chat, follow and voice group.
package dev.priderix.stub.service;

import static dev.priderix.stub.service.HeldixService.compact;
import static dev.priderix.stub.service.HeldixService.fail;
import static dev.priderix.stub.service.HeldixService.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One party per player at most. A party is created by the first invite, follows its leader's
 * location ({@code target}, pushed as {@code partyFollow}) and ends when nobody is left to play with.
 */
public final class PartyApi {
    public static final int MAX_MEMBERS = 8;
    public static final int CHAT_MAX = 500;
    private static final int CHAT_KEEP = 100;
    private static final long INVITE_MS = 10 * 60_000L;
    private static final Pattern PARTY_ID = Pattern.compile("^[0-9a-f]{32}$");
    private static final Pattern WORLD_ADDRESS = Pattern.compile("^([a-hjkmnp-z2-9]{6})\\.welt\\..+$");

    record Pending(UUID by, long at, long expires) {}

    static final class Group {
        final String id = HeldixService.token(16);
        final String voice = HeldixService.token(32);
        final long created = System.currentTimeMillis();
        final Map<UUID, Long> members = new LinkedHashMap<>();
        final Map<UUID, Pending> invites = new LinkedHashMap<>();
        final List<JsonObject> chat = new ArrayList<>();
        UUID leader;
        JsonObject target;
    }

    private final HeldixService svc;
    private final Map<String, Group> parties = new HashMap<>();
    private final Map<UUID, Group> memberOf = new HashMap<>();
    private long nextChatId = 1;

    PartyApi(HeldixService svc) {
        this.svc = svc;
        var app = svc.app();
        app.get("/v1/party", svc.authed((ctx, me) -> {
            JsonObject reply = partyReply(memberOf.get(me));
            reply.add("invites", invitesFor(me));
            return reply;
        }));
        app.post("/v1/party/invite", svc.authed((ctx, me) -> {
            UUID target = HeldixService.uuid(str(HeldixService.body(ctx), "uuid"));
            if (target == null) throw fail(400, "Ungültige Spieler-ID");
            if (target.equals(me)) throw fail(400, "Du bist schon in deiner Party.");
            if (!svc.social.areFriends(me, target)) throw fail(403, "Du kannst nur Freunde einladen.");
            Group party = memberOf.get(me);
            if (party != null && !party.leader.equals(me)) throw fail(403, "Nur die Partyleitung kann einladen.");
            String name = svc.name(target);
            if (party != null) {
                prune(party);
                if (party.members.containsKey(target)) throw fail(409, name + " ist schon in der Party.");
                if (party.invites.containsKey(target)) throw fail(409, name + " ist schon eingeladen.");
                if (party.members.size() + party.invites.size() >= MAX_MEMBERS) throw fail(409, "Die Party ist voll.");
            } else {
                party = new Group();
                party.leader = me;
                party.members.put(me, System.currentTimeMillis());
                party.target = location(me);
                parties.put(party.id, party);
                memberOf.put(me, party);
            }
            long now = System.currentTimeMillis();
            party.invites.put(target, new Pending(me, now, now + INVITE_MS));
            pushInvites(target, inviteJson(party, target));
            pushParty(party);
            return partyReply(party);
        }));
        app.delete("/v1/party/invites/{u}", svc.authed((ctx, me) -> {
            UUID target = HeldixService.pathUuid(ctx, "u");
            Group party = leaderParty(me);
            if (party.invites.remove(target) == null) throw fail(404, "Diese Einladung gibt es nicht mehr.");
            pushInvites(target, null);
            if (!settle(party)) pushParty(party);
            return partyReply(memberOf.get(me));
        }));
        app.post("/v1/party/{id}/accept", svc.authed((ctx, me) -> {
            Group party = invitedParty(ctx.pathParam("id"), me);
            if (party.members.size() >= MAX_MEMBERS) throw fail(409, "Die Party ist voll.");
            Group old = memberOf.get(me);
            if (old != null && old != party) removeMember(old, me, "left");
            party.invites.remove(me);
            party.members.put(me, System.currentTimeMillis());
            memberOf.put(me, party);
            pushInvites(me, null);
            pushParty(party);
            return partyReply(party);
        }));
        app.post("/v1/party/{id}/decline", svc.authed((ctx, me) -> {
            Group party = invitedParty(ctx.pathParam("id"), me);
            party.invites.remove(me);
            if (!settle(party)) pushParty(party);
            JsonObject reply = new JsonObject();
            reply.add("invites", invitesFor(me));
            return reply;
        }));
        app.post("/v1/party/leave", svc.authed((ctx, me) -> {
            Group party = memberOf.get(me);
            if (party == null) throw fail(409, "Du bist in keiner Party.");
            removeMember(party, me, "left");
            return new JsonObject();
        }));
        app.delete("/v1/party/members/{u}", svc.authed((ctx, me) -> {
            UUID target = HeldixService.pathUuid(ctx, "u");
            Group party = leaderParty(me);
            if (target.equals(me)) throw fail(400, "Du kannst dich nicht selbst entfernen – verlasse die Party.");
            if (!party.members.containsKey(target)) throw fail(404, svc.name(target) + " ist nicht in der Party.");
            removeMember(party, target, "removed");
            return partyReply(memberOf.get(me));
        }));
        app.post("/v1/party/leader", svc.authed((ctx, me) -> {
            UUID target = HeldixService.uuid(str(HeldixService.body(ctx), "uuid"));
            Group party = leaderParty(me);
            if (target == null || !party.members.containsKey(target)) throw fail(404, "Dieser Spieler ist nicht in der Party.");
            if (!target.equals(me)) {
                party.leader = target;
                party.target = location(target);
                pushParty(party);
            }
            return partyReply(party);
        }));
        app.post("/v1/party/chat", svc.authed((ctx, me) -> {
            Group party = memberOf.get(me);
            if (party == null) throw fail(409, "Du bist in keiner Party.");
            String text = str(HeldixService.body(ctx), "text");
            text = text == null ? "" : text.strip();
            if (text.isEmpty()) throw fail(400, "Die Nachricht ist leer.");
            if (text.length() > CHAT_MAX) throw fail(400, "Die Nachricht ist zu lang (höchstens " + CHAT_MAX + " Zeichen).");
            JsonObject message = new JsonObject();
            message.addProperty("id", nextChatId++);
            message.addProperty("from", compact(me));
            message.addProperty("name", svc.name(me));
            message.addProperty("text", text);
            message.addProperty("at", System.currentTimeMillis());
            party.chat.add(message);
            while (party.chat.size() > CHAT_KEEP) party.chat.removeFirst();
            JsonObject fields = new JsonObject();
            fields.addProperty("party", party.id);
            fields.add("message", message);
            for (UUID member : party.members.keySet()) svc.push(member, "partyChat", fields);
            JsonObject reply = new JsonObject();
            reply.add("message", message);
            return reply;
        }));
        svc.onPresence(this::presenceChanged);
        svc.onDelete(uuid -> {
            Group party = memberOf.get(uuid);
            if (party != null) removeMember(party, uuid, "left");
            for (Group other : List.copyOf(parties.values())) {
                if (other.invites.remove(uuid) != null && !settle(other)) pushParty(other);
            }
        });
    }

    // ════════════════════════════════════════════════════════════════════════
    // For other areas and tests
    // ════════════════════════════════════════════════════════════════════════

    /** The party snapshot of a player ({@code null} when in none), as GET /v1/party shows it. */
    public JsonObject partyOf(UUID uuid) {
        synchronized (svc.lock) {
            Group party = memberOf.get(uuid);
            return party == null ? null : snapshot(party);
        }
    }

    /** The party's 64-hex voice group and where it applies, or null (for the voice relay). */
    public JsonObject voiceOf(UUID uuid) {
        synchronized (svc.lock) {
            Group party = memberOf.get(uuid);
            return party == null ? null : voice(party);
        }
    }

    /**
     * Where a player is as the party sees it: a shared world ({@code kind:"world"}) or a server, or
     * null (menu, singleplayer, hidden).
     */
    public JsonObject location(UUID uuid) {
        synchronized (svc.lock) {
            WorldsApi.World hosted = svc.worlds.openWorldOf(uuid);
            if (hosted != null && svc.social.visibleOnline(uuid)) return worldLocation(hosted);
            String server = svc.social.visibleServer(uuid);
            if (server == null) return null;
            Matcher matcher = WORLD_ADDRESS.matcher(server);
            WorldsApi.World world = matcher.matches() ? svc.worlds.byCode(matcher.group(1)) : null;
            if (world != null) return worldLocation(world);
            JsonObject json = new JsonObject();
            json.addProperty("kind", "server");
            json.addProperty("address", server);
            json.addProperty("target", server);
            json.addProperty("title", server);
            return json;
        }
    }

    // ════════════════════════════════════════════════════════════════════════

    private static JsonObject worldLocation(WorldsApi.World world) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "world");
        json.addProperty("address", world.address());
        json.addProperty("target", world.code);
        json.addProperty("title", world.name());
        return json;
    }

    /** Members' snapshots change with presence; a leader who moved is followed. */
    private void presenceChanged(UUID uuid) {
        synchronized (svc.lock) {
            Group party = memberOf.get(uuid);
            if (party == null) return;
            if (party.leader.equals(uuid)) {
                JsonObject where = location(uuid);
                if (where != null && !where.equals(party.target)) {
                    party.target = where;
                    JsonObject fields = new JsonObject();
                    fields.addProperty("party", party.id);
                    fields.add("leader", svc.who(uuid));
                    fields.add("target", where);
                    for (UUID member : party.members.keySet()) {
                        if (!member.equals(uuid)) svc.push(member, "partyFollow", fields);
                    }
                }
            }
            pushParty(party);
        }
    }

    private Group leaderParty(UUID me) {
        Group party = memberOf.get(me);
        if (party == null) throw fail(409, "Du bist in keiner Party.");
        if (!party.leader.equals(me)) throw fail(403, "Das darf nur die Partyleitung.");
        prune(party);
        return party;
    }

    private Group invitedParty(String id, UUID me) {
        Group party = id != null && PARTY_ID.matcher(id).matches() ? parties.get(id) : null;
        if (party != null) prune(party);
        if (party == null || !party.invites.containsKey(me)) throw fail(404, "Diese Einladung gilt nicht mehr.");
        return party;
    }

    private void removeMember(Group party, UUID uuid, String reason) {
        party.members.remove(uuid);
        memberOf.remove(uuid);
        JsonObject gone = new JsonObject();
        gone.add("party", JsonNull.INSTANCE);
        gone.addProperty("reason", reason);
        svc.push(uuid, "party", gone);
        if (party.members.isEmpty()) {
            dissolve(party);
            return;
        }
        if (party.leader.equals(uuid)) {
            party.leader = party.members.keySet().iterator().next();
            party.target = location(party.leader);
        }
        if (!settle(party)) pushParty(party);
    }

    /** A party with one member and nobody invited is over; true if it was dissolved. */
    private boolean settle(Group party) {
        prune(party);
        if (party.members.size() > 1 || !party.invites.isEmpty()) return false;
        dissolve(party);
        return true;
    }

    private void dissolve(Group party) {
        parties.remove(party.id);
        JsonObject gone = new JsonObject();
        gone.add("party", JsonNull.INSTANCE);
        gone.addProperty("reason", "dissolved");
        for (UUID member : party.members.keySet()) {
            memberOf.remove(member);
            svc.push(member, "party", gone);
        }
        List<UUID> invited = List.copyOf(party.invites.keySet());
        party.members.clear();
        party.invites.clear();
        for (UUID uuid : invited) pushInvites(uuid, null);
    }

    private void prune(Group party) {
        long now = System.currentTimeMillis();
        party.invites.values().removeIf(pending -> pending.expires() <= now);
    }

    private void pushParty(Group party) {
        JsonObject fields = new JsonObject();
        fields.add("party", snapshot(party));
        for (UUID member : party.members.keySet()) svc.push(member, "party", fields);
    }

    private void pushInvites(UUID uuid, JsonObject invite) {
        JsonObject fields = new JsonObject();
        fields.add("invites", invitesFor(uuid));
        if (invite != null) fields.add("invite", invite);
        svc.push(uuid, "partyInvite", fields);
    }

    private JsonObject partyReply(Group party) {
        JsonObject reply = new JsonObject();
        reply.add("party", party == null ? JsonNull.INSTANCE : snapshot(party));
        return reply;
    }

    private JsonObject snapshot(Group party) {
        prune(party);
        JsonObject json = new JsonObject();
        json.addProperty("id", party.id);
        json.addProperty("leader", compact(party.leader));
        json.addProperty("created", party.created);
        json.addProperty("max", MAX_MEMBERS);
        JsonArray members = new JsonArray();
        for (Map.Entry<UUID, Long> entry : party.members.entrySet()) {
            UUID uuid = entry.getKey();
            JsonObject member = svc.who(uuid);
            member.addProperty("online", svc.connected(uuid));
            member.addProperty("away", false);
            member.addProperty("awayUntil", 0);
            String mode = svc.social.visibleMode(uuid);
            if (mode != null) member.addProperty("state", mode);
            JsonObject where = location(uuid);
            if (where != null) member.add("location", where);
            member.addProperty("joined", entry.getValue());
            members.add(member);
        }
        json.add("members", members);
        JsonArray invites = new JsonArray();
        for (Map.Entry<UUID, Pending> entry : party.invites.entrySet()) {
            JsonObject pending = svc.who(entry.getKey());
            pending.addProperty("by", compact(entry.getValue().by()));
            pending.addProperty("at", entry.getValue().at());
            pending.addProperty("expires", entry.getValue().expires());
            invites.add(pending);
        }
        json.add("invites", invites);
        JsonObject voice = voice(party);
        if (voice != null) json.add("voice", voice);
        if (party.target != null) json.add("target", party.target.deepCopy());
        json.add("chat", HeldixService.array(party.chat.subList(Math.max(0, party.chat.size() - 50), party.chat.size())
                .stream().map(JsonObject::deepCopy).toList()));
        return json;
    }

    private static JsonObject voice(Group party) {
        JsonObject voice = new JsonObject();
        voice.addProperty("group", party.voice);
        String server = party.target == null ? null : str(party.target, "address");
        if (server != null) voice.addProperty("server", server);
        return voice;
    }

    private JsonArray invitesFor(UUID uuid) {
        List<JsonObject> list = new ArrayList<>();
        for (Group party : parties.values()) {
            prune(party);
            if (party.invites.containsKey(uuid)) list.add(inviteJson(party, uuid));
        }
        list.sort((a, b) -> Long.compare(a.get("at").getAsLong(), b.get("at").getAsLong()));
        return HeldixService.array(list);
    }

    private JsonObject inviteJson(Group party, UUID uuid) {
        Pending pending = party.invites.get(uuid);
        JsonObject json = new JsonObject();
        json.addProperty("party", party.id);
        json.add("from", svc.who(pending.by()));
        json.add("leader", svc.who(party.leader));
        json.addProperty("members", party.members.size());
        json.addProperty("at", pending.at());
        json.addProperty("expires", pending.expires());
        json.addProperty("quiet", false);
        return json;
    }
}
