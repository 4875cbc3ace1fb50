// Stand-in for the Heldix service: world-share relay (host tunnels, one guest port per world on 127.0.0.1, knocks).
package dev.priderix.stub.service;

import static dev.priderix.stub.service.HeldixService.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.javalin.websocket.WsContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The relay behind "Welt teilen". A host's game keeps one WebSocket (the tunnel, see the mod's
 * {@code share.WorldTunnel}) open per shared world; guests connect with a plain Minecraft client
 * to the world's address and the relay carries each guest's TCP connection through the tunnel to
 * the host's integrated server.
 *
 * <p><b>Address.</b> Every world gets its own TCP port on 127.0.0.1, bound when the world is
 * created ({@link #open}) and kept while the world exists. The address is
 * {@code <code>.welt.localhost:<port>}, e.g. {@code abc234.welt.localhost:40117}: WorldShare
 * accepts it, and {@code *.localhost} names are loopback (RFC 6761), so a guest on this machine
 * connects to {@code 127.0.0.1:<port>}. The port has to be in the address because the stand-in's
 * line protocol has no handshake that names the server (the real relay would route by the
 * handshake's host name on one port).
 *
 * <p><b>Tunnel</b> ({@code Authorization: Ticket <t>}; closes with 4401 for a bad ticket):
 * <pre>
 *   POST /v1/worlds/{id}/tunnel  {}  → {ticket}   (owner only, else 404; the ticket is good once, for 60 s)
 *   WS   /v1/worlds/{id}/tunnel
 * host → relay (text): hello {version, protocol, motd, client}  players {count}  allow {name}  deny {name}  close {stream}
 * relay → host (text): ready {address, code}  knock {name}  members {members}  settings {world}
 *                      open {stream, kind:"login"|"status"|"other", name?}  close {stream}
 * binary, both ways:   4-byte stream number (big endian), then the guest's bytes
 * close codes:         4001 account deleted, 4009 shared from another game (a newer tunnel for the same
 *                      world), 4010 world deleted, 4401 bad ticket, 1001 service stopping
 * </pre>
 *
 * <p><b>Guests.</b> The relay reads the guest's first line ({@code status} or {@code login <name>
 * [<uuid>]}). A login whom {@link WorldsApi#roleFor} gives no role knocks: the host gets
 * {@code knock {name}} and the guest {@code disconnect …, try again}. {@code allow} adds the name as
 * a member with the world's default role; {@code deny} turns that name away for ten minutes. All
 * other connections are passed through as they are; the host's server has the last word.
 */
public final class WorldRelay {
    /** What follows "code." in a world's address, before the port. */
    public static final String HOST = "welt.localhost";
    private static final long TICKET_MS = 60_000L;
    private static final long DENY_MS = 10 * 60_000L;
    private static final int FIRST_LINE_MAX = 512;
    private static final int FIRST_LINE_MS = 10_000;
    private static final int CHUNK = 16 * 1024;
    private static final long SEND_TIMEOUT_MS = 30_000L;
    private static final byte[] EOF = new byte[0];

    record Ticket(String world, UUID owner, long expires) {}

    /** A world's guest port. */
    final class Port {
        final ServerSocket socket;
        final int number;
        final String world;

        Port(ServerSocket socket, String world) {
            this.socket = socket;
            this.number = socket.getLocalPort();
            this.world = world;
        }

        void start() {
            Thread thread = new Thread(this::acceptLoop, "Heldix-Relay-" + number);
            thread.setDaemon(true);
            thread.start();
        }

        private void acceptLoop() {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread thread = new Thread(() -> guest(this, client), "Heldix-Relay-Gast-" + number);
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException e) {
                    return;
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed anyway
            }
        }
    }

    /** The tunnel of one host for one world. */
    final class Host {
        final String world;
        final UUID owner;
        final WsContext ws;
        final ExecutorService out;
        final Map<Integer, Guest> guests = new ConcurrentHashMap<>();
        final AtomicBoolean closed = new AtomicBoolean();
        /** Close code and reason; 4001 (account deleted) replaces another until the close is sent. */
        private int code;
        private String reason;
        volatile boolean hello;

        Host(String world, UUID owner, WsContext ws) {
            this.world = world;
            this.owner = owner;
            this.ws = ws;
            this.out = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Heldix-Relay-Kanal");
                thread.setDaemon(true);
                return thread;
            });
        }

        Future<?> send(JsonObject message) {
            String text = message.toString();
            return submit(() -> ws.send(text));
        }

        Future<?> send(String type, String key, JsonElement value) {
            JsonObject message = new JsonObject();
            message.addProperty("type", type);
            if (key != null) message.add(key, value);
            return send(message);
        }

        Future<?> sendBinary(int stream, byte[] data, int length) {
            ByteBuffer frame = ByteBuffer.allocate(4 + length);
            frame.putInt(stream).put(data, 0, length).flip();
            return submit(() -> ws.send(frame));
        }

        private Future<?> submit(Runnable send) {
            try {
                // What was queued before a close still goes out; nothing is taken after it.
                return out.submit(() -> {
                    if (ws.session.isOpen()) send.run();
                    else throw new IOException("Kanal geschlossen");
                    return null;
                });
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }

        void sendClose(int stream) {
            JsonObject message = new JsonObject();
            message.addProperty("type", "close");
            message.addProperty("stream", stream);
            send(message);
        }

        /** Closes the tunnel with this code (after what is queued), once. */
        void close(int closeCode, String closeReason) {
            synchronized (this) {
                if (closed.get()) {
                    if (closeCode == 4001) {
                        code = closeCode;
                        reason = closeReason;
                    }
                    return;
                }
                closed.set(true);
                code = closeCode;
                reason = closeReason;
            }
            try {
                out.execute(() -> {
                    // Waits for whoever holds the lock (e.g. an account deletion that removes the
                    // world first and names the reason afterwards), then closes with the last word.
                    synchronized (svc.lock) {
                        // only waits
                    }
                    int sendCode;
                    String sendReason;
                    synchronized (this) {
                        sendCode = code;
                        sendReason = reason;
                    }
                    try {
                        ws.closeSession(sendCode, sendReason);
                    } catch (RuntimeException ignored) {
                        // already closed
                    }
                });
            } catch (RuntimeException ignored) {
                // the socket closed by itself meanwhile
            }
            out.shutdown();
            gone(this);
        }
    }

    /** One guest's connection, as stream {@link #id} of a tunnel. */
    final class Guest {
        final Host host;
        final int id;
        final Socket socket;
        final LinkedBlockingQueue<byte[]> toGuest = new LinkedBlockingQueue<>();
        final AtomicBoolean ended = new AtomicBoolean();
        /** The host closed this stream; it gets no close back. */
        final AtomicBoolean hostDone = new AtomicBoolean();

        Guest(Host host, int id, Socket socket) {
            this.host = host;
            this.id = id;
            this.socket = socket;
        }

        void deliver(byte[] data) {
            if (!ended.get()) toGuest.add(data);
        }

        /** The host closed the stream: write what is queued, then close. */
        void finish() {
            hostDone.set(true);
            toGuest.add(EOF);
        }

        void write() {
            try {
                OutputStream out = socket.getOutputStream();
                while (true) {
                    byte[] data = toGuest.take();
                    if (data == EOF) break;
                    out.write(data);
                    out.flush();
                }
            } catch (IOException e) {
                // the guest went away
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            end(true);
        }

        void read(InputStream in) {
            byte[] buffer = new byte[CHUNK];
            try {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    host.sendBinary(id, buffer, n).get(SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // socket closed, or the tunnel broke while sending
            }
            end(true);
        }

        void end(boolean tell) {
            if (!ended.compareAndSet(false, true)) return;
            host.guests.remove(id, this);
            toGuest.clear();
            toGuest.add(EOF);
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed anyway
            }
            if (tell && !hostDone.get() && !host.closed.get()) host.sendClose(id);
        }
    }

    private final HeldixService svc;
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    /** By world id. */
    private final Map<String, Port> portOf = new ConcurrentHashMap<>();
    /** The current tunnel by world id. */
    private final Map<String, Host> hosts = new ConcurrentHashMap<>();
    /** Every tunnel whose socket is still open (also while it closes), by session. */
    private final Map<String, Host> bySession = new ConcurrentHashMap<>();
    /** "world/lower-case name" → when the host said no. */
    private final Map<String, Long> denied = new ConcurrentHashMap<>();
    private final AtomicInteger streams = new AtomicInteger();

    WorldRelay(HeldixService svc) {
        this.svc = svc;
        var app = svc.app();
        app.post("/v1/worlds/{id}/tunnel", svc.authed((ctx, me) -> {
            WorldsApi.World world = svc.worlds.world(ctx.pathParam("id"));
            if (world == null || !world.owner.equals(me)) throw HeldixService.fail(404, "Diese Welt gibt es nicht.");
            long now = System.currentTimeMillis();
            tickets.values().removeIf(ticket -> ticket.expires() < now);
            String ticket = HeldixService.token(24);
            tickets.put(ticket, new Ticket(world.id, me, now + TICKET_MS));
            JsonObject reply = new JsonObject();
            reply.addProperty("ticket", ticket);
            return reply;
        }));
        app.ws("/v1/worlds/{id}/tunnel", ws -> {
            ws.onConnect(this::opened);
            ws.onMessage(ctx -> message(ctx, ctx.message()));
            ws.onBinaryMessage(ctx -> binary(ctx, ctx.data(), ctx.offset(), ctx.length()));
            ws.onClose(this::closed);
            ws.onError(this::closed);
        });
        svc.worlds.listen(this::worldChanged);
        svc.onDelete(this::accountDeleted);
        app.events(events -> events.serverStopping(this::shutdown));
    }

    // ════════════════════════════════════════════════════════════════════════
    // Test hook
    // ════════════════════════════════════════════════════════════════════════

    /** Drops a world's tunnel without a close code, as a broken connection would. */
    public void dropTunnel(String worldId) {
        Host host = worldId == null ? null : hosts.get(worldId);
        if (host != null) {
            try {
                host.ws.session.disconnect();
            } catch (RuntimeException ignored) {
                // gone anyway
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Ports and addresses
    // ════════════════════════════════════════════════════════════════════════

    /** Binds the guest port of a new world (WorldsApi, under the lock); -1 if none is free. */
    int open(String worldId) {
        try {
            ServerSocket socket = new ServerSocket();
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            Port port = new Port(socket, worldId);
            portOf.put(worldId, port);
            port.start();
            return port.number;
        } catch (IOException e) {
            return -1;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Tunnel
    // ════════════════════════════════════════════════════════════════════════

    private void opened(WsContext ctx) {
        String header = ctx.header("Authorization");
        String value = header != null && header.regionMatches(true, 0, "Ticket ", 0, 7) ? header.substring(7).strip() : null;
        Ticket ticket = value == null ? null : tickets.remove(value);
        String id = ctx.pathParam("id");
        if (ticket == null || ticket.expires() < System.currentTimeMillis() || !ticket.world().equals(id)) {
            closeNow(ctx, 4401, "Eintrittskarte ungültig");
            return;
        }
        Host host;
        Host previous;
        synchronized (svc.lock) {
            WorldsApi.World world = svc.worlds.world(id);
            if (world == null || !world.owner.equals(ticket.owner()) || svc.user(ticket.owner()) == null) {
                closeNow(ctx, world == null ? 4010 : 4001, "Welt gelöscht");
                return;
            }
            host = new Host(id, ticket.owner(), ctx);
            previous = hosts.put(id, host);
            bySession.put(ctx.sessionId(), host);
        }
        // The newest tunnel wins. An older one from the same game is already abandoned there; one
        // from another game learns that the world is shared elsewhere now.
        if (previous != null) previous.close(4009, "In einem anderen Spiel geteilt");
    }

    private void message(WsContext ctx, String text) {
        Host host = bySession.get(ctx.sessionId());
        if (host == null || host.closed.get()) return;
        JsonObject message = HeldixService.object(text);
        if (message == null) return;
        String type = str(message, "type");
        if (type == null) return;
        switch (type) {
            case "hello" -> hello(host, message);
            case "players" -> {
                JsonElement count = message.get("count");
                if (host.hello && count != null && count.isJsonPrimitive() && count.getAsJsonPrimitive().isNumber())
                    svc.worlds.setPlayers(host.world, Math.clamp(count.getAsLong(), 0, 1000));
            }
            case "allow" -> {
                String name = str(message, "name");
                if (name == null || !HeldixService.NAME.matcher(name).matches()) return;
                String key = host.world + "/" + name.toLowerCase(Locale.ROOT);
                denied.remove(key);
                WorldsApi.World world = svc.worlds.world(host.world);
                if (world != null) svc.worlds.addMember(host.world, name, world.defaultRole());
            }
            case "deny" -> {
                String name = str(message, "name");
                if (name == null || !HeldixService.NAME.matcher(name).matches()) return;
                denied.put(host.world + "/" + name.toLowerCase(Locale.ROOT), System.currentTimeMillis());
            }
            case "close" -> {
                JsonElement stream = message.get("stream");
                if (stream == null || !stream.isJsonPrimitive() || !stream.getAsJsonPrimitive().isNumber()) return;
                Guest guest = host.guests.get(stream.getAsInt());
                if (guest != null) guest.finish();
            }
            default -> {
                // unknown messages are ignored
            }
        }
    }

    private void hello(Host host, JsonObject message) {
        if (host.hello) return;
        String version = HeldixService.line(str(message, "version"), 64);
        JsonObject ready = new JsonObject();
        JsonObject members = new JsonObject();
        JsonObject settings = new JsonObject();
        synchronized (svc.lock) {
            WorldsApi.World world = svc.worlds.world(host.world);
            if (world == null || hosts.get(host.world) != host) {
                host.close(4010, "Welt gelöscht");
                return;
            }
            host.hello = true;
            ready.addProperty("type", "ready");
            ready.addProperty("address", world.address());
            ready.addProperty("code", world.code);
            members.addProperty("type", "members");
            members.add("members", svc.worlds.membersJson(world));
            settings.addProperty("type", "settings");
            settings.add("world", svc.worlds.worldJson(world));
        }
        host.send(ready);
        host.send(members);
        host.send(settings);
        svc.worlds.setOnline(host.world, true, 1, version);
    }

    private void binary(WsContext ctx, byte[] data, int offset, int length) {
        Host host = bySession.get(ctx.sessionId());
        if (host == null || host.closed.get() || length <= 4) return;
        int stream = ByteBuffer.wrap(data, offset, 4).getInt();
        Guest guest = host.guests.get(stream);
        if (guest == null) return;
        byte[] payload = new byte[length - 4];
        System.arraycopy(data, offset + 4, payload, 0, payload.length);
        guest.deliver(payload);
    }

    private void closed(WsContext ctx) {
        Host host = bySession.remove(ctx.sessionId());
        if (host == null) return;
        host.closed.set(true);
        host.out.shutdown();
        gone(host);
    }

    /** A tunnel has ended: its guests go, and the world is offline unless a newer tunnel took over. */
    private void gone(Host host) {
        boolean current = hosts.remove(host.world, host);
        for (Guest guest : List.copyOf(host.guests.values())) guest.end(false);
        if (current && host.hello) svc.worlds.setOnline(host.world, false, 0, null);
    }

    private void closeNow(WsContext ctx, int code, String reason) {
        try {
            ctx.closeSession(code, reason);
        } catch (RuntimeException ignored) {
            // already closed
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Changes from the worlds and accounts
    // ════════════════════════════════════════════════════════════════════════

    /** Under the lock: settings or members changed, or the world was deleted. */
    private void worldChanged(WorldsApi.World world) {
        Host host = hosts.get(world.id);
        if (svc.worlds.world(world.id) == null) {
            Port port = portOf.remove(world.id);
            if (port != null) port.close();
            if (host != null) host.close(4010, "Welt gelöscht");
            denied.keySet().removeIf(key -> key.startsWith(world.id + "/"));
            return;
        }
        if (host == null || !host.hello) return;
        JsonObject members = new JsonObject();
        members.addProperty("type", "members");
        members.add("members", svc.worlds.membersJson(world));
        JsonObject settings = new JsonObject();
        settings.addProperty("type", "settings");
        settings.add("world", svc.worlds.worldJson(world));
        host.send(members);
        host.send(settings);
    }

    /** Under the lock, after the worlds area removed the owner's worlds: their tunnels end with 4001. */
    private void accountDeleted(UUID uuid) {
        // Also the tunnels that are closing already because the worlds area removed their world.
        for (Host host : List.copyOf(bySession.values())) {
            if (host.owner.equals(uuid)) host.close(4001, "Konto gelöscht");
        }
    }

    private void shutdown() {
        synchronized (svc.lock) {
            for (Host host : List.copyOf(hosts.values())) host.close(1001, "Dienst beendet");
            for (Port port : List.copyOf(portOf.values())) port.close();
            portOf.clear();
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Guests
    // ════════════════════════════════════════════════════════════════════════

    /** A guest connected to a world's port: read what they want, then knock, refuse or relay. */
    private void guest(Port port, Socket socket) {
        String line;
        InputStream in;
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(FIRST_LINE_MS);
            in = socket.getInputStream();
            line = firstLine(in);
            socket.setSoTimeout(0);
        } catch (IOException e) {
            closeQuietly(socket);
            return;
        }
        if (line == null) {
            closeQuietly(socket);
            return;
        }
        String worldId = port.world;
        Host host = worldId == null ? null : hosts.get(worldId);
        WorldsApi.World world = worldId == null ? null : svc.worlds.world(worldId);
        String kind;
        String name = null;
        if (line.equals("status")) {
            kind = "status";
        } else if (line.startsWith("login ")) {
            kind = "login";
            String[] parts = line.substring(6).strip().split("\\s+");
            name = parts[0];
            if (!HeldixService.NAME.matcher(name).matches()) {
                refuse(socket, "Ungültiger Name");
                return;
            }
        } else {
            kind = "other";
        }
        if (world == null || host == null || !host.hello || host.closed.get()) {
            if (kind.equals("status")) {
                JsonObject status = new JsonObject();
                status.addProperty("description", world == null ? "Diese Welt gibt es nicht (mehr)." : "„" + world.name() + "“ ist gerade nicht geöffnet.");
                JsonObject players = new JsonObject();
                players.addProperty("max", world == null ? 0 : world.maxPlayers());
                players.addProperty("online", 0);
                status.add("players", players);
                answer(socket, "status " + status);
            } else {
                refuse(socket, world == null ? "Diese Welt gibt es nicht (mehr)." : "Diese Welt ist gerade nicht geöffnet.");
            }
            return;
        }
        if (kind.equals("login")) {
            String[] parts = line.substring(6).strip().split("\\s+");
            UUID uuid = parts.length > 1 ? HeldixService.uuid(parts[1]) : null;
            if (svc.worlds.roleFor(worldId, name, uuid) == null) {
                knock(host, world, name, socket);
                return;
            }
        }
        int id = streams.incrementAndGet();
        Guest guest = new Guest(host, id, socket);
        host.guests.put(id, guest);
        JsonObject open = new JsonObject();
        open.addProperty("type", "open");
        open.addProperty("stream", id);
        open.addProperty("kind", kind);
        if (name != null) open.addProperty("name", name);
        host.send(open);
        byte[] first = (line + "\n").getBytes(StandardCharsets.UTF_8);
        host.sendBinary(id, first, first.length);
        if (host.closed.get()) {
            guest.end(false);
            return;
        }
        Thread writer = new Thread(guest::write, "Heldix-Relay-Gast-" + id + "-Schreiben");
        writer.setDaemon(true);
        writer.start();
        guest.read(in);
    }

    /** No role in this world: the host is asked, the guest is told to try again. */
    private void knock(Host host, WorldsApi.World world, String name, Socket socket) {
        String key = world.id + "/" + name.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        denied.values().removeIf(at -> now - at > DENY_MS);
        String hostName = svc.name(world.owner);
        if (denied.containsKey(key)) {
            refuse(socket, hostName + " lässt dich gerade nicht in die Welt.");
            return;
        }
        host.send("knock", "name", new JsonPrimitive(name));
        refuse(socket, "Du bist noch nicht eingeladen – " + hostName + " wurde gefragt. Versuch es gleich noch einmal.");
    }

    /** The first line, without line end; null if the guest closed before one came. */
    private static String firstLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (line.size() <= FIRST_LINE_MAX) {
            int b;
            try {
                b = in.read();
            } catch (SocketTimeoutException e) {
                return null;
            }
            if (b < 0) return null;
            if (b == '\n') {
                String text = line.toString(StandardCharsets.UTF_8);
                return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
            }
            line.write(b);
        }
        return null;
    }

    private static void refuse(Socket socket, String reason) {
        answer(socket, "disconnect " + reason.replace("\n", "\\n"));
    }

    private static void answer(Socket socket, String line) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ignored) {
            // the guest is gone
        }
        closeQuietly(socket);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // closed anyway
        }
    }
}
