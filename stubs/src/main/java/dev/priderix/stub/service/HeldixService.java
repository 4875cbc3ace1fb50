// Stand-in for the Heldix service: one process, HTTP and WebSocket on 127.0.0.1, state in memory.
package dev.priderix.stub.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.Handler;
import io.javalin.http.HttpResponseException;
import io.javalin.websocket.WsContext;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * The Heldix service as the mod sees it: sign-in ({@code POST /v1/session}, trusting the UUID and
 * name the client presents), Bearer tokens, the realtime hub ({@code /v1/realtime}) and the areas,
 * each in its own file and wired below with one line.
 *
 * <p>Other areas: write {@code XyzApi(HeldixService svc)} that registers its routes on
 * {@link #app()} in its constructor, calls {@link #auth(Context)} first in every handler that
 * needs a signed-in user, changes state under {@link #lock}, answers with {@link #reply} and fails
 * with {@code throw HeldixService.fail(status, "deutscher Text")}; then add one line
 * {@code public final XyzApi xyz = new XyzApi(this);} at the end of the area list.
 */
public final class HeldixService implements AutoCloseable {
    /** Version the sign-in reports; party and worlds need 1.12.0 on the mod's side. */
    public static final String VERSION = "1.12.0";
    public static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_]{1,16}$");
    private static final Pattern HEX32 = Pattern.compile("^[0-9a-fA-F]{32}$");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A failure the client shows as is: {@code {"error":message}} with a 4xx status. */
    public static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;

        public Fail(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    /** Someone who signed in at least once (or whom a test added). */
    public static final class User {
        public final UUID uuid;
        volatile String name;
        final long created = System.currentTimeMillis();
        /** When the last realtime connection closed; 0 = never online. */
        volatile long lastOnline;

        User(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        public String name() {
            return name;
        }

        public long lastOnline() {
            return lastOnline;
        }
    }

    /** Every state change of every area happens under this one lock; pushes are sent afterwards. */
    final Object lock = new Object();
    private final Javalin app = Javalin.create(config -> {
        config.showJavalinBanner = false;
        config.startupWatcherEnabled = false;
        config.jetty.modifyWebSocketServletFactory(factory -> factory.setIdleTimeout(Duration.ofMinutes(10)));
    });
    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    private final Map<String, UUID> tokens = new ConcurrentHashMap<>();
    private final Map<UUID, Set<WsContext>> sockets = new ConcurrentHashMap<>();
    private final Map<String, BiConsumer<UUID, JsonObject>> realtimeHandlers = new ConcurrentHashMap<>();
    private final List<BiConsumer<UUID, JsonObject>> helloParts = new CopyOnWriteArrayList<>();
    private final List<Consumer<UUID>> presenceListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<UUID>> deleteListeners = new CopyOnWriteArrayList<>();
    private final Map<UUID, Set<String>> entitlements = new ConcurrentHashMap<>();
    private final Map<UUID, String> badges = new ConcurrentHashMap<>();
    private final Set<UUID> banned = ConcurrentHashMap.newKeySet();
    private final Set<String> features = new LinkedHashSet<>(List.of("friends2"));
    /** One sender thread keeps pushes in order and away from the lock. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Heldix-Dienst-Push");
        thread.setDaemon(true);
        return thread;
    });
    private volatile String website;
    private volatile int port = -1;

    { wireBase(); }

    // ───── Areas: one line each ─────
    public final SocialApi social = new SocialApi(this);
    public final SuggestionsApi suggestions = new SuggestionsApi(this);
    public final PartyApi party = new PartyApi(this);
    public final MessagesApi messages = new MessagesApi(this);
    public final WorldsApi worlds = new WorldsApi(this);
    public final VoiceRelay voice = new VoiceRelay(this);
    public final StoreApi store = new StoreApi(this);
    public final CosmeticsApi cosmetics = new CosmeticsApi(this);
    public final WorldRelay relay = new WorldRelay(this);

    public HeldixService() {
    }

    /** Args: {@code [port] [--news <title> <text>] ... [--badge <uuid> <role>] ...} */
    public static void main(String[] args) {
        HeldixService service = new HeldixService();
        int port = 0;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--news" -> service.social.addNews(args[++i], args[++i]);
                case "--badge" -> service.setBadge(uuid(args[++i]), args[++i]);
                default -> port = Integer.parseInt(args[i]);
            }
        }
        service.start(port);
        System.out.println("Heldix-Dienst (Stand-in) auf http://127.0.0.1:" + service.port());
        Runtime.getRuntime().addShutdownHook(new Thread(service::close));
    }

    /** Starts on 127.0.0.1; port 0 picks a free one ({@link #port()}). */
    public HeldixService start(int port) {
        app.start("127.0.0.1", port);
        this.port = app.port();
        return this;
    }

    public int port() {
        return port;
    }

    /** {@code http://127.0.0.1:<port>}, the value for the mod's {@code serviceUrl}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    @Override
    public void close() {
        for (Set<WsContext> set : sockets.values()) {
            for (WsContext ws : set) {
                try {
                    ws.closeSession(1001, "Dienst beendet");
                } catch (RuntimeException ignored) {
                }
            }
        }
        voice.closeAll();
        app.stop();
        sender.shutdown();
        try {
            sender.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** For areas that add routes: register in the constructor (before {@link #start}). */
    public Javalin app() {
        return app;
    }

    // ════════════════════════════════════════════════════════════════════════
    // Sign-in and auth
    // ════════════════════════════════════════════════════════════════════════

    private void wireBase() {
        app.exception(Fail.class, (e, ctx) -> error(ctx, e.status, e.getMessage()));
        app.exception(HttpResponseException.class, (e, ctx) -> error(ctx, e.getStatus(), switch (e.getStatus()) {
            case 401 -> "Anmeldung beim Heldix-Dienst abgelaufen";
            case 404 -> "Nicht gefunden";
            case 405 -> "Das geht hier nicht";
            default -> "Ungültige Anfrage";
        }));
        app.exception(Exception.class, (e, ctx) -> {
            e.printStackTrace();
            error(ctx, 500, "Der Heldix-Dienst hat gerade ein Problem");
        });
        app.post("/v1/session", this::session);
        app.wsBeforeUpgrade("/v1/realtime", ctx -> ctx.attribute("heldix.user", auth(ctx)));
        app.ws("/v1/realtime", ws -> {
            ws.onConnect(this::socketOpened);
            ws.onMessage(ctx -> socketMessage(ctx, ctx.message()));
            ws.onClose(this::socketClosed);
            ws.onError(ctx -> socketClosed(ctx));
        });
    }

    private void session(Context ctx) {
        JsonObject body = body(ctx);
        UUID uuid = uuid(str(body, "uuid"));
        String name = str(body, "name");
        if (uuid == null || name == null || !NAME.matcher(name).matches())
            throw fail(400, "Ungültige Anmeldung");
        if (banned.contains(uuid)) throw fail(403, "Dieses Konto ist beim Heldix-Dienst gesperrt.");
        String token = signIn(uuid, name);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        reply.addProperty("version", VERSION);
        JsonArray list = new JsonArray();
        synchronized (features) {
            features.forEach(list::add);
        }
        reply.add("features", list);
        reply.addProperty("website", website());
        reply(ctx, reply);
    }

    /** Signs a user in as the session endpoint does and returns a fresh token (test hook, too). */
    public String signIn(UUID uuid, String name) {
        synchronized (lock) {
            User user = addUser(uuid, name);
            String token = token(32);
            tokens.put(token, user.uuid);
            return token;
        }
    }

    /** Makes a user known (as if signed in once), or renames a known one. A name belongs to one user. */
    public User addUser(UUID uuid, String name) {
        synchronized (lock) {
            for (User other : users.values()) {
                // Names move with Mojang renames: whoever had this name before loses it.
                if (!other.uuid.equals(uuid) && other.name.equalsIgnoreCase(name)) other.name = "?" + other.name;
            }
            User user = users.computeIfAbsent(uuid, id -> new User(id, name));
            user.name = name;
            return user;
        }
    }

    /** Test hook: runs {@code body} while holding the lock, so every request to the service waits until it returns. */
    public void whileBusy(Runnable body) {
        synchronized (lock) {
            body.run();
        }
    }

    /** The signed-in user of this request; 401 without a valid Bearer token. */
    public UUID auth(Context ctx) {
        String header = ctx.header("Authorization");
        String token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).strip() : null;
        UUID uuid = token == null ? null : tokens.get(token);
        if (uuid == null || !users.containsKey(uuid)) throw fail(401, "Anmeldung beim Heldix-Dienst abgelaufen");
        return uuid;
    }

    /** Test hook: every token of this user stops working; open realtime channels close with 4401. */
    public void expireSessions(UUID uuid) {
        tokens.values().removeIf(uuid::equals);
        for (WsContext ws : socketsOf(uuid)) closeQuietly(ws, 4401, "Anmeldung abgelaufen");
    }

    public User user(UUID uuid) {
        return uuid == null ? null : users.get(uuid);
    }

    /** The user who holds this Minecraft name now (any case), or null. */
    public User userByName(String name) {
        if (name == null) return null;
        for (User user : users.values()) {
            if (user.name.equalsIgnoreCase(name)) return user;
        }
        return null;
    }

    public String name(UUID uuid) {
        User user = user(uuid);
        return user == null ? "?" : user.name;
    }

    /**
     * Removes a user and all their data: every area's delete listener runs first (under the lock),
     * then tokens go and realtime channels close with 4001.
     */
    public void deleteUser(UUID uuid) {
        synchronized (lock) {
            if (!users.containsKey(uuid)) return;
            for (Consumer<UUID> listener : deleteListeners) listener.accept(uuid);
            users.remove(uuid);
            tokens.values().removeIf(uuid::equals);
            entitlements.remove(uuid);
            badges.remove(uuid);
        }
        for (WsContext ws : socketsOf(uuid)) closeQuietly(ws, 4001, "Konto gelöscht");
    }

    /** Runs under the lock when a user deletes their data, before the user is gone. */
    public void onDelete(Consumer<UUID> listener) {
        deleteListeners.add(listener);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Realtime hub
    // ════════════════════════════════════════════════════════════════════════

    private void socketOpened(WsContext ctx) {
        UUID uuid = ctx.attribute("heldix.user");
        if (uuid == null || !users.containsKey(uuid)) {
            closeQuietly(ctx, 4401, "Anmeldung abgelaufen");
            return;
        }
        boolean first;
        JsonObject hello = new JsonObject();
        hello.addProperty("type", "hello");
        synchronized (lock) {
            Set<WsContext> set = sockets.computeIfAbsent(uuid, id -> ConcurrentHashMap.newKeySet());
            first = set.isEmpty();
            set.add(ctx);
            for (BiConsumer<UUID, JsonObject> part : helloParts) part.accept(uuid, hello);
        }
        send(ctx, hello);
        if (first) presenceChanged(uuid);
    }

    private void socketClosed(WsContext ctx) {
        UUID uuid = ctx.attribute("heldix.user");
        if (uuid == null) return;
        boolean last;
        synchronized (lock) {
            Set<WsContext> set = sockets.get(uuid);
            if (set == null || !set.remove(ctx)) return;
            last = set.isEmpty();
            if (last) {
                sockets.remove(uuid);
                User user = users.get(uuid);
                if (user != null) user.lastOnline = System.currentTimeMillis();
            }
        }
        if (last && users.containsKey(uuid)) presenceChanged(uuid);
    }

    private void socketMessage(WsContext ctx, String text) {
        UUID uuid = ctx.attribute("heldix.user");
        JsonObject message = object(text);
        if (message == null) return;
        String type = str(message, "type");
        if (type == null || uuid == null) return;
        if (type.equals("ping")) {
            JsonObject pong = new JsonObject();
            pong.addProperty("type", "pong");
            send(ctx, pong);
            return;
        }
        BiConsumer<UUID, JsonObject> handler = realtimeHandlers.get(type);
        if (handler == null) return;
        try {
            synchronized (lock) {
                handler.accept(uuid, message);
            }
        } catch (Fail ignored) {
            // A refused realtime message just has no effect.
        }
    }

    /** Sends {@code message} (with its {@code type}) to every open channel of {@code user}; false if none. */
    public boolean push(UUID user, JsonObject message) {
        Set<WsContext> set = user == null ? null : sockets.get(user);
        if (set == null || set.isEmpty()) return false;
        for (WsContext ws : set) send(ws, message);
        return true;
    }

    /** Builds {@code {"type":type, ...fields}} and pushes it. */
    public boolean push(UUID user, String type, JsonObject fields) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        if (fields != null) fields.entrySet().forEach(entry -> message.add(entry.getKey(), entry.getValue()));
        return push(user, message);
    }

    /** Pushes to everyone who is connected. */
    public void pushAll(JsonObject message) {
        for (UUID user : List.copyOf(sockets.keySet())) push(user, message);
    }

    /** Whether the user has an open realtime channel (that is what "online" means here). */
    public boolean connected(UUID user) {
        Set<WsContext> set = user == null ? null : sockets.get(user);
        return set != null && !set.isEmpty();
    }

    public Set<UUID> connectedUsers() {
        return Set.copyOf(sockets.keySet());
    }

    /** A handler for a client→service message type; runs under the lock. */
    public void onRealtime(String type, BiConsumer<UUID, JsonObject> handler) {
        realtimeHandlers.put(type, handler);
    }

    /** Adds fields to the {@code hello} snapshot sent when a channel opens; runs under the lock. */
    public void onHello(BiConsumer<UUID, JsonObject> part) {
        helloParts.add(part);
    }

    /** Called (outside the lock) when a user's presence changed: online/offline, mode, server, profile flags. */
    public void onPresence(Consumer<UUID> listener) {
        presenceListeners.add(listener);
    }

    void presenceChanged(UUID uuid) {
        for (Consumer<UUID> listener : presenceListeners) listener.accept(uuid);
    }

    private Set<WsContext> socketsOf(UUID uuid) {
        Set<WsContext> set = sockets.get(uuid);
        return set == null ? Set.of() : new HashSet<>(set);
    }

    private void send(WsContext ws, JsonObject message) {
        String text = message.toString();
        sender.execute(() -> {
            try {
                if (ws.session.isOpen()) ws.send(text);
            } catch (RuntimeException ignored) {
                // Closed meanwhile: the close handler cleans up.
            }
        });
    }

    private void closeQuietly(WsContext ws, int code, String reason) {
        sender.execute(() -> {
            try {
                ws.closeSession(code, reason);
            } catch (RuntimeException ignored) {
            }
        });
    }

    // ════════════════════════════════════════════════════════════════════════
    // Test hooks: entitlements and flags
    // ════════════════════════════════════════════════════════════════════════

    /** Entitlements (e.g. "team", or a cosmetic id that needs unlocking) are "no" unless granted here. */
    public void grant(UUID user, String entitlement) {
        entitlements.computeIfAbsent(user, id -> ConcurrentHashMap.newKeySet()).add(entitlement);
    }

    public void revoke(UUID user, String entitlement) {
        Set<String> set = entitlements.get(user);
        if (set != null) set.remove(entitlement);
    }

    public boolean entitled(UUID user, String entitlement) {
        Set<String> set = user == null ? null : entitlements.get(user);
        return set != null && set.contains(entitlement);
    }

    public Set<String> entitlements(UUID user) {
        Set<String> set = entitlements.get(user);
        return set == null ? Set.of() : Set.copyOf(set);
    }

    /** Badge key as Badge.Role.of reads it ("admin", "moderator", "partner", …); null = plain PrideRix player. */
    public void setBadge(UUID user, String badge) {
        if (badge == null) badges.remove(user);
        else badges.put(user, badge);
    }

    public String badge(UUID user) {
        return user == null ? null : badges.get(user);
    }

    /** A banned account cannot sign in (403). */
    public void ban(UUID user, boolean value) {
        if (value) {
            banned.add(user);
            expireSessions(user);
        } else {
            banned.remove(user);
        }
    }

    public Set<String> features() {
        synchronized (features) {
            return Set.copyOf(features);
        }
    }

    public String website() {
        String url = website;
        return url != null ? url : baseUrl() + "/web";
    }

    // ════════════════════════════════════════════════════════════════════════
    // Helpers for the areas
    // ════════════════════════════════════════════════════════════════════════

    /** A route body: gets the request and the signed-in user (null on public routes), returns the reply. */
    public interface Route {
        JsonElement handle(Context ctx, UUID me) throws Exception;
    }

    /** Handler that needs a signed-in user: auth (401), then the route under the lock, then the JSON reply. */
    public Handler authed(Route route) {
        return ctx -> {
            UUID me = auth(ctx);
            JsonElement out;
            synchronized (lock) {
                out = route.handle(ctx, me);
            }
            reply(ctx, out);
        };
    }

    /** Handler without sign-in ({@code me} is null), under the lock. */
    public Handler open(Route route) {
        return ctx -> {
            JsonElement out;
            synchronized (lock) {
                out = route.handle(ctx, null);
            }
            reply(ctx, out);
        };
    }

    public static Fail fail(int status, String message) {
        return new Fail(status, message);
    }

    /** The request body as JSON object; {} when empty, 400 when it is not a JSON object. */
    public static JsonObject body(Context ctx) {
        String text = ctx.body();
        if (text == null || text.isBlank()) return new JsonObject();
        JsonObject json = object(text);
        if (json != null) return json;
        throw fail(400, "Ungültige Anfrage");
    }

    /** The text as JSON object; null when it is not one. */
    public static JsonObject object(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static void reply(Context ctx, JsonElement json) {
        ctx.status(200).contentType("application/json; charset=utf-8").result(json == null ? "{}" : json.toString());
    }

    public static void reply(Context ctx) {
        reply(ctx, new JsonObject());
    }

    private static void error(Context ctx, int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        ctx.status(status).contentType("application/json; charset=utf-8").result(json.toString());
    }

    /** A primitive as string, null when missing or not a primitive. */
    public static String str(JsonObject json, String key) {
        JsonElement element = json == null ? null : json.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /** A JSON boolean; {@code fallback} when missing; 400 when present but not a boolean. */
    public static boolean bool(JsonObject json, String key, boolean fallback) {
        JsonElement element = json == null ? null : json.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) return element.getAsBoolean();
        throw fail(400, "Ungültiger Wert für „" + key + "“");
    }

    /** 32 hex or dashed form; null for anything else. */
    public static UUID uuid(String text) {
        if (text == null) return null;
        String clean = text.strip();
        if (HEX32.matcher(clean).matches())
            clean = clean.substring(0, 8) + "-" + clean.substring(8, 12) + "-" + clean.substring(12, 16) + "-"
                    + clean.substring(16, 20) + "-" + clean.substring(20);
        else if (clean.length() != 36) return null;
        try {
            return UUID.fromString(clean);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A UUID path parameter; 400 if it is not one. */
    public static UUID pathUuid(Context ctx, String param) {
        UUID uuid = uuid(ctx.pathParam(param));
        if (uuid == null) throw fail(400, "Ungültige Spieler-ID");
        return uuid;
    }

    public static String compact(UUID uuid) {
        return uuid.toString().replace("-", "");
    }

    /** {@code {uuid, name}} of a user. */
    public JsonObject who(UUID uuid) {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", compact(uuid));
        json.addProperty("name", name(uuid));
        return json;
    }

    /** One line: whitespace runs become one space, control characters go, at most {@code max} code points; null if empty. */
    public static String line(String text, int max) {
        if (text == null) return null;
        String clean = text.replaceAll("[\\p{Cc}\\p{Cf}]", " ").replaceAll("\\s+", " ").strip();
        if (clean.codePointCount(0, clean.length()) > max) clean = clean.substring(0, clean.offsetByCodePoints(0, max)).strip();
        return clean.isEmpty() ? null : clean;
    }

    /** Lower case, stripped, without the default port ":25565". */
    public static String normalizeAddress(String address) {
        String clean = address.strip().toLowerCase(Locale.ROOT);
        if (clean.endsWith(":25565")) clean = clean.substring(0, clean.length() - 6);
        while (clean.endsWith(".")) clean = clean.substring(0, clean.length() - 1);
        return clean;
    }

    /** Random lowercase hex token with {@code bytes} bytes of randomness. */
    public static String token(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** Random code of {@code length} characters from {@code alphabet}. */
    public static String code(String alphabet, int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return out.toString();
    }

    static JsonArray array(Collection<? extends JsonElement> elements) {
        JsonArray array = new JsonArray();
        elements.forEach(array::add);
        return array;
    }

    static <T> List<T> copy(Collection<T> items) {
        return new ArrayList<>(items);
    }
}
