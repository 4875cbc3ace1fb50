/*
 * Keeps a reconnecting WebSocket through which the service relays guest connections to the world's
 * loopback LAN port. start() calls connect(), which gets a ticket through Social and opens a Link.
 * Link.onOpen makes itself the current link and sends hello, text messages go to handle(), and
 * binary frames are routed by their stream id to Stream objects. Each Stream owns a loopback
 * socket served by a writer thread and a reader thread. Errors go through failed() or
 * Link.dropped() into retryLater() with backoff, or into finish()/reject(), which close for good.
 * The generation counter, kept under lock, makes callbacks from superseded attempts do nothing.
 */
package dev.priderix.share;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.priderix.PrideRix;
import dev.priderix.social.Social;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Kanal einer geteilten Welt zum Heldix-Dienst: eine dauerhafte WebSocket-Verbindung, über die
 * der Dienst die Verbindungen der Gäste zum internen LAN-Port der Welt ({@code 127.0.0.1})
 * durchreicht. Bricht sie ab, versucht der Kanal es von selbst neu ({@code lost(code, true)});
 * beendet der Dienst sie endgültig, meldet er {@code lost(code, false)} und bleibt zu.
 *
 * <p>Angemeldet wird über {@link Social}: eine kurzlebige Eintrittskarte für genau diese Welt,
 * mit der dann der Kanal geöffnet wird. Alle Meldungen gehen an {@link Events}, nie nach einem
 * {@link #close()}.
 *
 * <pre>
 *   POST /v1/worlds/{id}/tunnel   {}  → {ticket}   (über Social mit Anmeldung; 404 = Welt gelöscht, 403 = nicht erlaubt)
 *   GET  /v1/worlds/{id}/tunnel   WebSocket, Authorization: Ticket &lt;ticket&gt;
 * Gastgeber → Dienst, Text (je ein JSON-Objekt {"type":…}):
 *   hello {version, protocol, motd, client}   players {count}   allow {name}   deny {name}   close {stream}
 * Dienst → Gastgeber, Text:
 *   ready {address, code}   rejected {message}   knock {name}   members {members:[Member]}
 *   settings {world:World}   open {stream, kind:"login"|"status"|…, name?}   close {stream}
 * Binär, beide Richtungen: 4 Byte Strom-Nummer (big endian), danach die Bytes des Gasts.
 * Schließcodes des Dienstes: 4001 Konto gelöscht, 4003 Konto gesperrt, 4009 in einem anderen
 * Spiel geteilt, 4010 Welt gelöscht, 4011 Teilen vom Dienst beendet – 4000…4099 sind endgültig.
 * 4401 = Eintrittskarte ungültig (sofort neue holen), alles andere: neuer Versuch mit wachsender Pause.
 * </pre>
 */
public final class WorldTunnel {

    /** Was der Kanal meldet. Aufrufe kommen von Netz-Threads, nie vom Client-Thread. */
    public interface Events {
        /** Die Welt ist unter {@code address} erreichbar (auch nach jedem neuen Verbindungsaufbau). */
        void ready(String address, String code);

        /** Der Dienst lehnt das Teilen ab; der Kanal ist danach zu. */
        void rejected(String message);

        /** Verbindung weg: {@code retrying} = es folgt ein neuer Versuch, sonst endgültig. */
        void lost(int closeCode, boolean retrying);

        /** Jemand ohne Rolle möchte hinein. */
        void knock(String name);

        /** Die Mitgliederliste hat sich beim Dienst geändert. */
        void members(JsonElement list);

        /** Die Einstellungen der Welt haben sich beim Dienst geändert. */
        void settings(JsonElement world);

        /** Ein Gast verbindet sich ({@code "login"} mit Namen, {@code "status"} für die Serverliste). */
        void stream(String kind, @Nullable String name);
    }

    /** Ohne Schließrahmen abgebrochen (RFC 6455). */
    private static final int ABNORMAL = 1006;
    /**
     * Outside the final 4000–4099 range, so retryLater handles it and grants one immediate retry
     * with a fresh ticket.
     */
    private static final int TICKET_INVALID = 4401;
    /**
     * Also reported when the world id is invalid and when the ticket request or the handshake
     * answers 404 or 410.
     */
    private static final int WORLD_DELETED = 4010;

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Backoff doubles from this base: failures 1 to 6 wait 2, 4, 8, 16, 32 and 60 s. The last is
     * capped by RETRY_MAX_MS, and later failures stay at 60 s.
     */
    private static final long RETRY_MS = 2_000L;
    private static final long RETRY_MAX_MS = 60_000L;
    private static final long PING_MS = 20_000L;
    /** So lange ohne jedes Lebenszeichen des Dienstes gilt die Verbindung als tot. */
    private static final long DEAD_MS = 65_000L;
    /**
     * Bounds each queued send, including the time it waits for earlier sends, and bounds the
     * reader's wait on each chunk.
     */
    private static final long SEND_TIMEOUT_MS = 30_000L;
    private static final int LOCAL_CONNECT_MS = 5_000;
    /**
     * Read size per guest, so every outgoing binary frame is at most 16 KiB plus the 4-byte id.
     */
    private static final int CHUNK = 16 * 1024;
    /** Ab so vielen noch nicht an den Server geschriebenen Bytes wird nichts mehr angenommen. */
    private static final long BACKLOG_MAX = 1024L * 1024L;
    /**
     * An open beyond this count is refused at once with a close for that stream id.
     */
    private static final int MAX_STREAMS = 64;
    /**
     * Compared by reference in write(), so only this array ends a writer loop.
     */
    private static final byte[] EOF = new byte[0];

    /**
     * Player names for knock and open events; names that don't match are dropped or replaced by
     * null.
     */
    private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_]{1,16}$");
    private static final Pattern KIND = Pattern.compile("^[a-z]{1,16}$");

    /** Takt für neue Versuche und Lebenszeichen aller Kanäle; hält die JVM nicht am Leben. */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        // One thread for all tunnels, so retries and keep-alive checks run one after another.
        Thread thread = new Thread(runnable, "Heldix-Welt-Kanal");
        thread.setDaemon(true);
        return thread;
    });


    private final String worldId;
    private final int lanPort;
    private final String version;
    private final int protocol;
    private final String motd;
    private final Events events;

    /**
     * Guards started, generation, failures, renewed, retry, keepAlive and every change of link.
     */
    private final Object lock = new Object();
    /** Unter lock geschrieben. */
    private boolean started;
    /**
     * Volatile so that emit(), Link.current() and the listeners can read it without taking lock.
     */
    private volatile boolean closed;
    /**
     * Raised by every connect() and by shutDown(). Failures and openings that carry an older value
     * are ignored.
     */
    private int generation;
    /**
     * Counts failed attempts since the last ready message, which resets it to 0.
     */
    private int failures;
    /**
     * Set after the one immediate retry that a 4401 gets; cleared again by a ready message.
     */
    private boolean renewed;
    /**
     * Set only in Link.onOpen, cleared in dropped() and shutDown(); send() and keepAlive() do
     * nothing while it is null.
     */
    private volatile @Nullable Link link;
    private @Nullable ScheduledFuture<?> retry;
    private @Nullable ScheduledFuture<?> keepAlive;

    public WorldTunnel(String worldId, int lanPort, String version, int protocol, String motd, Events events) {
        this.worldId = worldId;
        this.lanPort = lanPort;
        // Nothing connects until start(); null version and motd become empty strings for the hello
        // message.
        this.version = version == null ? "" : version;
        this.protocol = protocol;
        this.motd = motd == null ? "" : motd;
        this.events = events;
    }

    /** Baut den Kanal auf; ein zweiter Aufruf tut nichts. */
    public void start() {
        synchronized (lock) {
            // start() after close() does nothing, so a closed tunnel cannot be reopened.
            if (started || closed) return;
            started = true;
            // Runs from here until cancelTimers(); while no link is installed each tick returns at
            // once.
            keepAlive = TIMER.scheduleWithFixedDelay(this::keepAlive, PING_MS, PING_MS, TimeUnit.MILLISECONDS);
        }
        // The id ends up in a URL path, so it must match WorldService.WORLD_ID first.
        if (worldId == null || !WorldService.WORLD_ID.matcher(worldId).matches()) {
            // Without a valid id there is nothing to connect to; the share ends like a deleted
            // world.
            finish(WORLD_DELETED);
            return;
        }
        connect();
    }

    /** Schließt den Kanal und alle Gastverbindungen; danach kommt keine Meldung mehr. */
    public void close() {
        shutDown("Teilen beendet");
    }

    /** Verbunden und vom Dienst bestätigt (Adresse steht). */
    public boolean ready() {
        // link is read once, so a concurrent drop cannot null it between the two checks.
        Link current = link;
        return current != null && current.ready;
    }

    /** Schickt eine Meldung an den Dienst; ohne Verbindung wird sie verworfen. */
    public void send(JsonObject message) {
        Link current = link;
        if (current == null || message == null) return;
        // The returned future is ignored; a send that fails or times out drops the link instead.
        current.sendText(message.toString());
    }

    // ════════════════════════════════════════════════════════════════════════
    // Aufbau und neue Versuche
    // ════════════════════════════════════════════════════════════════════════

    private void connect() {
        // Runs on the caller's thread the first time and later on the TIMER thread.
        int gen;
        synchronized (lock) {
            if (closed) return;
            // A new generation makes every older pending attempt's onOpen abort its socket.
            gen = ++generation;
            // This run is the scheduled retry itself, so its handle is no longer needed.
            retry = null;
        }
        // The ticket request goes through Social, which holds the sign-in and renews it after a
        // 401 by itself.
        Social.request("POST", "/v1/worlds/" + worldId + "/tunnel", new JsonObject(), true)
                .thenCompose(reply -> openSocket(gen, ticket(reply)))
                .whenComplete((ws, failure) -> {
                    // Success needs nothing here: the Link's onOpen takes over.
                    if (failure != null) failed(gen, failure);
                });
    }

    private static String ticket(JsonElement reply) {
        // Social.string may yield null, and then the check below rejects the reply.
        String ticket = reply != null && reply.isJsonObject() ? Social.string(reply.getAsJsonObject(), "ticket") : null;
        // The ticket goes into a header, so only printable ASCII without spaces is accepted.
        if (ticket == null || !ticket.matches("^[\\x21-\\x7e]{1,512}$"))
            throw new CompletionException(new Social.ServiceException("Ungültige Antwort vom Heldix-Dienst"));
        return ticket;
    }

    private CompletableFuture<WebSocket> openSocket(int gen, String ticket) {
        URI uri;
        try {
            uri = Social.socketUri("/v1/worlds/" + worldId + "/tunnel");
        } catch (IllegalArgumentException e) {
            // A malformed service address fails through failed() like any other setup error.
            return CompletableFuture.failedFuture(new Social.ServiceException("Die Adresse des Heldix-Dienstes ist ungültig"));
        }
        // The Link carries this attempt's generation, so a late onOpen can tell that it has been
        // superseded.
        Link next = new Link(gen);
        return Social.http().newWebSocketBuilder()
                .header("Authorization", "Ticket " + ticket)
                .connectTimeout(CONNECT_TIMEOUT)
                .buildAsync(uri, next);
    }

    /** Aufbau gescheitert: endgültig bei gelöschter Welt oder Ablehnung, sonst später neu. */
    private void failed(int gen, Throwable failure) {
        Throwable cause = failure;
        while (cause instanceof CompletionException && cause.getCause() != null) cause = cause.getCause();
        synchronized (lock) {
            // A failure from a superseded attempt or after close changes nothing.
            if (closed || gen != generation) return;
        }
        if (cause instanceof Social.ServiceException service) {
            int status = service.status();
            if (status == 404 || status == 410) {
                finish(WORLD_DELETED);
                return;
            }
            // These answers reject the share with the service's own message and close the tunnel
            // for good.
            if (status == 400 || status == 403 || status == 422) {
                reject(service.getMessage() != null ? service.getMessage() : "Der Heldix-Dienst lässt das Teilen nicht zu.");
                return;
            }
        }
        // A handshake answer of 404 or 410 also counts as a deleted world; other statuses are
        // retried.
        if (cause instanceof WebSocketHandshakeException handshake && handshake.getResponse() != null) {
            int status = handshake.getResponse().statusCode();
            if (status == 404 || status == 410) {
                finish(WORLD_DELETED);
                return;
            }
        }
        PrideRix.LOGGER.info("Welt teilen: Kanal nicht aufgebaut ({})", describe(cause));
        // Every other failure is retried and reported to listeners as an abnormal close.
        retryLater(gen, ABNORMAL);
    }

    /** Plant den nächsten Versuch und meldet die Unterbrechung. */
    private void retryLater(int gen, int code) {
        long delay;
        synchronized (lock) {
            if (closed || gen != generation) return;
            // The first 4401 after a ready message reconnects at once; a second one in a row falls
            // through to the normal backoff.
            if (code == TICKET_INVALID && !renewed) {
                // One immediate retry with a fresh ticket; a second 4401 in a row waits as usual.
                renewed = true;
                delay = 0;
            } else {
                failures++;
                // With failures = 3 the base is 2000 << 2 = 8000 ms and the delay lands between
                // 8000 and 10000 ms. With failures = 9 the shift stops at 5, and 64000 is capped
                // to 60000.
                long base = Math.min(RETRY_MAX_MS, RETRY_MS << Math.min(failures - 1, 5));
                // Up to a quarter more, so that many hosts do not all return at the same moment.
                delay = base + ThreadLocalRandom.current().nextLong(base / 4 + 1);
            }
            // A pending retry is cancelled, so at most one connect is ever scheduled.
            if (retry != null) retry.cancel(false);
            retry = TIMER.schedule(this::connect, delay, TimeUnit.MILLISECONDS);
        }
        // Reported outside the lock; emit() suppresses it if the tunnel closed meanwhile.
        emit(() -> events.lost(code, true));
    }

    /** Endgültig zu: Kanal schließen und den Grund als Schließcode melden. */
    private void finish(int code) {
        // Only the first caller that closes the tunnel reports. deliver() is used because closed
        // is already true and emit() would drop the event.
        if (!shutDown("Beendet")) return;
        PrideRix.LOGGER.info("Welt teilen: Kanal vom Dienst beendet ({})", code);
        deliver(() -> events.lost(code, false));
    }

    private void reject(String message) {
        if (!shutDown("Abgelehnt")) return;
        PrideRix.LOGGER.info("Welt teilen: vom Dienst abgelehnt ({})", message);
        deliver(() -> events.rejected(message));
    }

    /** Schließt endgültig: Zeitgeber aus, Kanal zu. False, wenn schon geschlossen war. */
    private boolean shutDown(String reason) {
        Link current;
        synchronized (lock) {
            if (closed) return false;
            closed = true;
            // Raising the generation makes any attempt still in flight abort on open and be
            // ignored on failure.
            generation++;
            cancelTimers();
            current = link;
            link = null;
        }
        // The old link is shut outside the lock, because that closes guest sockets and sends a
        // close frame.
        if (current != null) current.shutdown(WebSocket.NORMAL_CLOSURE, reason);
        return true;
    }

    /**
     * Callers hold lock.
     */
    private void cancelTimers() {
        if (retry != null) retry.cancel(false);
        if (keepAlive != null) keepAlive.cancel(false);
        retry = null;
        keepAlive = null;
    }

    /** Lebenszeichen senden; eine Verbindung ohne Antwort wird abgebrochen und neu aufgebaut. */
    private void keepAlive() {
        Link current = link;
        if (current == null) return;
        // heardAt is refreshed by every text, binary, ping and pong, so 65 s without any of them
        // counts as a dead link.
        if (System.currentTimeMillis() - current.heardAt > DEAD_MS) {
            PrideRix.LOGGER.info("Welt teilen: Heldix-Dienst antwortet nicht mehr – neuer Versuch");
            // ABNORMAL is not final, so dropped() schedules a reconnect.
            current.dropped(ABNORMAL);
            return;
        }
        // The ping goes on the send chain, so it never overlaps another send on the socket.
        current.enqueue(ws -> ws.sendPing(ByteBuffer.allocate(0)));
    }

    private static boolean isFinal(int code) {
        return code >= 4000 && code <= 4099;
    }

    /** Meldung nur, solange der Kanal offen ist; Fehler der Empfänger bleiben hier. */
    private void emit(Runnable event) {
        if (closed) return;
        deliver(event);
    }

    private static void deliver(Runnable event) {
        try {
            event.run();
        } catch (RuntimeException e) {
            // A throwing listener cannot break the network thread that called it.
            PrideRix.LOGGER.warn("Welt teilen: Meldung des Kanals nicht verarbeitet", e);
        }
    }

    private static String describe(Throwable error) {
        if (error instanceof Social.ServiceException && error.getMessage() != null) return error.getMessage();
        if (error instanceof WebSocketHandshakeException handshake && handshake.getResponse() != null)
            return "HTTP " + handshake.getResponse().statusCode();
        return error.toString();
    }

    // ════════════════════════════════════════════════════════════════════════
    // Eine Verbindung
    // ════════════════════════════════════════════════════════════════════════

    private interface Op {
        /**
         * A send deferred until the previous send on the same link has completed.
         */
        CompletableFuture<WebSocket> run(WebSocket ws);
    }

    /** Eine WebSocket-Verbindung mit ihren Gastströmen; nach einem Abbruch kommt eine neue. */
    private final class Link extends Social.TextListener {
        /**
         * Compared with generation in onOpen, and passed to retryLater so that stale drops are
         * ignored.
         */
        final int gen;
        /**
         * Concurrent because Stream threads remove themselves while listener callbacks look
         * streams up.
         */
        final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        /**
         * Collects fragments of one binary message; only onBinary touches it, and the WebSocket
         * calls its listener one call at a time.
         */
        final ByteArrayOutputStream binary = new ByteArrayOutputStream();
        /**
         * Set once by dropped() or shutdown(); whichever runs first does the cleanup.
         */
        final AtomicBoolean gone = new AtomicBoolean();
        volatile @Nullable WebSocket ws;
        volatile boolean ready;
        volatile long heardAt = System.currentTimeMillis();
        /** Unter sendLock: nur ein offenes Senden zur Zeit, also wird verkettet. */
        private final Object sendLock = new Object();
        /**
         * Tail of the send chain; every enqueue appends to it.
         */
        private CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);
        /** Unter flowLock: noch nicht an den Server geschriebene Bytes und ob der Empfang ruht. */
        private final Object flowLock = new Object();
        /**
         * Rises in onBinary and falls in drained(), so it counts bytes received but not yet
         * written to the world's server.
         */
        private long backlog;
        private boolean paused;

        Link(int gen) {
            this.gen = gen;
        }

        boolean current() {
            // True only while the tunnel is open, this is the installed link and it hasn't been
            // dropped.
            return !closed && link == this && !gone.get();
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            synchronized (lock) {
                // An attempt superseded while its handshake ran gets its socket aborted instead of
                // installed.
                if (closed || gen != generation) {
                    webSocket.abort();
                    return;
                }
                ws = webSocket;
                link = this;
            }
            // Reset here so the time spent connecting doesn't count toward DEAD_MS.
            heardAt = System.currentTimeMillis();
            JsonObject hello = new JsonObject();
            hello.addProperty("type", "hello");
            hello.addProperty("version", version);
            hello.addProperty("protocol", protocol);
            hello.addProperty("motd", motd);
            hello.addProperty("client", PrideRix.version);
            // hello is the first send on the fresh chain, so the service sees it before anything
            // else from this link.
            sendText(hello.toString());
            // Messages are requested one at a time; every callback must request the next one or
            // receiving stops.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            heardAt = System.currentTimeMillis();
            return super.onText(webSocket, data, last);
        }

        @Override
        protected void text(String message) {
            // Messages for a link that was dropped or replaced are discarded.
            if (current()) handle(message);
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            heardAt = System.currentTimeMillis();
            byte[] part = new byte[data.remaining()];
            data.get(part);
            binary.write(part, 0, part.length);
            // A fragment only asks for the next one; the frame is handled when the last fragment
            // arrives.
            if (!last) {
                webSocket.request(1);
                return null;
            }
            byte[] frame = binary.toByteArray();
            binary.reset();
            // The first 4 bytes are a big-endian stream id. A shorter frame, a non-current link or
            // an unknown id gives no stream.
            Stream stream = frame.length >= 4 && current() ? streams.get(ByteBuffer.wrap(frame, 0, 4).getInt()) : null;
            // A frame of exactly 4 bytes carries no payload and is dropped as well.
            if (stream == null || frame.length == 4) {
                // Data for a stream that is already gone is dropped.
                webSocket.request(1);
                return null;
            }
            byte[] payload = new byte[frame.length - 4];
            System.arraycopy(frame, 4, payload, 0, payload.length);
            boolean more;
            // With a backlog of 1,040,000 bytes, a 16,384-byte payload makes 1,056,384, which
            // exceeds 1,048,576, so receiving pauses until drained() brings it back under the
            // limit.
            synchronized (flowLock) {
                backlog += payload.length;
                more = backlog <= BACKLOG_MAX;
                paused = !more;
            }
            stream.deliver(payload);
            // While paused, the next request(1) comes from drained() instead.
            if (more) webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPing(WebSocket webSocket, ByteBuffer message) {
            // The pong is sent by the WebSocket itself.
            heardAt = System.currentTimeMillis();
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
            heardAt = System.currentTimeMillis();
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int code, String reason) {
            if (reason != null && !reason.isBlank())
                PrideRix.LOGGER.info("Welt teilen: Kanal geschlossen ({} {})", code, reason);
            // The service's close code decides whether the tunnel retries or ends for good.
            dropped(code);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            PrideRix.LOGGER.info("Welt teilen: Kanal unterbrochen ({})", error.toString());
            // Transport errors always count as abnormal and are retried.
            dropped(ABNORMAL);
        }

        /** Bytes aus dem Server sind geschrieben; ruht der Empfang, geht er weiter. */
        void drained(int bytes) {
            // Called after each write, and by deliver() and end() for bytes that will never be
            // written.
            WebSocket resume = null;
            synchronized (flowLock) {
                backlog -= bytes;
                // paused is cleared under flowLock, so only one caller issues the resuming
                // request.
                if (paused && backlog <= BACKLOG_MAX) {
                    paused = false;
                    resume = ws;
                }
            }
            if (resume != null && !gone.get()) resume.request(1);
        }

        // --- Meldungen ---

        void handle(String raw) {
            JsonObject message = Social.object(raw);
            // Text that doesn't parse, or has no type, is ignored.
            if (message == null) return;
            String type = Social.string(message, "type");
            if (type == null) return;
            switch (type) {
                case "ready" -> {
                    String address = Social.string(message, "address");
                    String code = Social.string(message, "code");
                    // An address that fails WorldShare.isWorldAddress rejects the share and closes
                    // the tunnel for good.
                    if (!WorldShare.isWorldAddress(address)) {
                        reject("Der Heldix-Dienst hat eine ungültige Adresse geliefert.");
                        return;
                    }
                    synchronized (lock) {
                        // A reset backoff means the next failure waits 2 s again and the next 4401
                        // again retries at once.
                        if (!current()) return;
                        failures = 0;
                        renewed = false;
                    }
                    // Set before the event, so ready() already returns true inside the ready
                    // callback.
                    ready = true;
                    emit(() -> events.ready(address.trim(), code == null ? "" : code));
                }
                case "rejected" -> {
                    String text = Social.oneLine(Social.string(message, "message"), 300);
                    // Without a usable text the default message is reported.
                    reject(text != null ? text : "Der Heldix-Dienst lässt das Teilen nicht zu.");
                }
                case "knock" -> {
                    String name = Social.string(message, "name");
                    if (name != null && NAME.matcher(name).matches()) emit(() -> events.knock(name));
                }
                case "members" -> {
                    // Without a members key the whole message is passed on.
                    JsonElement list = message.has("members") ? message.get("members") : message;
                    emit(() -> events.members(list));
                }
                case "settings" -> {
                    JsonElement world = message.get("world");
                    // Anything but an object under world is ignored.
                    if (world != null && world.isJsonObject()) emit(() -> events.settings(world));
                }
                case "open" -> accept(message);
                case "close" -> {
                    Integer id = streamId(message);
                    Stream stream = id == null ? null : streams.get(id);
                    // The writer flushes what is queued and then closes the socket; no close is
                    // sent back to the service.
                    if (stream != null) stream.finishWriting();
                }
                default -> {
                    // Unknown messages from newer services are skipped.
                }
            }
        }

        /** Ein Gast verbindet sich: eigene Verbindung zum LAN-Port der Welt. */
        void accept(JsonObject message) {
            Integer id = streamId(message);
            // Without a valid id nothing is opened and no close can be sent.
            if (id == null) return;
            String kind = Social.string(message, "kind");
            if (kind == null || !KIND.matcher(kind).matches()) kind = "other";
            String name = Social.string(message, "name");
            if (name != null && !NAME.matcher(name).matches()) name = null;
            // A duplicate id is refused, and the stream that already uses it stays untouched.
            if (streams.size() >= MAX_STREAMS || streams.containsKey(id)) {
                sendClose(id);
                return;
            }
            Stream stream = new Stream(this, id);
            // Registered before start(), so frames that arrive while the socket connects are
            // queued for the writer.
            streams.put(id, stream);
            stream.start();
            String shownKind = kind;
            String shownName = name;
            emit(() -> events.stream(shownKind, shownName));
        }

        @Nullable Integer streamId(JsonObject message) {
            JsonElement element = message.get("stream");
            if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) return null;
            long id = element.getAsLong();
            // Negative, fractional-free overflowing and non-numeric ids all give null, so only 0
            // to Integer.MAX_VALUE are used.
            return id >= 0 && id <= Integer.MAX_VALUE ? (int) id : null;
        }

        void sendClose(int id) {
            JsonObject close = new JsonObject();
            close.addProperty("type", "close");
            close.addProperty("stream", id);
            sendText(close.toString());
        }

        // --- Senden ---

        void sendText(String message) {
            enqueue(webSocket -> webSocket.sendText(message, true));
        }

        CompletableFuture<WebSocket> sendBinary(int id, byte[] data, int length) {
            ByteBuffer frame = ByteBuffer.allocate(4 + length);
            // ByteBuffer writes the id big-endian; the payload is copied, so the reader may reuse
            // its buffer once the send is queued.
            frame.putInt(id).put(data, 0, length).flip();
            return enqueue(webSocket -> webSocket.sendBinary(frame, true));
        }

        CompletableFuture<WebSocket> enqueue(Op op) {
            WebSocket webSocket = ws;
            // Fails at once with an IOException when the link has no socket, was dropped or can no
            // longer send.
            if (webSocket == null || gone.get() || webSocket.isOutputClosed())
                return CompletableFuture.failedFuture(new IOException("Kanal geschlossen"));
            synchronized (sendLock) {
                // A failed predecessor is mapped to null so it doesn't stop later sends. The
                // timeout is set on the whole chained future, so waiting for earlier sends counts
                // toward it.
                CompletableFuture<WebSocket> next = sendChain.handle((ignored, failure) -> null)
                        .thenCompose(ignored -> op.run(webSocket))
                        .orTimeout(SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                next.whenComplete((ignored, failure) -> {
                    // A send that hangs or fails means the link is broken.
                    if (failure != null && !gone.get()) dropped(ABNORMAL);
                });
                sendChain = next;
                return next;
            }
        }

        // --- Ende ---

        /** Die Verbindung ist weg: Gäste trennen, dann endgültig schließen oder neu versuchen. */
        void dropped(int code) {
            if (!gone.compareAndSet(false, true)) return;
            boolean mine;
            synchronized (lock) {
                // Only the installed link of an open tunnel goes on to retry or finish; others
                // just clean up.
                mine = link == this && !closed;
                // Clearing link makes send() and keepAlive() do nothing until the next onOpen.
                if (link == this) link = null;
            }
            ready = false;
            closeStreams();
            WebSocket webSocket = ws;
            if (webSocket != null) webSocket.abort();
            if (!mine) return;
            // Codes 4000–4099 end the tunnel; anything else retries, unless this link's generation
            // is already stale.
            if (isFinal(code)) finish(code);
            else retryLater(gen, code);
        }

        /** Von uns geschlossen (Teilen beendet oder Ablehnung). */
        void shutdown(int code, String reason) {
            // Called by shutDown() after link was cleared, so this cannot start a retry.
            if (!gone.compareAndSet(false, true)) return;
            ready = false;
            closeStreams();
            WebSocket webSocket = ws;
            if (webSocket == null) return;
            try {
                // A close frame is sent, then the socket is aborted once that completes or after 5
                // s.
                webSocket.sendClose(code, reason)
                        .orTimeout(5, TimeUnit.SECONDS)
                        .whenComplete((ignored, failure) -> webSocket.abort());
            } catch (RuntimeException e) {
                // sendClose may throw at once, and the socket is still released.
                webSocket.abort();
            }
        }

        void closeStreams() {
            // A copy, because end() removes entries; false skips the close message, since the link
            // itself is going away.
            for (Stream stream : List.copyOf(streams.values())) stream.end(false);
            streams.clear();
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Ein Gast
    // ════════════════════════════════════════════════════════════════════════

    /** Eine Gastverbindung: Dienst ↔ {@code 127.0.0.1:lanPort}. */
    private final class Stream {
        final Link owner;
        final int id;
        /**
         * Unconnected until write() runs on its own thread, so connecting never blocks a listener
         * callback.
         */
        final Socket local = new Socket();
        /**
         * Unbounded; the Link's backlog limit is what keeps it from growing without end.
         */
        final LinkedBlockingQueue<byte[]> toServer = new LinkedBlockingQueue<>();
        final AtomicBoolean ended = new AtomicBoolean();
        /** Der Dienst hat den Strom beendet; er bekommt kein close mehr zurück. */
        final AtomicBoolean serviceDone = new AtomicBoolean();

        Stream(Link owner, int id) {
            this.owner = owner;
            this.id = id;
        }

        void start() {
            // Each guest uses two threads, this writer and the reader it starts, so MAX_STREAMS
            // also bounds the thread count.
            Thread thread = new Thread(this::write, "Heldix-Welt-Gast-" + id);
            thread.setDaemon(true);
            thread.start();
        }

        void deliver(byte[] data) {
            if (ended.get()) {
                // Data for an ended stream is not queued but still released from the backlog, so
                // receiving can resume.
                owner.drained(data.length);
                return;
            }
            toServer.add(data);
        }

        /** Der Gast ist beim Dienst weg: erst das Ausstehende schreiben, dann schließen. */
        void finishWriting() {
            serviceDone.set(true);
            // EOF goes behind the queued data, so everything received before the close is still
            // written.
            toServer.add(EOF);
        }

        /** Verbinden, dann alles vom Dienst an den Server schreiben. */
        private void write() {
            try {
                // Connects to the loopback address with a 5 s timeout; a refusal ends the stream
                // and tells the service.
                local.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), lanPort), LOCAL_CONNECT_MS);
                local.setTcpNoDelay(true);
                // The reader starts only after the connection exists.
                Thread reader = new Thread(this::read, "Heldix-Welt-Gast-" + id + "-Lesen");
                reader.setDaemon(true);
                reader.start();
                OutputStream out = local.getOutputStream();
                while (true) {
                    byte[] data = toServer.take();
                    if (data == EOF) break;
                    try {
                        out.write(data);
                        out.flush();
                    } finally {
                        // Released even when the write fails, so a broken guest never holds back
                        // the whole link.
                        owner.drained(data.length);
                    }
                }
            } catch (IOException e) {
                // The world's server is gone or refused the connection.
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Ending after a service close sends nothing back, because serviceDone is set.
            end(true);
        }

        /** Alles vom Server an den Dienst; wartet auf jedes Senden, damit nichts anwächst. */
        private void read() {
            byte[] buffer = new byte[CHUNK];
            try {
                InputStream in = local.getInputStream();
                int n;
                // The loop stops at end of stream, when read returns −1.
                while ((n = in.read(buffer)) > 0) {
                    // One chunk at a time is in flight per guest. A timeout or a failed send
                    // throws, and that ends the stream.
                    owner.sendBinary(id, buffer, n).get(SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Socket closed, or the link broke while sending.
            }
            end(true);
        }

        /** Beendet den Strom einmal; {@code tell} = dem Dienst Bescheid geben. */
        void end(boolean tell) {
            if (!ended.compareAndSet(false, true)) return;
            // Removes only this object, so a newer stream that reused the id stays in the map.
            owner.streams.remove(id, this);
            // Bytes that will never be written no longer count against the backlog.
            int pending = 0;
            for (byte[] data; (data = toServer.poll()) != null; ) pending += data.length;
            if (pending > 0) owner.drained(pending);
            // Added after the queue is emptied, so a writer blocked in take() wakes and exits.
            toServer.add(EOF);
            try {
                // Closing the socket also makes the reader's blocked read throw, which ends that
                // thread.
                local.close();
            } catch (IOException ignored) {
                // closed anyway
            }
            // A close is sent only if the service didn't end the stream itself and the link is
            // still the current one.
            if (tell && !serviceDone.get() && owner.current()) owner.sendClose(id);
        }
    }
}
