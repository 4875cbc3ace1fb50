// Stand-in for the Heldix service: private messages between friends, reactions, typing, read marks, blocks, reports.
package dev.priderix.stub.service;

import static dev.priderix.stub.service.HeldixService.compact;
import static dev.priderix.stub.service.HeldixService.fail;
import static dev.priderix.stub.service.HeldixService.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Chats are kept per pair of players; message ids count up across all chats. */
public final class MessagesApi {
    public static final int MAX_LENGTH = 500;
    public static final Set<String> REACTIONS = Set.of("like", "love", "laugh", "wow", "sad", "party", "fire", "eyes");
    public static final Set<String> REASONS = Set.of("spam", "harassment", "inappropriate", "other");
    private static final Pattern WORLD_CODE = Pattern.compile("^[a-hjkmnp-z2-9]{6}$");
    private static final Pattern SERVER = Pattern.compile("^[a-z0-9.-]{1,253}(:\\d{1,5})?$");
    private static final Pattern INVITE = Pattern.compile("^[a-z0-9]{8,32}$");

    static final class Msg {
        final long id;
        final UUID from;
        final UUID to;
        final String text;
        final long at;
        final long replyTo;
        final JsonObject card;
        final Map<UUID, String> reactions = new LinkedHashMap<>();
        boolean read;

        Msg(long id, UUID from, UUID to, String text, long at, long replyTo, JsonObject card) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.text = text;
            this.at = at;
            this.replyTo = replyTo;
            this.card = card;
        }
    }

    private final HeldixService svc;
    /** Chat per pair ({@link #key}), oldest first. */
    private final Map<String, List<Msg>> chats = new HashMap<>();
    /** blocker → blocked → since. */
    private final Map<UUID, Map<UUID, Long>> blocks = new HashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private long nextId = 1;

    MessagesApi(HeldixService svc) {
        this.svc = svc;
        var app = svc.app();
        app.get("/v1/messages", svc.authed((ctx, me) -> {
            List<JsonObject> list = new ArrayList<>();
            for (Map.Entry<String, List<Msg>> entry : chats.entrySet()) {
                List<Msg> chat = entry.getValue();
                if (chat.isEmpty() || !entry.getKey().contains(compact(me))) continue;
                Msg last = chat.getLast();
                UUID partner = last.from.equals(me) ? last.to : last.from;
                JsonObject json = svc.who(partner);
                json.add("last", messageJson(last));
                json.addProperty("unread", unreadFrom(me, partner));
                list.add(json);
            }
            list.sort((a, b) -> Long.compare(b.getAsJsonObject("last").get("id").getAsLong(),
                    a.getAsJsonObject("last").get("id").getAsLong()));
            JsonObject reply = new JsonObject();
            reply.add("conversations", HeldixService.array(list));
            return reply;
        }));
        app.get("/v1/messages/{u}", svc.authed((ctx, me) -> {
            UUID partner = friendParam(ctx, me);
            int limit = number(ctx.queryParam("limit"), 50);
            long before = number(ctx.queryParam("before"), Long.MAX_VALUE);
            if (limit < 1) limit = 1;
            if (limit > 100) limit = 100;
            List<Msg> older = new ArrayList<>();
            for (Msg msg : chat(me, partner)) {
                if (msg.id < before) older.add(msg);
            }
            int from = Math.max(0, older.size() - limit);
            JsonArray page = new JsonArray();
            for (Msg msg : older.subList(from, older.size())) page.add(messageJson(msg));
            JsonObject reply = new JsonObject();
            reply.add("messages", page);
            reply.addProperty("more", from > 0);
            return reply;
        }));
        app.post("/v1/messages/{u}", svc.authed((ctx, me) -> {
            UUID partner = friendParam(ctx, me);
            if (blocked(me, partner) || !svc.social.acceptsMessages(partner))
                throw fail(403, svc.name(partner) + " nimmt gerade keine Nachrichten an.");
            JsonObject body = HeldixService.body(ctx);
            String text = str(body, "text");
            text = text == null ? "" : text.strip();
            JsonObject card = card(body.get("card"));
            if (text.isEmpty() && card == null) throw fail(400, "Die Nachricht ist leer.");
            if (text.length() > MAX_LENGTH)
                throw fail(400, "Die Nachricht ist zu lang (höchstens " + MAX_LENGTH + " Zeichen).");
            long replyTo = body.has("replyTo") && body.get("replyTo").isJsonPrimitive()
                    && body.get("replyTo").getAsJsonPrimitive().isNumber() ? body.get("replyTo").getAsLong() : 0L;
            if (replyTo > 0 && find(me, partner, replyTo) == null)
                throw fail(400, "Die zitierte Nachricht gibt es nicht mehr.");
            Msg msg = new Msg(nextId++, me, partner, text, System.currentTimeMillis(), replyTo, card);
            chats.computeIfAbsent(key(me, partner), k -> new ArrayList<>()).add(msg);
            JsonObject event = new JsonObject();
            event.add("message", messageJson(msg));
            event.addProperty("name", svc.name(me));
            svc.push(partner, "message", event);
            // Own other devices see it too; the sender's client drops the echo by id.
            svc.push(me, "message", event);
            JsonObject reply = new JsonObject();
            reply.add("message", messageJson(msg));
            return reply;
        }));
        app.delete("/v1/messages/{u}/{id}", svc.authed((ctx, me) -> {
            UUID partner = HeldixService.pathUuid(ctx, "u");
            Msg msg = find(me, partner, number(ctx.pathParam("id"), -1));
            if (msg == null) throw fail(404, "Diese Nachricht gibt es nicht mehr.");
            if (!msg.from.equals(me)) throw fail(403, "Du kannst nur eigene Nachrichten löschen.");
            chat(me, partner).remove(msg);
            pushPair(me, partner, "messageDeleted", msg.id, null);
            if (!msg.read) {
                // The partner counted it as unread: send the corrected counts.
                JsonObject fields = new JsonObject();
                fields.add("unread", unread(partner));
                svc.push(partner, "unread", fields);
            }
            return new JsonObject();
        }));
        app.put("/v1/messages/{u}/{id}/reaction", svc.authed((ctx, me) -> {
            String reaction = str(HeldixService.body(ctx), "reaction");
            if (reaction == null || !REACTIONS.contains(reaction)) throw fail(400, "Unbekannte Reaktion");
            return react(ctx, me, reaction);
        }));
        app.delete("/v1/messages/{u}/{id}/reaction", svc.authed((ctx, me) -> react(ctx, me, null)));
        app.post("/v1/messages/{u}/read", svc.authed((ctx, me) -> {
            UUID partner = HeldixService.pathUuid(ctx, "u");
            boolean any = false;
            for (Msg msg : chat(me, partner)) {
                if (msg.to.equals(me) && !msg.read) {
                    msg.read = true;
                    any = true;
                }
            }
            // Own other devices clear their badge too.
            if (any) {
                JsonObject fields = new JsonObject();
                fields.addProperty("uuid", compact(partner));
                svc.push(me, "read", fields);
            }
            return new JsonObject();
        }));
        app.get("/v1/blocks", svc.authed((ctx, me) -> blockedReply(me)));
        app.post("/v1/blocks", svc.authed((ctx, me) -> {
            UUID target = HeldixService.uuid(str(HeldixService.body(ctx), "uuid"));
            if (target == null) throw fail(400, "Ungültige Spieler-ID");
            if (target.equals(me)) throw fail(400, "Du kannst dich nicht selbst blockieren.");
            if (svc.user(target) == null) throw fail(404, "Diesen Spieler kennt der Heldix-Dienst nicht.");
            block(me, target);
            return blockedReply(me);
        }));
        app.delete("/v1/blocks/{u}", svc.authed((ctx, me) -> {
            UUID target = HeldixService.pathUuid(ctx, "u");
            Map<UUID, Long> mine = blocks.get(me);
            if (mine == null || mine.remove(target) == null) throw fail(404, "Dieser Spieler ist nicht blockiert.");
            return blockedReply(me);
        }));
        app.post("/v1/reports", svc.authed((ctx, me) -> {
            JsonObject body = HeldixService.body(ctx);
            UUID target = HeldixService.uuid(str(body, "uuid"));
            String reason = str(body, "reason");
            if (target == null) throw fail(400, "Ungültige Spieler-ID");
            if (target.equals(me)) throw fail(400, "Du kannst dich nicht selbst melden.");
            if (svc.user(target) == null) throw fail(404, "Diesen Spieler kennt der Heldix-Dienst nicht.");
            if (reason == null || !REASONS.contains(reason)) throw fail(400, "Unbekannter Grund");
            String note = str(body, "note");
            if (note != null && note.strip().length() > 1000) throw fail(400, "Die Anmerkung ist zu lang.");
            JsonObject report = new JsonObject();
            report.addProperty("from", compact(me));
            report.addProperty("uuid", compact(target));
            report.addProperty("reason", reason);
            if (note != null && !note.isBlank()) report.addProperty("note", note.strip());
            report.addProperty("at", System.currentTimeMillis());
            reports.add(report);
            return new JsonObject();
        }));
        svc.onRealtime("typing", (me, message) -> {
            UUID to = HeldixService.uuid(str(message, "to"));
            if (to == null || !svc.social.areFriends(me, to) || blocked(me, to)) return;
            JsonObject fields = new JsonObject();
            fields.addProperty("from", compact(me));
            svc.push(to, "typing", fields);
        });
        svc.onHello((me, hello) -> hello.add("unread", unread(me)));
        svc.onDelete(this::forget);
    }

    // ════════════════════════════════════════════════════════════════════════
    // For other areas and tests
    // ════════════════════════════════════════════════════════════════════════

    /** {@code {partnerUuid: count}} of unread messages to {@code me}, only chats with some. */
    public JsonObject unread(UUID me) {
        synchronized (svc.lock) {
            JsonObject json = new JsonObject();
            String own = compact(me);
            for (Map.Entry<String, List<Msg>> entry : chats.entrySet()) {
                if (!entry.getKey().contains(own)) continue;
                Map<UUID, Integer> counts = new HashMap<>();
                for (Msg msg : entry.getValue()) {
                    if (msg.to.equals(me) && !msg.read) counts.merge(msg.from, 1, Integer::sum);
                }
                counts.forEach((from, count) -> json.addProperty(compact(from), count));
            }
            return json;
        }
    }

    /** Whether either of the two blocked the other. */
    public boolean blocked(UUID a, UUID b) {
        return isBlocking(a, b) || isBlocking(b, a);
    }

    /** Whether {@code blocker} blocked {@code other}. */
    public boolean isBlocking(UUID blocker, UUID other) {
        synchronized (svc.lock) {
            Map<UUID, Long> map = blocks.get(blocker);
            return map != null && map.containsKey(other);
        }
    }

    /** Blocks: ends the friendship (and the chat), drops requests both ways, tells the other side's list. */
    public void block(UUID blocker, UUID target) {
        synchronized (svc.lock) {
            blocks.computeIfAbsent(blocker, k -> new LinkedHashMap<>()).putIfAbsent(target, System.currentTimeMillis());
            boolean changed = svc.social.areFriends(blocker, target) | svc.social.dropRequests(blocker, target);
            svc.social.unfriend(blocker, target);
            if (changed) svc.social.pushFriends(target);
        }
    }

    /** Deletes the chat between two players (friendship ended). */
    public void deleteChat(UUID a, UUID b) {
        synchronized (svc.lock) {
            chats.remove(key(a, b));
        }
    }

    // ════════════════════════════════════════════════════════════════════════

    private JsonObject react(io.javalin.http.Context ctx, UUID me, String reaction) {
        UUID partner = friendParam(ctx, me);
        Msg msg = find(me, partner, number(ctx.pathParam("id"), -1));
        if (msg == null) throw fail(404, "Diese Nachricht gibt es nicht mehr.");
        if (reaction == null) msg.reactions.remove(me);
        else msg.reactions.put(me, reaction);
        pushPair(me, partner, "reaction", msg.id, reactionsJson(msg));
        JsonObject reply = new JsonObject();
        reply.add("message", messageJson(msg));
        return reply;
    }

    /** Same event to both players; {@code uuid} is always the other side of the chat for the receiver. */
    private void pushPair(UUID me, UUID partner, String type, long id, JsonObject reactions) {
        for (UUID receiver : List.of(partner, me)) {
            JsonObject fields = new JsonObject();
            fields.addProperty("uuid", compact(receiver.equals(me) ? partner : me));
            fields.addProperty("id", id);
            if (reactions != null) fields.add("reactions", reactions);
            svc.push(receiver, type, fields);
        }
    }

    private UUID friendParam(io.javalin.http.Context ctx, UUID me) {
        UUID partner = HeldixService.pathUuid(ctx, "u");
        if (!svc.social.areFriends(me, partner)) throw fail(403, "Ihr seid keine Freunde.");
        return partner;
    }

    private List<Msg> chat(UUID a, UUID b) {
        List<Msg> chat = chats.get(key(a, b));
        return chat == null ? new ArrayList<>() : chat;
    }

    private Msg find(UUID a, UUID b, long id) {
        for (Msg msg : chat(a, b)) {
            if (msg.id == id) return msg;
        }
        return null;
    }

    private int unreadFrom(UUID me, UUID partner) {
        int count = 0;
        for (Msg msg : chat(me, partner)) {
            if (msg.to.equals(me) && !msg.read) count++;
        }
        return count;
    }

    private JsonObject messageJson(Msg msg) {
        JsonObject json = new JsonObject();
        json.addProperty("id", msg.id);
        json.addProperty("from", compact(msg.from));
        json.addProperty("to", compact(msg.to));
        json.addProperty("text", msg.text);
        json.addProperty("at", msg.at);
        json.addProperty("read", msg.read);
        if (msg.replyTo > 0) {
            JsonObject reply = new JsonObject();
            reply.addProperty("id", msg.replyTo);
            Msg quoted = find(msg.from, msg.to, msg.replyTo);
            // A deleted quote keeps only its id.
            if (quoted != null) {
                reply.addProperty("from", compact(quoted.from));
                reply.addProperty("text", quoted.text);
            }
            json.add("replyTo", reply);
        }
        if (msg.card != null) json.add("card", msg.card.deepCopy());
        json.add("reactions", reactionsJson(msg));
        return json;
    }

    private static JsonObject reactionsJson(Msg msg) {
        JsonObject json = new JsonObject();
        msg.reactions.forEach((who, id) -> json.addProperty(compact(who), id));
        return json;
    }

    /** A card {@code {kind, target, title}} checked as the mod checks it; 400 when invalid. */
    private static JsonObject card(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (!element.isJsonObject()) throw fail(400, "Ungültige Karte");
        JsonObject object = element.getAsJsonObject();
        String kind = str(object, "kind");
        String target = str(object, "target");
        if (kind == null || target == null) throw fail(400, "Ungültige Karte");
        target = target.strip().toLowerCase(Locale.ROOT);
        boolean valid = switch (kind) {
            case "world" -> WORLD_CODE.matcher(target).matches();
            case "server" -> SERVER.matcher(target).matches();
            case "invite" -> INVITE.matcher(target).matches();
            default -> false;
        };
        if (!valid) throw fail(400, "Ungültige Karte");
        JsonObject card = new JsonObject();
        card.addProperty("kind", kind);
        card.addProperty("target", target);
        String title = HeldixService.line(str(object, "title"), 60);
        card.addProperty("title", title == null ? "" : title);
        return card;
    }

    private JsonObject blockedReply(UUID me) {
        JsonArray list = new JsonArray();
        Map<UUID, Long> mine = blocks.getOrDefault(me, Map.of());
        mine.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).forEach(entry -> {
            JsonObject json = svc.who(entry.getKey());
            json.addProperty("at", entry.getValue());
            list.add(json);
        });
        JsonObject reply = new JsonObject();
        reply.add("blocked", list);
        return reply;
    }

    private void forget(UUID uuid) {
        String own = compact(uuid);
        chats.keySet().removeIf(key -> key.contains(own));
        blocks.remove(uuid);
        blocks.values().forEach(map -> map.remove(uuid));
    }

    private static String key(UUID a, UUID b) {
        String x = compact(a);
        String y = compact(b);
        return x.compareTo(y) < 0 ? x + ":" + y : y + ":" + x;
    }

    private static long number(String text, long fallback) {
        try {
            return text == null ? fallback : Long.parseLong(text.strip());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int number(String text, int fallback) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, number(text, (long) fallback)));
    }
}
