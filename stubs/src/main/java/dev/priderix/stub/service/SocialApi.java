// Stand-in for the Heldix service: friends, requests, own settings, profile flags, presence, player lookup, news, invite links, web links.
package dev.priderix.stub.service;

import static dev.priderix.stub.service.HeldixService.bool;
import static dev.priderix.stub.service.HeldixService.compact;
import static dev.priderix.stub.service.HeldixService.fail;
import static dev.priderix.stub.service.HeldixService.line;
import static dev.priderix.stub.service.HeldixService.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

/** Routes and state of the social part; everything keyed by the player's UUID. */
public final class SocialApi {
    public static final int STATUS_TEXT_MAX = 40;
    public static final int NICKNAME_MAX = 24;
    public static final int NOTE_MAX = 200;
    private static final Set<String> MODES = Set.of("menu", "singleplayer", "lan", "multiplayer", "realms");
    private static final Set<String> NOTIFY = Set.of("all", "favorites", "none");
    private static final Pattern ADDRESS = Pattern.compile("^[a-z0-9.-]{1,253}(:\\d{1,5})?$");
    private static final Pattern WORLD_CODE = Pattern.compile("^[a-hjkmnp-z2-9]{6}$");
    private static final Pattern PAGE = Pattern.compile("^[a-z0-9-]{1,32}$");
    private static final String CODE_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final long INVITE_MS = 7L * 24 * 3600_000L;
    private static final long WEB_LINK_MS = 5 * 60_000L;

    /** One side of a friendship: what this user keeps about the friend. */
    static final class Link {
        final long since;
        boolean favorite;
        String nickname;
        String note;

        Link(long since) {
            this.since = since;
        }
    }

    /** The social data of one user. */
    static final class Account {
        String statusText;
        boolean dnd;
        boolean showLastOnline = true;
        boolean suggestable = true;
        boolean showSuggestions = true;
        String onlineNotify = "all";
        String cape;
        boolean visible = true;
        boolean presence = true;
        boolean showServer = true;
        boolean messages = true;
        String mode;
        String server;
        final Map<UUID, Link> friends = new LinkedHashMap<>();
        final Map<UUID, Long> incoming = new LinkedHashMap<>();
        final Map<UUID, Long> outgoing = new LinkedHashMap<>();
    }

    record Invite(String code, UUID owner, String server, String world, long at) {}

    record WebLink(UUID user, String page, long expires) {}

    public record News(long at, String title, String text) {}

    private final HeldixService svc;
    private final Map<UUID, Account> accounts = new HashMap<>();
    private final Map<String, Invite> invites = new HashMap<>();
    private final Map<String, WebLink> webLinks = new HashMap<>();
    private final List<News> news = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<UUID, JsonObject>> playerParts = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<UUID, UUID>> inviteListeners = new CopyOnWriteArrayList<>();
    private volatile int friendLimit = 200;

    SocialApi(HeldixService svc) {
        this.svc = svc;
        var app = svc.app();
        app.get("/v1/friends", svc.authed((ctx, me) -> friendsJson(me)));
        app.post("/v1/friends/requests", svc.authed((ctx, me) -> {
            String name = str(HeldixService.body(ctx), "name");
            String clean = name == null ? "" : name.strip();
            if (!HeldixService.NAME.matcher(clean).matches()) throw fail(400, "Ungültiger Minecraft-Name");
            HeldixService.User target = svc.userByName(clean);
            if (target == null)
                throw fail(404, clean + " nutzt kein PrideRix oder war damit noch nie online.");
            requestFriend(me, target.uuid);
            return friendsJson(me);
        }));
        app.post("/v1/friends/requests/{u}/accept", svc.authed((ctx, me) -> {
            UUID other = HeldixService.pathUuid(ctx, "u");
            if (!account(me).incoming.containsKey(other)) throw fail(404, "Diese Anfrage gibt es nicht mehr.");
            checkLimits(me, other);
            befriend(me, other);
            svc.push(other, "friendAccepted", with(friendsJson(other), "friend", svc.who(me)));
            return friendsJson(me);
        }));
        app.delete("/v1/friends/requests/{u}", svc.authed((ctx, me) -> {
            UUID other = HeldixService.pathUuid(ctx, "u");
            if (!dropRequests(me, other)) throw fail(404, "Diese Anfrage gibt es nicht mehr.");
            pushFriends(other);
            return friendsJson(me);
        }));
        app.delete("/v1/friends/{u}", svc.authed((ctx, me) -> {
            UUID other = HeldixService.pathUuid(ctx, "u");
            if (!areFriends(me, other)) throw fail(404, "Dieser Spieler ist nicht dein Freund.");
            unfriend(me, other);
            pushFriends(other);
            return friendsJson(me);
        }));
        app.patch("/v1/friends/{u}", svc.authed((ctx, me) -> {
            UUID other = HeldixService.pathUuid(ctx, "u");
            Link link = account(me).friends.get(other);
            if (link == null) throw fail(404, "Dieser Spieler ist nicht dein Freund.");
            JsonObject body = HeldixService.body(ctx);
            boolean favorite = bool(body, "favorite", link.favorite);
            String nickname = link.nickname;
            String note = link.note;
            if (body.has("nickname")) {
                nickname = line(str(body, "nickname"), 1000);
                if (nickname != null && nickname.length() > NICKNAME_MAX)
                    throw fail(400, "Der Spitzname ist zu lang (höchstens " + NICKNAME_MAX + " Zeichen).");
            }
            if (body.has("note")) {
                note = str(body, "note");
                note = note == null || note.isBlank() ? null : note.strip();
                if (note != null && note.length() > NOTE_MAX)
                    throw fail(400, "Die Notiz ist zu lang (höchstens " + NOTE_MAX + " Zeichen).");
            }
            link.favorite = favorite;
            link.nickname = nickname;
            link.note = note;
            JsonObject reply = new JsonObject();
            reply.add("friend", friendJson(me, other));
            return reply;
        }));
        app.get("/v1/friends/{u}/profile", svc.authed((ctx, me) -> {
            UUID other = HeldixService.pathUuid(ctx, "u");
            if (!areFriends(me, other)) throw fail(404, "Dieser Spieler ist nicht dein Freund.");
            JsonArray mutual = new JsonArray();
            for (UUID uuid : friendsOf(me)) {
                if (areFriends(other, uuid)) mutual.add(svc.who(uuid));
            }
            JsonObject reply = new JsonObject();
            reply.add("friend", friendJson(me, other));
            reply.add("mutual", mutual);
            return reply;
        }));
        app.get("/v1/me", svc.authed((ctx, me) -> meReply(me)));
        app.patch("/v1/me", svc.authed((ctx, me) -> {
            updateMe(me, HeldixService.body(ctx));
            return meReply(me);
        }));
        app.delete("/v1/me", svc.authed((ctx, me) -> {
            svc.deleteUser(me);
            return new JsonObject();
        }));
        app.put("/v1/profile", svc.authed((ctx, me) -> {
            updateProfile(me, HeldixService.body(ctx));
            return new JsonObject();
        }));
        app.put("/v1/presence", svc.authed((ctx, me) -> {
            JsonObject body = HeldixService.body(ctx);
            String mode = str(body, "mode");
            if (mode == null || !MODES.contains(mode)) throw fail(400, "Unbekannter Modus");
            String server = str(body, "server");
            if (server != null) {
                server = HeldixService.normalizeAddress(server);
                if (!ADDRESS.matcher(server).matches()) throw fail(400, "Ungültige Serveradresse");
            }
            Account account = account(me);
            boolean changed = !mode.equals(account.mode) || !java.util.Objects.equals(server, account.server);
            account.mode = mode;
            account.server = server;
            if (changed) svc.presenceChanged(me);
            return new JsonObject();
        }));
        app.post("/v1/players", svc.authed((ctx, me) -> {
            JsonElement list = HeldixService.body(ctx).get("uuids");
            if (list == null || !list.isJsonArray()) throw fail(400, "Ungültige Anfrage");
            if (list.getAsJsonArray().size() > 100) throw fail(400, "Höchstens 100 Spieler auf einmal");
            JsonArray players = new JsonArray();
            Set<UUID> seen = new LinkedHashSet<>();
            for (JsonElement element : list.getAsJsonArray()) {
                UUID uuid = element.isJsonPrimitive() ? HeldixService.uuid(element.getAsString()) : null;
                if (uuid == null || !seen.add(uuid) || svc.user(uuid) == null || !account(uuid).visible) continue;
                players.add(playerJson(uuid));
            }
            JsonObject reply = new JsonObject();
            reply.add("players", players);
            return reply;
        }));
        app.get("/v1/news", svc.open((ctx, me) -> {
            JsonArray list = new JsonArray();
            List<News> sorted = new ArrayList<>(news);
            sorted.sort(Comparator.comparingLong(News::at).reversed());
            for (News entry : sorted) {
                JsonObject json = new JsonObject();
                json.addProperty("at", entry.at());
                json.addProperty("title", entry.title());
                json.addProperty("text", entry.text());
                list.add(json);
            }
            JsonObject reply = new JsonObject();
            reply.add("news", list);
            return reply;
        }));
        app.post("/v1/invites", svc.authed((ctx, me) -> {
            JsonObject body = HeldixService.body(ctx);
            String server = str(body, "server");
            if (server != null) {
                server = HeldixService.normalizeAddress(server);
                if (!ADDRESS.matcher(server).matches()) throw fail(400, "Ungültige Serveradresse");
            }
            String world = str(body, "world");
            if (world != null && !WORLD_CODE.matcher(world = world.toLowerCase(Locale.ROOT)).matches())
                throw fail(400, "Ungültiger Welt-Code");
            String code;
            do code = HeldixService.code(CODE_CHARS, 10); while (invites.containsKey(code));
            Invite invite = new Invite(code, me, server, world, System.currentTimeMillis());
            invites.put(code, invite);
            JsonObject reply = new JsonObject();
            reply.addProperty("code", code);
            reply.addProperty("url", svc.website() + "/einladung/" + code);
            if (server != null) reply.addProperty("server", server);
            if (world != null) reply.addProperty("world", world);
            return reply;
        }));
        app.post("/v1/invites/{code}/accept", svc.authed((ctx, me) -> {
            Invite invite = invites.get(ctx.pathParam("code").toLowerCase(Locale.ROOT));
            if (invite == null || System.currentTimeMillis() - invite.at() > INVITE_MS || svc.user(invite.owner()) == null)
                throw fail(404, "Diese Einladung gibt es nicht (mehr).");
            String result;
            if (invite.owner().equals(me)) {
                result = "self";
            } else if (areFriends(me, invite.owner())) {
                result = "already";
            } else if (friendsOf(me).size() >= friendLimit || friendsOf(invite.owner()).size() >= friendLimit
                    || svc.messages.blocked(me, invite.owner())) {
                result = "limit";
            } else {
                befriend(me, invite.owner());
                svc.push(invite.owner(), "friendAccepted", with(friendsJson(invite.owner()), "friend", svc.who(me)));
                pushFriends(me);
                for (BiConsumer<UUID, UUID> listener : inviteListeners) listener.accept(invite.owner(), me);
                result = "new";
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("friend", result);
            if (invite.server() != null) reply.addProperty("server", invite.server());
            if (invite.world() != null) reply.addProperty("world", invite.world());
            return reply;
        }));
        app.post("/v1/web-link", svc.authed((ctx, me) -> {
            String page = str(HeldixService.body(ctx), "page");
            if (page != null && !PAGE.matcher(page).matches()) throw fail(400, "Unbekannte Seite");
            String code = HeldixService.token(16);
            webLinks.put(code, new WebLink(me, page, System.currentTimeMillis() + WEB_LINK_MS));
            JsonObject reply = new JsonObject();
            reply.addProperty("url", svc.website() + "/anmelden/" + code);
            return reply;
        }));
        // The website stand-in: the sign-in link works once; every other page just names itself.
        app.get("/web/anmelden/{code}", ctx -> {
            WebLink link;
            synchronized (svc.lock) {
                link = webLinks.remove(ctx.pathParam("code"));
            }
            boolean valid = link != null && link.expires() > System.currentTimeMillis() && svc.user(link.user()) != null;
            ctx.status(valid ? 200 : 410).contentType("text/plain; charset=utf-8").result(valid
                    ? "PrideRix-Webseite (Stand-in): angemeldet als " + svc.name(link.user())
                            + (link.page() != null ? " – Seite " + link.page() : "")
                    : "PrideRix-Webseite (Stand-in): Dieser Link gilt nicht mehr.");
        });
        app.get("/web/<page>", ctx -> ctx.contentType("text/plain; charset=utf-8")
                .result("PrideRix-Webseite (Stand-in): /" + ctx.pathParam("page")));
        app.get("/web", ctx -> ctx.contentType("text/plain; charset=utf-8").result("PrideRix-Webseite (Stand-in)"));
        svc.onPresence(this::pushPresence);
        svc.onDelete(this::forget);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Friend graph (also for other areas and tests)
    // ════════════════════════════════════════════════════════════════════════

    Account account(UUID uuid) {
        return accounts.computeIfAbsent(uuid, id -> new Account());
    }

    public boolean areFriends(UUID a, UUID b) {
        synchronized (svc.lock) {
            Account account = accounts.get(a);
            return account != null && account.friends.containsKey(b);
        }
    }

    public Set<UUID> friendsOf(UUID uuid) {
        synchronized (svc.lock) {
            Account account = accounts.get(uuid);
            return account == null ? Set.of() : Set.copyOf(account.friends.keySet());
        }
    }

    /** Test hook and shared step: makes two users friends at once (drops open requests between them). */
    public void befriend(UUID a, UUID b) {
        synchronized (svc.lock) {
            if (a.equals(b)) return;
            dropRequests(a, b);
            long now = System.currentTimeMillis();
            account(a).friends.putIfAbsent(b, new Link(now));
            account(b).friends.putIfAbsent(a, new Link(now));
        }
    }

    /** Ends a friendship on both sides; the chat between them goes too. No pushes. */
    public void unfriend(UUID a, UUID b) {
        synchronized (svc.lock) {
            account(a).friends.remove(b);
            account(b).friends.remove(a);
            svc.messages.deleteChat(a, b);
        }
    }

    /** Removes requests in both directions; true if there was one. No pushes. */
    boolean dropRequests(UUID a, UUID b) {
        Account x = account(a);
        Account y = account(b);
        boolean any = x.incoming.remove(b) != null | x.outgoing.remove(b) != null;
        any |= y.incoming.remove(a) != null | y.outgoing.remove(a) != null;
        return any;
    }

    /**
     * A friend request from {@code me} to {@code target} (by name or from a suggestion). If the target
     * asked first, they become friends. Pushes {@code friendRequest} or {@code friendAccepted}.
     */
    public void requestFriend(UUID me, UUID target) {
        synchronized (svc.lock) {
            if (me.equals(target)) throw fail(400, "Das bist du selbst.");
            if (svc.user(target) == null) throw fail(404, "Diesen Spieler kennt der Heldix-Dienst nicht.");
            String name = svc.name(target);
            if (areFriends(me, target)) throw fail(409, "Ihr seid schon befreundet.");
            if (svc.messages.isBlocking(me, target)) throw fail(403, "Du hast " + name + " blockiert.");
            if (svc.messages.isBlocking(target, me)) throw fail(403, name + " nimmt keine Anfragen von dir an.");
            if (account(me).outgoing.containsKey(target)) throw fail(409, "Du hast " + name + " schon eine Anfrage geschickt.");
            checkLimits(me, target);
            if (account(me).incoming.containsKey(target)) {
                befriend(me, target);
                svc.push(target, "friendAccepted", with(friendsJson(target), "friend", svc.who(me)));
                return;
            }
            long now = System.currentTimeMillis();
            account(me).outgoing.put(target, now);
            account(target).incoming.put(me, now);
            svc.push(target, "friendRequest", with(friendsJson(target), "from", svc.who(me)));
        }
    }

    private void checkLimits(UUID me, UUID other) {
        if (friendsOf(me).size() >= friendLimit) throw fail(409, "Deine Freundesliste ist voll.");
        if (friendsOf(other).size() >= friendLimit)
            throw fail(409, "Die Freundesliste von " + svc.name(other) + " ist voll.");
    }

    /** Sends the whole list ({@code type:"friends"}) to a user. */
    public void pushFriends(UUID uuid) {
        synchronized (svc.lock) {
            if (svc.connected(uuid)) svc.push(uuid, "friends", friendsJson(uuid));
        }
    }

    /** {@code {friends, incoming, outgoing, unread}} as {@code viewer} sees them. */
    public JsonObject friendsJson(UUID viewer) {
        synchronized (svc.lock) {
            Account account = account(viewer);
            JsonArray friends = new JsonArray();
            for (UUID uuid : account.friends.keySet()) friends.add(friendJson(viewer, uuid));
            JsonObject json = new JsonObject();
            json.add("friends", friends);
            json.add("incoming", requests(account.incoming));
            json.add("outgoing", requests(account.outgoing));
            json.add("unread", svc.messages.unread(viewer));
            return json;
        }
    }

    private JsonArray requests(Map<UUID, Long> map) {
        JsonArray list = new JsonArray();
        for (Map.Entry<UUID, Long> entry : map.entrySet()) {
            JsonObject json = svc.who(entry.getKey());
            json.addProperty("at", entry.getValue());
            list.add(json);
        }
        return list;
    }

    /** A friend as {@code viewer} sees them: own nickname/note/favourite, the friend's privacy applied. */
    public JsonObject friendJson(UUID viewer, UUID subject) {
        synchronized (svc.lock) {
            Account account = account(subject);
            Link link = account(viewer).friends.get(subject);
            JsonObject json = svc.who(subject);
            if (link != null) {
                if (link.nickname != null) json.addProperty("nickname", link.nickname);
                if (link.note != null) json.addProperty("note", link.note);
                json.addProperty("favorite", link.favorite);
                json.addProperty("since", link.since);
            }
            boolean online = visibleOnline(subject);
            json.addProperty("online", online);
            if (online && account.mode != null) json.addProperty("state", account.mode);
            String server = visibleServer(subject);
            if (server != null) json.addProperty("server", server);
            if (account.statusText != null) json.addProperty("statusText", account.statusText);
            json.addProperty("dnd", account.dnd);
            String badge = account.visible ? svc.badge(subject) : null;
            if (badge != null) json.addProperty("badge", badge);
            HeldixService.User user = svc.user(subject);
            long last = online ? System.currentTimeMillis()
                    : account.showLastOnline && account.presence && user != null ? user.lastOnline() : 0L;
            json.addProperty("lastOnline", last);
            return json;
        }
    }

    /** Online as friends see it: a realtime channel is open and presence is not hidden. */
    public boolean visibleOnline(UUID uuid) {
        synchronized (svc.lock) {
            return svc.connected(uuid) && account(uuid).presence;
        }
    }

    /** Presence mode as friends see it ({@code null} when offline or hidden). */
    public String visibleMode(UUID uuid) {
        synchronized (svc.lock) {
            return visibleOnline(uuid) ? account(uuid).mode : null;
        }
    }

    /** Server address as friends see it: only in multiplayer, only with {@code showServer}. */
    public String visibleServer(UUID uuid) {
        synchronized (svc.lock) {
            Account account = account(uuid);
            return visibleOnline(uuid) && "multiplayer".equals(account.mode) && account.showServer ? account.server : null;
        }
    }

    /** Whether the user takes messages ({@code messages} profile flag). */
    public boolean acceptsMessages(UUID uuid) {
        synchronized (svc.lock) {
            return account(uuid).messages;
        }
    }

    public boolean suggestable(UUID uuid) {
        synchronized (svc.lock) {
            return account(uuid).suggestable;
        }
    }

    public boolean showsSuggestions(UUID uuid) {
        synchronized (svc.lock) {
            return account(uuid).showSuggestions;
        }
    }

    /** Tells every friend who is connected how {@code subject} stands now ({@code type:"presence"}). */
    public void pushPresence(UUID subject) {
        synchronized (svc.lock) {
            if (svc.user(subject) == null) return;
            for (UUID friend : friendsOf(subject)) {
                if (!svc.connected(friend)) continue;
                JsonObject fields = new JsonObject();
                fields.add("friend", friendJson(friend, subject));
                svc.push(friend, "presence", fields);
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Own settings and profile
    // ════════════════════════════════════════════════════════════════════════

    private JsonObject meReply(UUID me) {
        Account account = account(me);
        JsonObject json = new JsonObject();
        if (account.statusText != null) json.addProperty("statusText", account.statusText);
        json.addProperty("dnd", account.dnd);
        json.addProperty("showLastOnline", account.showLastOnline);
        json.addProperty("suggestable", account.suggestable);
        json.addProperty("showSuggestions", account.showSuggestions);
        json.addProperty("onlineNotify", account.onlineNotify);
        JsonObject reply = new JsonObject();
        reply.add("me", json);
        return reply;
    }

    private void updateMe(UUID me, JsonObject body) {
        Account account = account(me);
        if (body.size() == 0) throw fail(400, "Unbekannte Einstellung");
        // Check everything first, then apply, so a bad field changes nothing.
        for (String key : body.keySet()) {
            switch (key) {
                case "dnd", "showLastOnline", "suggestable", "showSuggestions" -> bool(body, key, false);
                case "onlineNotify" -> {
                    if (!NOTIFY.contains(String.valueOf(str(body, key)))) throw fail(400, "Ungültiger Wert für „onlineNotify“");
                }
                case "statusText" -> {
                    String text = line(str(body, key), 1000);
                    if (text != null && text.codePointCount(0, text.length()) > STATUS_TEXT_MAX)
                        throw fail(400, "Der Status ist zu lang (höchstens " + STATUS_TEXT_MAX + " Zeichen).");
                }
                default -> throw fail(400, "Unbekannte Einstellung");
            }
        }
        boolean seen = false;
        for (String key : body.keySet()) {
            switch (key) {
                case "dnd" -> account.dnd = bool(body, key, false);
                case "showLastOnline" -> account.showLastOnline = bool(body, key, true);
                case "suggestable" -> account.suggestable = bool(body, key, true);
                case "showSuggestions" -> account.showSuggestions = bool(body, key, true);
                case "onlineNotify" -> account.onlineNotify = str(body, key);
                case "statusText" -> account.statusText = line(str(body, key), STATUS_TEXT_MAX);
                default -> { }
            }
            seen |= key.equals("dnd") || key.equals("showLastOnline") || key.equals("statusText");
        }
        if (seen) svc.presenceChanged(me);
    }

    private void updateProfile(UUID me, JsonObject body) {
        Account account = account(me);
        String cape = str(body, "cape");
        if (cape != null && (cape.isEmpty() || cape.length() > 64)) cape = null;
        boolean visible = bool(body, "visible", account.visible);
        boolean presence = bool(body, "presence", account.presence);
        boolean showServer = bool(body, "showServer", account.showServer);
        boolean messages = bool(body, "messages", account.messages);
        boolean playerChanged = !java.util.Objects.equals(cape, account.cape) || visible != account.visible;
        boolean presenceChanged = presence != account.presence || showServer != account.showServer
                || visible != account.visible;
        account.cape = cape;
        account.visible = visible;
        account.presence = presence;
        account.showServer = showServer;
        account.messages = messages;
        if (playerChanged) pushPlayer(me);
        if (presenceChanged) svc.presenceChanged(me);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Other players: badge, cape, cosmetics
    // ════════════════════════════════════════════════════════════════════════

    /** {@code {uuid, badge?, cape?, ...}} plus what other areas add (e.g. {@code cosmetics}). */
    public JsonObject playerJson(UUID uuid) {
        synchronized (svc.lock) {
            Account account = account(uuid);
            JsonObject json = new JsonObject();
            json.addProperty("uuid", compact(uuid));
            String badge = svc.badge(uuid);
            if (badge != null) json.addProperty("badge", badge);
            if (account.cape != null) json.addProperty("cape", account.cape);
            for (BiConsumer<UUID, JsonObject> part : playerParts) part.accept(uuid, json);
            return json;
        }
    }

    /** For other areas: add fields to every player entry (runs under the lock). */
    public void onPlayerJson(BiConsumer<UUID, JsonObject> part) {
        playerParts.add(part);
    }

    /** Tells everyone connected that this player's badge/cape/cosmetics changed ({@code type:"player"}). */
    public void pushPlayer(UUID uuid) {
        synchronized (svc.lock) {
            JsonObject player;
            if (account(uuid).visible) {
                player = playerJson(uuid);
            } else {
                player = new JsonObject();
                player.addProperty("uuid", compact(uuid));
                player.addProperty("visible", false);
            }
            JsonObject message = new JsonObject();
            message.addProperty("type", "player");
            message.add("player", player);
            svc.pushAll(message);
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // News, invites, deletion
    // ════════════════════════════════════════════════════════════════════════

    /** Test hook: adds a news entry dated now. */
    public News addNews(String title, String text) {
        News entry = new News(System.currentTimeMillis(), title, text);
        news.add(entry);
        return entry;
    }

    /** Test hook: the codes of the invite links {@code owner} made, oldest first. */
    public List<String> inviteCodes(UUID owner) {
        synchronized (svc.lock) {
            return invites.values().stream().filter(invite -> invite.owner().equals(owner))
                    .sorted(Comparator.comparingLong(Invite::at)).map(Invite::code).toList();
        }
    }

    private void forget(UUID uuid) {
        Account account = accounts.get(uuid);
        if (account == null) return;
        Set<UUID> touched = new LinkedHashSet<>(account.friends.keySet());
        touched.addAll(account.incoming.keySet());
        touched.addAll(account.outgoing.keySet());
        for (UUID other : touched) {
            unfriend(uuid, other);
            dropRequests(uuid, other);
        }
        accounts.remove(uuid);
        invites.values().removeIf(invite -> invite.owner().equals(uuid));
        webLinks.values().removeIf(link -> link.user().equals(uuid));
        for (UUID other : touched) pushFriends(other);
    }

    private static JsonObject with(JsonObject json, String key, JsonElement value) {
        JsonObject copy = json.deepCopy();
        copy.add(key, value);
        return copy;
    }
}
