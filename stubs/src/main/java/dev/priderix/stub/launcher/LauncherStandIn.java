// Stand-in for the PrideRix launcher: the account side of its game link (line-delimited JSON over TCP on 127.0.0.1), accounts in memory.
package dev.priderix.stub.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Plays the launcher for dev.priderix.account.LauncherLink. The game connects to 127.0.0.1:port
 * (JVM properties heldix.launcher.port and heldix.launcher.token), sends link.hello with the token,
 * and then asks for accounts.list / accounts.add / accounts.session / accounts.setActive.
 * Requests {"id":n,"op":"…","params":{…}}, answers {"id":n,"result":{…}} or
 * {"id":n,"error":{"code":"…","message":"…"}}, events {"event":"…","data":{…}}.
 *
 * <p>In a test: {@code new LauncherStandIn().start()}, then set the properties from
 * {@link #systemProperties()}. From the command line:
 * {@code LauncherStandIn [port|0] [--token T] [--deny] [--no-offline] [name:msa|name:legacy …]}.
 */
public final class LauncherStandIn implements AutoCloseable {

    /** One account as the launcher keeps it; the token is only ever sent by accounts.session. */
    public record Account(String id, UUID uuid, String name, boolean offline, String accessToken, String xuid) {
        public static Account microsoft(String name) {
            // The UUID, xuid and access token of this made-up Microsoft account are all produced
            // here: the UUID from the name, so the same name always gives the same UUID; the xuid
            // from that UUID's low bits; and the token from random bytes in token(). A real
            // Microsoft account gets its profile UUID, xuid and access token from the Microsoft
            // and Minecraft sign-in services instead.
            UUID uuid = UUID.nameUUIDFromBytes(("PrideRixStandIn:" + name).getBytes(StandardCharsets.UTF_8));
            return new Account("msa-" + compact(uuid).substring(0, 12), uuid, name, false, token(),
                    Long.toString(2_535_400_000_000_000L + (uuid.getLeastSignificantBits() >>> 20) % 1_000_000_000L));
        }

        public static Account offline(String name) {
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            return new Account("offline-" + compact(uuid).substring(0, 12), uuid, name, true, "0", null);
        }

        JsonObject toJson(boolean active) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("uuid", compact(uuid));
            o.addProperty("name", name);
            o.addProperty("userType", offline ? "legacy" : "msa");
            o.addProperty("active", active);
            return o;
        }

        JsonObject session() {
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            o.addProperty("uuid", compact(uuid));
            o.addProperty("accessToken", accessToken);
            o.addProperty("userType", offline ? "legacy" : "msa");
            if (xuid != null) o.addProperty("xuid", xuid);
            return o;
        }
    }

    private record Failure(String code, String message) {}

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String token;
    private final int requestedPort;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private String activeId;
    private boolean allowed = true;
    private boolean offlineAllowed = true;
    private boolean signingIn;
    private final Queue<Account> signIns = new ArrayDeque<>();
    private final Map<String, Queue<Failure>> failures = new HashMap<>();
    private final Map<String, Long> delays = new HashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "LauncherStandIn-delay");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket server;
    private int signInCount;

    /**
     * @param port     0 = any free port
     * @param token    required in link.hello, or null for none
     * @param accounts the accounts, the first one active
     */
    public LauncherStandIn(int port, String token, List<Account> accounts) {
        this.requestedPort = port;
        this.token = token;
        for (Account account : accounts) this.accounts.put(account.id(), account);
        this.activeId = accounts.isEmpty() ? null : accounts.get(0).id();
    }

    public synchronized LauncherStandIn start() throws IOException {
        if (server != null) return this;
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), requestedPort));
        Thread accept = new Thread(this::acceptLoop, "LauncherStandIn-accept");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public synchronized int port() {
        return server == null ? -1 : server.getLocalPort();
    }

    /** The JVM properties the launcher would hand to the game. */
    public Map<String, String> systemProperties() {
        Map<String, String> props = new LinkedHashMap<>();
        props.put("heldix.launcher.port", Integer.toString(port()));
        if (token != null) props.put("heldix.launcher.token", token);
        return props;
    }

    @Override
    public void close() {
        ServerSocket s;
        synchronized (this) { s = server; }
        if (s != null) {
            try { s.close(); } catch (IOException ignored) { }
        }
        disconnectAll();
        scheduler.shutdownNow();
    }

    /** Drops every game connection without a word, as a crashed launcher would. */
    public void disconnectAll() {
        for (Client client : clients) client.close();
    }

    /** Sends link.closed to every game and then hangs up, as a launcher that quits would. */
    public void quit() {
        for (Client client : clients) {
            client.event("link.closed", new JsonObject());
            client.close();
        }
    }

    // ─── knobs for tests ────────────────────────────────────────────────

    /** The launcher setting "Kontowechsel im Spiel erlauben"; tells connected games. */
    public void setAllowed(boolean value) {
        synchronized (this) { allowed = value; }
        broadcast("accounts.changed");
    }

    public void setOfflineAllowed(boolean value) {
        synchronized (this) { offlineAllowed = value; }
        broadcast("accounts.changed");
    }

    /** The account the next accounts.add signs in; without one a new Microsoft account is made up. */
    public synchronized void queueSignIn(Account account) {
        signIns.add(account);
    }

    /** The next request with this op fails with this code and message (e.g. "cancelled", "busy"). */
    public synchronized void failNext(String op, String code, String message) {
        failures.computeIfAbsent(op, k -> new ArrayDeque<>()).add(new Failure(code, message));
    }

    /** Answers to this op come that much later (sign-in or confirmation window); 0 = at once. */
    public synchronized void delay(String op, long millis) {
        delays.put(op, millis);
    }

    public synchronized List<Account> accounts() {
        return List.copyOf(accounts.values());
    }

    public synchronized String activeId() {
        return activeId;
    }

    /** Every op received so far, in order, link.hello included. */
    public List<String> received() {
        return Collections.unmodifiableList(received);
    }

    // ─── serving ────────────────────────────────────────────────────────

    private void acceptLoop() {
        while (true) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return; // closed
            }
            Client client;
            try {
                client = new Client(socket);
            } catch (IOException e) {
                try { socket.close(); } catch (IOException ignored) { }
                continue;
            }
            clients.add(client);
            Thread reader = new Thread(client::readLoop, "LauncherStandIn-client");
            reader.setDaemon(true);
            reader.start();
        }
    }

    private void handle(Client client, JsonObject message) {
        if (!(message.get("id") instanceof JsonPrimitive idValue) || !idValue.isNumber()) return;
        long id = idValue.getAsLong();
        String op = message.get("op") instanceof JsonPrimitive p ? p.getAsString() : "";
        JsonObject params = message.get("params") instanceof JsonObject o ? o : new JsonObject();
        received.add(op);
        if (op.equals("link.hello")) {
            hello(client, id, params);
            return;
        }
        if (!client.ready) {
            client.error(id, "bad_request", "Erst link.hello schicken.");
            return;
        }
        long wait;
        Failure failure;
        synchronized (this) {
            wait = delays.getOrDefault(op, 0L);
            Queue<Failure> queue = failures.get(op);
            failure = queue == null ? null : queue.poll();
        }
        boolean claimed = false;
        if (op.equals("accounts.add") && failure == null) {
            // The sign-in window is checked and claimed at once, so a second add is busy even
            // while the first one still waits.
            synchronized (this) {
                if (signingIn) failure = new Failure("busy", "Es läuft schon eine Anmeldung.");
                else claimed = signingIn = true;
            }
        }
        Failure fixed = failure;
        boolean release = claimed;
        Runnable answer = () -> answer(client, id, op, params, fixed, release);
        if (wait > 0) scheduler.schedule(answer, wait, TimeUnit.MILLISECONDS);
        else answer.run();
    }

    private void hello(Client client, long id, JsonObject params) {
        String given = params.get("token") instanceof JsonPrimitive p ? p.getAsString() : null;
        if (token != null && !token.equals(given)) {
            client.error(id, "unauthorized", "Falscher Schlüssel.");
            client.close();
            return;
        }
        client.ready = true;
        client.result(id, flags());
        client.event("link.ready", flags());
    }

    private void answer(Client client, long id, String op, JsonObject params, Failure failure, boolean release) {
        boolean changed = false;
        try {
            if (failure != null) {
                client.error(id, failure.code(), failure.message());
                return;
            }
            switch (op) {
                case "accounts.list" -> client.result(id, withAccounts(flags()));
                case "accounts.add" -> {
                    if (!allowed()) {
                        client.error(id, "not_allowed", "Kontowechsel im Spiel ist ausgeschaltet.");
                        return;
                    }
                    Account added;
                    JsonObject result;
                    synchronized (this) {
                        added = signIns.poll();
                        if (added == null) added = Account.microsoft("Neu" + (++signInCount));
                        accounts.put(added.id(), added);
                        result = withAccounts(flags());
                        result.add("account", added.toJson(added.id().equals(activeId)));
                    }
                    client.result(id, result);
                    changed = true;
                }
                case "accounts.session" -> {
                    Account account = account(client, id, params);
                    if (account == null) return;
                    if (account.offline() && !offlineAllowed()) {
                        client.error(id, "not_allowed", "Offline-Konten sind im Launcher ausgeschaltet.");
                        return;
                    }
                    client.result(id, account.session());
                }
                case "accounts.setActive" -> {
                    Account account = account(client, id, params);
                    if (account == null) return;
                    synchronized (this) { activeId = account.id(); }
                    client.result(id, withAccounts(flags()));
                    changed = true;
                }
                default -> client.error(id, "unknown_op", "Unbekannte Anfrage: " + op);
            }
        } finally {
            if (release) {
                synchronized (this) { signingIn = false; }
            }
            if (changed) broadcast("accounts.changed");
        }
    }

    /** The account named by params.account, or null after answering with the error. */
    private Account account(Client client, long id, JsonObject params) {
        if (!allowed()) {
            client.error(id, "not_allowed", "Kontowechsel im Spiel ist ausgeschaltet.");
            return null;
        }
        String accountId = params.get("account") instanceof JsonPrimitive p ? p.getAsString() : null;
        if (accountId == null) {
            client.error(id, "bad_request", "account fehlt.");
            return null;
        }
        Account account;
        synchronized (this) { account = accounts.get(accountId); }
        if (account == null) client.error(id, "not_found", "Kein Konto " + accountId + ".");
        return account;
    }

    private synchronized boolean allowed() {
        return allowed;
    }

    private synchronized boolean offlineAllowed() {
        return offlineAllowed;
    }

    private synchronized JsonObject flags() {
        JsonObject o = new JsonObject();
        o.addProperty("allowed", allowed);
        o.addProperty("offlineAllowed", offlineAllowed);
        return o;
    }

    /** While switching is off the list stays empty. */
    private synchronized JsonObject withAccounts(JsonObject result) {
        JsonArray list = new JsonArray();
        if (allowed) {
            for (Account account : accounts.values()) list.add(account.toJson(account.id().equals(activeId)));
        }
        result.add("accounts", list);
        return result;
    }

    private void broadcast(String event) {
        for (Client client : clients) if (client.ready) client.event(event, flags());
    }

    private static String compact(UUID uuid) {
        return uuid.toString().replace("-", "");
    }

    private static String token() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return "standin." + HexFormat.of().formatHex(bytes);
    }

    /** One connected game. */
    private final class Client {
        private final Socket socket;
        private final OutputStream out;
        volatile boolean ready;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void readLoop() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    JsonElement parsed;
                    try {
                        parsed = JsonParser.parseString(line);
                    } catch (RuntimeException e) {
                        continue;
                    }
                    if (parsed.isJsonObject()) handle(this, parsed.getAsJsonObject());
                }
            } catch (IOException ignored) {
                // connection gone
            } finally {
                close();
            }
        }

        void result(long id, JsonObject result) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.add("result", result);
            send(o);
        }

        void error(long id, String code, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", message);
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.add("error", error);
            send(o);
        }

        void event(String name, JsonObject data) {
            JsonObject o = new JsonObject();
            o.addProperty("event", name);
            o.add("data", data);
            send(o);
        }

        synchronized void send(JsonObject message) {
            try {
                out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            ready = false;
            clients.remove(this);
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    // ─── command line ───────────────────────────────────────────────────

    public static void main(String[] args) throws Exception {
        int port = 0;
        String token = null;
        boolean allowed = true;
        boolean offlineAllowed = true;
        List<Account> accounts = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                case "--token" -> token = args[++i];
                case "--deny" -> allowed = false;
                case "--no-offline" -> offlineAllowed = false;
                default -> {
                    if (arg.matches("\\d+")) {
                        port = Integer.parseInt(arg);
                    } else {
                        String[] parts = arg.split(":", 2);
                        boolean legacy = parts.length > 1 && parts[1].equals("legacy");
                        accounts.add(legacy ? Account.offline(parts[0]) : Account.microsoft(parts[0]));
                    }
                }
            }
        }
        if (accounts.isEmpty()) accounts = List.of(Account.microsoft("HeldixSpieler"), Account.offline("Dev"));
        LauncherStandIn launcher = new LauncherStandIn(port, token, accounts);
        launcher.setAllowed(allowed);
        launcher.setOfflineAllowed(offlineAllowed);
        launcher.start();
        System.out.println(launcher.port());
        StringBuilder jvm = new StringBuilder();
        launcher.systemProperties().forEach((k, v) -> jvm.append(" -D").append(k).append('=').append(v));
        System.out.println("LauncherStandIn on 127.0.0.1:" + launcher.port() + "; start the game with" + jvm);
        for (Account account : launcher.accounts()) {
            System.out.println("  " + account.id() + " " + account.name() + (account.offline() ? " (offline)" : "")
                    + (account.id().equals(launcher.activeId()) ? " [active]" : ""));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::close));
        Thread.currentThread().join();
    }
}
