/*
 * Keeps one voice WebSocket to the service open while any addon has switched voice on, and relays
 * frames between that socket and the addons. tick runs on the client thread: it maps the social
 * connection state to a Status, tracks the party group and the player's position, and starts
 * connect when no socket or attempt exists and the retry time has passed. Every attempt owns a
 * generation number, and listener callbacks or failures from an older generation are dropped.
 * After the welcome message, sync sends only the state, group, location and friends-only messages
 * whose JSON changed. All outgoing sends are chained one after another, while incoming binary
 * frames are split and handed to the Sinks on the network thread.
 */
package dev.priderix.voice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.priderix.PrideRix;
import dev.priderix.api.VoiceChannel;
import dev.priderix.share.WorldShare;
import dev.priderix.social.Party;
import dev.priderix.social.Social;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Sprachkanal über den Heldix-Dienst: trägt die Frames des Voice-Addons ({@code voicechat}) und
 * anderer Addons ({@link VoiceChannel}) zu den Spielern in derselben Gruppe oder in Reichweite.
 *
 * <p>Eingeschaltet ist er, solange mindestens ein Addon ihn eingeschaltet hat. Die Anmeldung
 * läuft über {@link Social}: ein kurzlebiges Ticket holen, damit den Sprach-WebSocket öffnen.
 * <pre>
 *   POST /v1/voice/ticket  {}                  → {ticket}                           (angemeldet)
 *   GET  /v1/voice?ticket=…                    WebSocket
 *   POST /v1/voice/links   {group}             → {url, code, group, expires}        (angemeldet)
 *   GET  /v1/voice/guest?code=…&amp;name=…         WebSocket für Browser-Gäste
 * </pre>
 * Auf dem WebSocket, Text (je ein JSON-Objekt {@code {"type":…}}):
 * <pre>
 *   Client → Dienst: state {muted, deafened}   group {name?, password?, party?} (ohne name = verlassen)
 *                    where {server?, world?, x, y, z} (ohne server = in keiner Welt)
 *                    friendsOnly {on}   kick {guest:u}
 *   Dienst → Client: welcome {you, range, maxFrame, groups, guests}
 *                    roster {group?, party, guests, peers:[{uuid, name, muted, deafened, guest, browser}]}
 *                    groupError {name, error}
 * </pre>
 * Binär, ein Frame je Nachricht: Client → Dienst {@code [flags][Nutzdaten]}, Dienst → Client
 * {@code [16 Byte UUID des Senders][flags][Nutzdaten]}; {@code flags} Bit 0 = reliable. Die Länge
 * ist die der Nutzdaten, wie bei {@link VoiceChannel#send} und {@link VoiceChannel.FrameListener}.
 * Der Dienst leitet nur weiter, was gehört werden soll (Gruppe, sonst Reichweite; stumm und taub
 * beachtet er selbst); {@link #peers()} sind genau die, mit denen man gerade spricht.
 *
 * <p>Ankommende Frames gehen auf dem Netz-Thread an die {@link Sink}s, nicht auf dem Client-Thread.
 */
public final class VoiceLink {

    /** Zustand der Verbindung; {@code AddonPlayers} zählt genau diese vier auf. */
    public enum Status {
        /** Kein Addon hat den Sprachkanal eingeschaltet. */
        OFF,
        /** Eingeschaltet, aber gerade nicht möglich; Grund in {@link #statusText()}. */
        UNAVAILABLE,
        /**
         * Also used while the social service is still connecting; tick then puts a waiting text
         * into problem, and statusText shows it.
         */
        CONNECTING,
        /**
         * Set only when the welcome message arrives, not when the socket opens.
         */
        CONNECTED
    }

    /** Empfänger ankommender Frames, gehört dem Addon {@code addonId}; entfernt wird nach Identität. */
    public record Sink(String addonId, VoiceChannel.FrameListener listener) {
    }

    /** Ein Browser-Link für die eigene Voice-Gruppe. */
    public record BrowserLink(String url) {
    }

    /**
     * Built by roster(); the name is reduced to one line of at most 32 characters and may be null.
     */
    private record Peer(UUID uuid, String name, boolean muted, boolean deafened, boolean guest, boolean browser) {
    }

    /** Letzte Meldung des Dienstes: aktuelle Gruppe und alle, mit denen man spricht. */
    private record Roster(Map<UUID, Peer> peers, String group, boolean party, boolean guests) {
        /**
         * Stored on every disconnect, so peers, group members and guest queries answer empty until
         * the next roster arrives.
         */
        static final Roster EMPTY = new Roster(Map.of(), null, false, false);
    }

    /**
     * Used until a welcome message supplies values; values below 1 from the service are raised to
     * 1.
     */
    private static final int DEFAULT_RANGE = 48;
    private static final int DEFAULT_MAX_FRAME = 1024;
    private static final int GROUP_MAX = 32;
    private static final int PASSWORD_MAX = 64;
    /** Noch nicht gesendete Frames: unzuverlässige werden früher verworfen als zuverlässige. */
    private static final int PENDING_UNRELIABLE = 4;
    /**
     * Both limits are compared with PENDING, which also counts queued text messages; with 4 sends
     * in flight, unreliable frames are refused while reliable ones are accepted up to 64.
     */
    private static final int PENDING_RELIABLE = 64;
    /**
     * Backoff after failures: 5 s, 10 s, 20 s, 40 s, and from the fifth failure onward 80 s, which
     * is capped at 60 s.
     */
    private static final long RETRY_MS = 5_000L;
    private static final long RETRY_MAX_MS = 60_000L;
    /** Bietet der Dienst keinen Voice Chat an, wird selten nachgefragt. */
    private static final long NO_VOICE_RETRY_MS = 10 * 60_000L;
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(8);
    /**
     * Exactly 64 lowercase hex characters; inPartyGroup reports a party group only when the name
     * has this form.
     */
    private static final Pattern PARTY_GROUP = Pattern.compile("^[0-9a-f]{64}$");

    // ───── Was die Addons wollen ─────

    private static final Set<String> ACTIVE = ConcurrentHashMap.newKeySet();
    /**
     * Friends-only is sent as on whenever at least one addon id is in here.
     */
    private static final Set<String> FRIENDS_ONLY = ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write, so deliver can iterate on the network thread while addons add or remove
     * sinks.
     */
    private static final List<Sink> SINKS = new CopyOnWriteArrayList<>();
    /**
     * When true, send refuses every frame.
     */
    private static volatile boolean muted;
    /**
     * When true, deliver drops every incoming frame.
     */
    private static volatile boolean deafened;
    /** Eigene benannte Gruppe (vor der Party-Gruppe) und das Addon, das sie gesetzt hat. */
    private static volatile String groupName;
    /**
     * Kept at no more than 64 characters by setGroup; null means the group is joined without a
     * password.
     */
    private static volatile String groupPassword;
    private static volatile String groupOwner;
    /** Fehler beim Beitreten zur eigenen Gruppe, wie der Dienst ihn meldet. */
    private static volatile String groupError;
    /** Die Gruppe der Party, wenn man dort ist, wo die Party ist (im Tick bestimmt). */
    private static volatile String partyGroup;

    // ───── Verbindung ─────

    private static final Object LOCK = new Object();
    private static volatile Status status = Status.OFF;
    private static volatile String problem;
    /**
     * Raised by connect and by disconnect; listeners and failed() compare their own value with it,
     * so callbacks from a replaced attempt are ignored and a late socket is aborted.
     */
    private static volatile int generation;
    /**
     * Set only in onOpen of the current generation and cleared by disconnect.
     */
    private static volatile WebSocket socket;
    /** Ticket oder WebSocket unterwegs. */
    private static volatile boolean opening;
    /**
     * sync and send do nothing until the service has sent its welcome message.
     */
    private static volatile boolean welcomed;
    /**
     * Epoch milliseconds before which tick does not reconnect; 0 means at once.
     */
    private static volatile long retryAt;
    /**
     * Consecutive failures; cleared on welcome and on any disconnect that is not UNAVAILABLE.
     */
    private static volatile int failures;
    private static volatile int range = DEFAULT_RANGE;
    private static volatile int maxFrame = DEFAULT_MAX_FRAME;
    private static volatile boolean groups;
    /**
     * Always replaced whole; readers copy it into a local once so group, party and peers come from
     * the same message.
     */
    private static volatile Roster roster = Roster.EMPTY;
    /**
     * Every enqueued send, text or binary, counts here from enqueue until its future completes,
     * whether it succeeds or fails.
     */
    private static final AtomicInteger PENDING = new AtomicInteger();
    /**
     * Tail of the send chain; each new send waits for it, and onOpen resets it for a fresh socket.
     */
    private static CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);

    // ───── Zuletzt Gesendetes (unter LOCK) ─────

    private static String sentState;
    private static String sentGroup;
    private static String sentWhere;
    private static String sentFriends;
    /**
     * Written by tick on the client thread and read by sync under LOCK; it stays null until the
     * first tick with the service online.
     */
    private static volatile String where;

    /**
     * Touched only from tick; used to rebuild the location every fifth tick.
     */
    private static int ticks;

    private VoiceLink() {
    }

    // ════════════════════════════════════════════════════════════════════════
    // Tick und Verbindung
    // ════════════════════════════════════════════════════════════════════════

    /** Jeden Client-Tick: verbinden, trennen, Ort und Party-Gruppe nachführen. */
    public static void tick(Minecraft mc) {
        ticks++;
        // No addon wants voice: tear down once, then do nothing until one switches it on again.
        if (ACTIVE.isEmpty()) {
            if (status != Status.OFF) disconnect(Status.OFF, null);
            return;
        }
        Social.State social = Social.state();
        if (social != Social.State.ONLINE) {
            // Any service state other than ONLINE maps to CONNECTING or UNAVAILABLE with a
            // matching text, which is never null here.
            Status next = social == Social.State.CONNECTING ? Status.CONNECTING : Status.UNAVAILABLE;
            String why = switch (social) {
                case CONNECTING -> "Warte auf den Heldix-Dienst …";
                case ERROR -> Social.error() != null ? Social.error() : "Heldix-Dienst nicht erreichbar";
                case OFFLINE_ACCOUNT -> "Voice Chat gibt es nur mit einem Microsoft-Konto";
                case OFF -> "Der Heldix-Dienst ist ausgeschaltet";
                case DISABLED -> "Kein Heldix-Dienst eingetragen";
                case ONLINE -> null;
            };
            // Disconnecting only when status or text changes keeps the generation and the failure
            // backoff from being reset on every tick.
            if (status != next || !why.equals(problem)) disconnect(next, why);
            partyGroup = null;
            return;
        }
        String server = currentServer(mc);
        partyGroup = server == null ? null : Party.voiceGroup(server);
        // The location is rebuilt on every fifth tick, or on the first tick after it was never
        // set; sync sends it only when the JSON differs.
        if (ticks % 5 == 0 || where == null) where = whereJson(mc, server);
        synchronized (LOCK) {
            // opening keeps a second attempt from starting while a ticket request or WebSocket
            // handshake is still under way.
            if (socket == null && !opening && System.currentTimeMillis() >= retryAt) connect();
        }
        sync();
    }

    /** Unter LOCK: Ticket holen und den Sprach-WebSocket öffnen. */
    private static void connect() {
        // This attempt owns the new generation; any older attempt's callbacks now fail the
        // generation check.
        int gen = ++generation;
        status = Status.CONNECTING;
        problem = null;
        welcomed = false;
        opening = true;
        // The blocking ticket request runs on Social.NET, off the client thread.
        Social.NET.execute(() -> open(gen));
    }

    private static void open(int gen) {
        try {
            // Blocking service call on the network thread; a service error lands in the
            // ServiceException branch with its status.
            JsonObject json = Social.call("POST", "/v1/voice/ticket", new JsonObject(), true);
            String ticket = Social.string(json, "ticket");
            if (ticket == null || ticket.isBlank()) throw new Social.ServiceException("Ungültige Antwort vom Heldix-Dienst");
            // The ticket is URL-encoded because it goes into the query string.
            URI uri = Social.socketUri("/v1/voice?ticket=" + URLEncoder.encode(ticket, StandardCharsets.UTF_8));
            Social.http().newWebSocketBuilder()
                    .connectTimeout(CONNECT_TIMEOUT)
                    .buildAsync(uri, new Listener(gen))
                    .whenComplete((ws, failure) -> {
                        // If the generation moved on during the handshake, the finished socket is
                        // aborted instead of kept.
                        if (failure != null) failed(gen, "Voice-Dienst nicht erreichbar", false);
                        else if (gen != generation) ws.abort();
                    });
        } catch (Social.ServiceException e) {
            // 404 means the service has no voice support; the retry then waits ten minutes instead
            // of using the backoff.
            boolean none = e.status() == 404;
            failed(gen, none ? "Der Heldix-Dienst bietet keinen Voice Chat an" : e.getMessage(), none);
        } catch (Exception e) {
            failed(gen, "Voice-Dienst nicht erreichbar", false);
        }
    }

    /**
     * Stale failures are ignored, and the disconnect inside raises the generation, so a later
     * onClose after onError for the same socket does nothing.
     */
    private static void failed(int gen, String text, boolean rarely) {
        synchronized (LOCK) {
            if (gen != generation) return;
            disconnect(Status.UNAVAILABLE, text);
            failures++;
            // The shift is capped at 4 before the 60 s limit applies; the third failure waits 5 s
            // << 2 = 20 s.
            retryAt = System.currentTimeMillis()
                    + (rarely ? NO_VOICE_RETRY_MS : Math.min(RETRY_MAX_MS, RETRY_MS << Math.min(failures - 1, 4)));
        }
        // Logged outside LOCK; each counted failure logs once.
        PrideRix.LOGGER.info("Voice Chat nicht verbunden ({})", text);
    }

    /** Verbindung beenden und {@code next} setzen; Frames, Gruppe und Ort gelten danach nicht mehr. */
    private static void disconnect(Status next, String text) {
        synchronized (LOCK) {
            // Raising the generation first makes the old Listener ignore its own closing
            // callbacks.
            generation++;
            WebSocket ws = socket;
            socket = null;
            if (ws != null) {
                try {
                    // A polite close is sent, and the socket is aborted once the close completes
                    // or fails; if sendClose throws, the socket is aborted at once.
                    ws.sendClose(WebSocket.NORMAL_CLOSURE, "").whenComplete((ignored, failure) -> ws.abort());
                } catch (RuntimeException e) {
                    ws.abort();
                }
            }
            status = next;
            problem = text;
            opening = false;
            welcomed = false;
            roster = Roster.EMPTY;
            // Clearing the sent* strings makes the next connection send every message again.
            sentState = sentGroup = sentWhere = sentFriends = null;
            // UNAVAILABLE keeps the failure count and retry time so the backoff grows; other
            // states reset them so the next connect starts at once.
            if (next != Status.UNAVAILABLE) {
                failures = 0;
                retryAt = 0;
            }
        }
    }

    /** Schickt, was sich seit dem letzten Mal geändert hat: eigener Zustand, Gruppe, Ort, nur Freunde. */
    private static void sync() {
        synchronized (LOCK) {
            WebSocket ws = socket;
            // Before welcome nothing is sent; the welcome handler clears the sent* strings and
            // calls sync, so every message then goes once.
            if (ws == null || !welcomed) return;
            JsonObject state = message("state");
            state.addProperty("muted", muted);
            state.addProperty("deafened", deafened);
            sentState = sendIfChanged(ws, state.toString(), sentState);
            JsonObject group = message("group");
            // A named group wins over the party group; with neither, the message has no name,
            // which tells the service to leave.
            if (groupName != null) {
                group.addProperty("name", groupName);
                if (groupPassword != null) group.addProperty("password", groupPassword);
            } else if (partyGroup != null) {
                group.addProperty("name", partyGroup);
                group.addProperty("party", true);
            }
            sentGroup = sendIfChanged(ws, group.toString(), sentGroup);
            // Skipped until tick has built a location.
            if (where != null) sentWhere = sendIfChanged(ws, where, sentWhere);
            JsonObject friends = message("friendsOnly");
            // On while any addon asks for it, off only when none does.
            friends.addProperty("on", !FRIENDS_ONLY.isEmpty());
            sentFriends = sendIfChanged(ws, friends.toString(), sentFriends);
        }
    }

    private static String sendIfChanged(WebSocket ws, String text, String sent) {
        // Compared as full JSON text; the text becomes the new sent value when it is queued, not
        // when the send succeeds.
        if (!text.equals(sent)) enqueue(ws, w -> w.sendText(text, true));
        return text;
    }

    /** Der WebSocket erlaubt nur ein offenes Senden zur Zeit, also wird verkettet. */
    private static void enqueue(WebSocket ws, Function<WebSocket, CompletableFuture<WebSocket>> send) {
        PENDING.incrementAndGet();
        synchronized (VoiceLink.class) {
            // handle turns a failed earlier send into success, so one failure does not block every
            // later send on the chain.
            sendChain = sendChain.handle((ignored, failure) -> null)
                    .thenCompose(ignored -> send.apply(ws))
                    .whenComplete((ignored, failure) -> PENDING.decrementAndGet());
        }
    }

    private static JsonObject message(String type) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        return json;
    }

    /** Wo man ist, auf den Block genau; ohne Welt oder ohne Adresse nur {@code {"type":"where"}}. */
    private static String whereJson(Minecraft mc, String server) {
        JsonObject json = message("where");
        // Server, player and level must all exist; otherwise only the type is sent, meaning no
        // world.
        if (server != null && mc.player != null && mc.level != null) {
            json.addProperty("server", server);
            json.addProperty("world", mc.level.dimension().identifier().toString());
            // floor rounds toward negative infinity, so x = −0.5 becomes block −1, not 0.
            json.addProperty("x", (int) Math.floor(mc.player.getX()));
            json.addProperty("y", (int) Math.floor(mc.player.getY()));
            json.addProperty("z", (int) Math.floor(mc.player.getZ()));
        }
        return json.toString();
    }

    /**
     * Die Adresse, unter der man gerade spielt, kleingeschrieben ohne Standard-Port: der Server,
     * sonst die geteilte eigene Welt; {@code null} ohne Welt oder in einer nicht geteilten Welt.
     */
    private static String currentServer(Minecraft mc) {
        if (mc.level == null) return null;
        // In an integrated world the address comes from WorldShare, which the class doc says is
        // null when the world is not shared.
        if (mc.isLocalServer()) return WorldShare.voiceServer();
        ServerData server = mc.getCurrentServer();
        if (server == null || server.ip == null || server.ip.isBlank()) return null;
        String clean = server.ip.strip().toLowerCase(Locale.ROOT);
        return clean.endsWith(":25565") ? clean.substring(0, clean.length() - 6) : clean;
    }

    /**
     * One Listener per attempt, tied to the generation that created it.
     */
    private static final class Listener extends Social.TextListener {
        private final int gen;
        /**
         * Collects the parts of one binary message until the part marked last arrives.
         */
        private final ByteArrayOutputStream binary = new ByteArrayOutputStream();

        Listener(int gen) {
            this.gen = gen;
        }

        @Override
        public void onOpen(WebSocket ws) {
            synchronized (LOCK) {
                // Opened too late for its generation: this socket is aborted and never stored.
                if (gen != generation) {
                    ws.abort();
                    return;
                }
                socket = ws;
                opening = false;
            }
            synchronized (VoiceLink.class) {
                // A new chain, so sends meant for a previous socket cannot hold up this one.
                sendChain = CompletableFuture.completedFuture(null);
            }
            // Asks for the first incoming message; onBinary asks for the next one after each part.
            ws.request(1);
        }

        @Override
        protected void text(String message) {
            // Messages from an older generation are dropped; the welcome handler checks again
            // under LOCK.
            if (gen == generation) receive(gen, message);
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            // The bytes are copied out at once because the buffer is not kept after this method
            // returns.
            byte[] part = new byte[data.remaining()];
            data.get(part);
            binary.writeBytes(part);
            if (last) {
                byte[] frame = binary.toByteArray();
                binary.reset();
                // A complete frame from an older generation is dropped; the buffer is cleared
                // either way.
                if (gen == generation) deliver(frame);
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            // The service's close reason is shown as one line of at most 120 characters when
            // present.
            String why = reason != null && !reason.isBlank() ? Social.oneLine(reason, 120) : "Verbindung zum Voice-Dienst verloren";
            failed(gen, why, false);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            failed(gen, "Verbindung zum Voice-Dienst verloren", false);
        }
    }

    private static void receive(int gen, String text) {
        JsonObject json = Social.object(text);
        // Text that is not a JSON object or has no type is ignored.
        if (json == null) return;
        String type = Social.string(json, "type");
        if (type == null) return;
        switch (type) {
            case "welcome" -> {
                synchronized (LOCK) {
                    if (gen != generation) return;
                    // Values below 1 from the service are raised to 1; missing or non-numeric
                    // values fall back to the defaults.
                    range = Math.max(1, intOr(json, "range", DEFAULT_RANGE));
                    maxFrame = Math.max(1, intOr(json, "maxFrame", DEFAULT_MAX_FRAME));
                    groups = bool(json, "groups");
                    welcomed = true;
                    status = Status.CONNECTED;
                    problem = null;
                    failures = 0;
                    // Clearing the sent* strings makes the following sync send the whole state to
                    // the new session.
                    sentState = sentGroup = sentWhere = sentFriends = null;
                }
                sync();
            }
            // Replaced as a whole so readers never see a mix of two rosters.
            case "roster" -> roster = roster(json);
            case "groupError" -> {
                String name = Social.string(json, "name");
                // Errors for any name other than the current own group, such as an earlier group,
                // are ignored.
                if (name != null && name.equals(groupName)) {
                    String error = Social.oneLine(Social.string(json, "error"), 200);
                    groupError = error == null ? "Beitreten nicht möglich" : error;
                }
            }
            default -> {
                // Unbekannte Meldungen neuerer Dienste werden übergangen.
            }
        }
    }

    private static Roster roster(JsonObject json) {
        Map<UUID, Peer> peers = new HashMap<>();
        // Entries that are not objects or lack a parseable uuid are skipped; for a repeated uuid
        // the later entry wins.
        for (JsonElement element : Social.array(json, "peers")) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            UUID uuid = Social.uuid(Social.string(object, "uuid"));
            if (uuid == null) continue;
            String name = Social.oneLine(Social.string(object, "name"), 32);
            peers.put(uuid, new Peer(uuid, name, bool(object, "muted"), bool(object, "deafened"),
                    bool(object, "guest"), bool(object, "browser")));
        }
        String group = Social.string(json, "group");
        // party and guests count only when a group is named; without a group both are false.
        return new Roster(Map.copyOf(peers), group, group != null && bool(json, "party"),
                group != null && bool(json, "guests"));
    }

    /** {@code [16 Byte Sender][flags][Nutzdaten]} an die Sinks der eingeschalteten Addons. */
    private static void deliver(byte[] data) {
        // 18 is 16 bytes of sender, 1 byte of flags and at least 1 byte of payload; a deafened
        // client drops everything.
        if (data.length < 18 || deafened) return;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // The sender UUID is read as two big-endian longs, most significant first.
        UUID sender = new UUID(buffer.getLong(), buffer.getLong());
        boolean reliable = (buffer.get() & 1) != 0;
        int length = buffer.remaining();
        for (Sink sink : SINKS) {
            // Sinks of switched-off addons stay registered but receive nothing.
            if (!ACTIVE.contains(sink.addonId())) continue;
            // Each sink gets its own copy of the payload, which starts at byte 17, so no sink sees
            // changes another one made.
            byte[] frame = new byte[length];
            System.arraycopy(data, 17, frame, 0, length);
            try {
                sink.listener().onFrame(sender, length, reliable, frame);
            } catch (RuntimeException e) {
                PrideRix.LOGGER.warn("Voice Chat: Empfänger von {} fehlgeschlagen", sink.addonId(), e);
            }
        }
    }

    private static boolean bool(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // Only a JSON boolean true counts; the string "true", numbers or a missing key give false.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
                && element.getAsBoolean();
    }

    private static int intOr(JsonObject json, String key, int fallback) {
        JsonElement element = json.get(key);
        // Numbers go through getAsInt; anything else, including a numeric string, yields the
        // fallback.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
                ? element.getAsInt() : fallback;
    }

    // ════════════════════════════════════════════════════════════════════════
    // Addons: ein, aus, vergessen
    // ════════════════════════════════════════════════════════════════════════

    /** Vergisst alles, was das Addon gesetzt hat: eingeschaltet, nur Freunde, Empfänger, Gruppe. */
    public static void forget(String addonId) {
        if (addonId == null) return;
        ACTIVE.remove(addonId);
        FRIENDS_ONLY.remove(addonId);
        SINKS.removeIf(sink -> sink.addonId().equals(addonId));
        synchronized (LOCK) {
            // The group is dropped only when this addon set it; groups set by other addons stay.
            if (addonId.equals(groupOwner)) leaveGroup();
        }
        sync();
    }

    public static boolean isActive(String addonId) {
        return addonId != null && ACTIVE.contains(addonId);
    }

    /** Schaltet den Sprachkanal für das Addon ein oder aus; an ist er, solange ein Addon ihn will. */
    public static void setActive(String addonId, boolean active) {
        if (addonId == null) return;
        if (!active) {
            // Switching off only removes the id; the next tick disconnects once no addon is left.
            ACTIVE.remove(addonId);
            return;
        }
        synchronized (LOCK) {
            // The first addon to switch voice on clears any backoff, so the next tick connects at
            // once.
            if (ACTIVE.isEmpty()) {
                failures = 0;
                retryAt = 0;
            }
            ACTIVE.add(addonId);
        }
    }

    /** Nähe-Sprache nur mit Freunden (der Dienst kennt sie), solange eines der Addons das will; Gruppen bleiben offen. */
    public static void setFriendsOnly(String addonId, boolean friendsOnly) {
        if (addonId == null) return;
        if (friendsOnly) FRIENDS_ONLY.add(addonId);
        else FRIENDS_ONLY.remove(addonId);
        sync();
    }

    public static Status status() {
        // Reports OFF as soon as no addon is active, even before tick has disconnected.
        return ACTIVE.isEmpty() ? Status.OFF : status;
    }

    public static String statusText() {
        return switch (status()) {
            case OFF -> "Aus";
            case UNAVAILABLE -> problem != null ? problem : "Nicht verfügbar";
            case CONNECTING -> problem != null ? problem : "Verbindet …";
            case CONNECTED -> {
                Roster now = roster;
                // A named group is shown by name, and a party group without its long hex name.
                if (now.group() != null && !now.party()) yield "Verbunden – Gruppe „" + now.group() + "“";
                if (now.group() != null) yield "Verbunden – Gruppe der Party";
                int near = now.peers().size();
                // Without a group the roster lists those in range, so the count is the number of
                // players nearby.
                yield near == 0 ? "Verbunden" : near == 1 ? "Verbunden – 1 in der Nähe" : "Verbunden – " + near + " in der Nähe";
            }
        };
    }

    /** Hörweite in Blöcken, wie der Dienst sie vorgibt. */
    public static int range() {
        return range;
    }

    /** Größte Länge der Nutzdaten eines Frames in Bytes. */
    public static int maxFrameSize() {
        return maxFrame;
    }

    // ════════════════════════════════════════════════════════════════════════
    // Frames
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Sendet die ersten {@code length} Bytes von {@code frame}; {@code reliable} geht mit zu den
     * Empfängern. {@code false}, wenn der Frame nicht angenommen wurde: nicht verbunden, stumm,
     * falsche Länge oder die Leitung hängt hinterher (unzuverlässige Frames werden zuerst verworfen).
     */
    public static boolean send(byte[] frame, int length, boolean reliable) {
        // Frames longer than the welcome's maxFrame are refused here, before queueing.
        if (frame == null || length <= 0 || length > frame.length || length > maxFrame) return false;
        WebSocket ws = socket;
        // isOutputClosed catches a socket that is closing but not yet cleared by a callback.
        if (ws == null || !welcomed || muted || ws.isOutputClosed()) return false;
        // Back-pressure: unreliable frames stop at 4 pending sends, reliable ones at 64.
        if (PENDING.get() >= (reliable ? PENDING_RELIABLE : PENDING_UNRELIABLE)) return false;
        ByteBuffer buffer = ByteBuffer.allocate(1 + length);
        // One flags byte (bit 0 = reliable) followed by the payload; flip readies the buffer for
        // sending.
        buffer.put((byte) (reliable ? 1 : 0)).put(frame, 0, length).flip();
        enqueue(ws, w -> w.sendBinary(buffer, true));
        return true;
    }

    public static void addSink(Sink sink) {
        if (sink != null) SINKS.add(sink);
    }

    public static void removeSink(Sink sink) {
        // Removal is by identity, so an equal record made elsewhere does not remove this sink.
        SINKS.removeIf(existing -> existing == sink);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Teilnehmer, eigener Zustand
    // ════════════════════════════════════════════════════════════════════════

    /** Mit wem man gerade spricht: die eigene Gruppe, sonst die Verbundenen in Reichweite. */
    public static Set<UUID> peers() {
        // Keys of the latest roster; empty unless connected.
        return status() == Status.CONNECTED ? roster.peers().keySet() : Set.of();
    }

    /** Eigener Zustand, wie das Voice-Addon ihn meldet; der Dienst zeigt ihn den anderen. */
    public static void setState(boolean muted, boolean deafened) {
        VoiceLink.muted = muted;
        VoiceLink.deafened = deafened;
        // sync sends the new state only when it differs from the last one sent.
        sync();
    }

    public static boolean selfMuted() {
        return muted;
    }

    public static boolean selfDeafened() {
        return deafened;
    }

    public static boolean peerMuted(UUID peer) {
        Peer known = peer(peer);
        return known != null && known.muted();
    }

    public static boolean peerDeafened(UUID peer) {
        Peer known = peer(peer);
        return known != null && known.deafened();
    }

    private static Peer peer(UUID uuid) {
        // null unless connected, so all per-peer queries answer false when offline.
        return uuid == null || status() != Status.CONNECTED ? null : roster.peers().get(uuid);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Gruppen
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Eigene Gruppe mit Passwort betreten ({@code name} leer oder {@code null}: verlassen). Sie geht
     * der Gruppe der Party vor. Namen haben höchstens 32, Passwörter höchstens 64 Zeichen.
     */
    public static void setGroup(String addonId, String name, String password) {
        // A name that Social.oneLine turns into null leaves the group; otherwise the name is kept
        // as one line of at most 32 characters.
        String clean = Social.oneLine(name, GROUP_MAX);
        synchronized (LOCK) {
            if (clean == null) {
                leaveGroup();
            } else {
                groupName = clean;
                // An empty password means none; a 70-character password keeps its first 64
                // characters.
                groupPassword = password == null || password.isEmpty() ? null
                        : password.length() > PASSWORD_MAX ? password.substring(0, PASSWORD_MAX) : password;
                groupOwner = addonId;
                // Any old join error is cleared; a new one arrives later as a groupError message.
                groupError = null;
            }
        }
        sync();
    }

    /**
     * Callers hold LOCK; the next sync then sends the party group or a group message without name.
     */
    private static void leaveGroup() {
        groupName = null;
        groupPassword = null;
        groupOwner = null;
        groupError = null;
    }

    /** Die eigene benannte Gruppe, {@code null} ohne (auch wenn man in der Gruppe der Party ist). */
    public static String groupName() {
        return groupName;
    }

    /** Die anderen in der Gruppe, in der man gerade ist (eigene oder die der Party); leer ohne Gruppe. */
    public static Set<UUID> groupMembers() {
        Roster now = roster;
        return status() == Status.CONNECTED && now.group() != null ? now.peers().keySet() : Set.of();
    }

    public static boolean groupsAvailable() {
        return status() == Status.CONNECTED && groups;
    }

    /** Warum die eigene Gruppe nicht geht; {@code null}, wenn alles in Ordnung ist. */
    public static String groupProblem() {
        if (status() != Status.CONNECTED) return "Voice Chat ist nicht verbunden";
        if (!groups) return "Der Voice-Dienst bietet keine Gruppen an";
        // A stored join error is reported only while an own named group is set.
        return groupName != null ? groupError : null;
    }

    /** In der Voice-Gruppe der Party: Voice an, keine eigene Gruppe und dort, wo die Party ist. */
    public static boolean inPartyGroup() {
        Roster now = roster;
        String party = partyGroup;
        // Both sides must agree: the party's group name must be well-formed, and the roster must
        // name the same group and mark it as a party group.
        return status() == Status.CONNECTED && groupName == null && party != null && PARTY_GROUP.matcher(party).matches()
                && now.party() && party.equals(now.group());
    }

    // ════════════════════════════════════════════════════════════════════════
    // Browser-Gäste
    // ════════════════════════════════════════════════════════════════════════

    public static boolean isGuest(UUID participant) {
        Peer known = peer(participant);
        return known != null && known.guest();
    }

    public static boolean inBrowser(UUID participant) {
        Peer known = peer(participant);
        return known != null && known.browser();
    }

    /** Anzeigename eines Gastes; {@code null}, wenn {@code participant} kein Gast ist. */
    public static String guestName(UUID participant) {
        Peer known = peer(participant);
        return known != null && known.guest() ? (known.name() != null ? known.name() : "Gast") : null;
    }

    /** Ob der Dienst für die aktuelle Gruppe Browser-Gäste annimmt. */
    public static boolean guestsAvailable() {
        Roster now = roster;
        return status() == Status.CONNECTED && now.group() != null && now.guests();
    }

    /** Wirft einen Gast aus der Gruppe. */
    public static void removeGuest(UUID guest) {
        // Only peers the roster marks as guests can be kicked.
        if (!isGuest(guest)) return;
        synchronized (LOCK) {
            WebSocket ws = socket;
            if (ws == null) return;
            JsonObject json = message("kick");
            // The guest UUID is sent in Social.compact form.
            json.addProperty("guest", Social.compact(guest));
            String text = json.toString();
            enqueue(ws, w -> w.sendText(text, true));
        }
    }

    /** Warum gerade kein Browser-Link geht; {@code null}, wenn er geht. */
    public static String browserLinkProblem() {
        return switch (status()) {
            case OFF -> "Voice Chat ist aus";
            case UNAVAILABLE -> problem != null ? problem : "Voice Chat ist nicht verfügbar";
            case CONNECTING -> "Voice Chat verbindet noch …";
            // A link needs a current group in which the service accepts guests.
            case CONNECTED -> roster.group() == null ? "Tritt zuerst einer Voice-Gruppe bei"
                    : !roster.guests() ? "In dieser Gruppe sind keine Gäste möglich" : null;
        };
    }

    /**
     * Browser-Link für die aktuelle Gruppe (24 Std. gültig, höchstens 4 Gäste). Scheitert mit einer
     * {@link Social.ServiceException}, auch wenn {@link #browserLinkProblem()} etwas meldet.
     */
    public static CompletableFuture<BrowserLink> createBrowserLink() {
        // Checked first so the caller gets the same reason browserLinkProblem gives, as a failed
        // future.
        String why = browserLinkProblem();
        if (why != null) return CompletableFuture.failedFuture(new Social.ServiceException(why));
        JsonObject body = new JsonObject();
        // The group is read from the roster at call time, so the link is for the group current at
        // that moment.
        body.addProperty("group", roster.group());
        return Social.request("POST", "/v1/voice/links", body, true).thenApply(reply -> {
            // A reply that is not a JSON object is treated as empty and so fails the URL check.
            JsonObject json = reply.isJsonObject() ? reply.getAsJsonObject() : new JsonObject();
            String url = Social.string(json, "url");
            // Only an http or https URL without whitespace is accepted; the ServiceException is
            // wrapped so it becomes the cause of the failed future.
            if (url == null || !url.matches("(?i)^https?://\\S+$"))
                throw new CompletionException(new Social.ServiceException("Ungültige Antwort vom Heldix-Dienst"));
            return new BrowserLink(url);
        });
    }
}
