/*
 * Keeps the one game-to-launcher connection as static state. start reads the port and token and
 * spawns a daemon thread, and run connects, publishes the Connection, sends link.hello, then reads
 * newline-separated JSON until the stream ends. Answers are matched to futures in PENDING by
 * numeric id, and events go to the listeners. link.ready moves the state to READY, after which
 * request accepts calls. Every state change checks the generation under the class lock. close is
 * the only path to CLOSED: it clears the flags, drops the connection, fails pending requests and
 * fires link.closed.
 */
package dev.priderix.account;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.priderix.PrideRix;
import dev.priderix.social.Social;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Verbindung zum PrideRix-Launcher, der das Spiel gestartet hat.
 *
 * <p>Der Launcher übergibt beim Start den Port, auf dem er auf {@code 127.0.0.1} lauscht, als
 * JVM-Eigenschaft {@value #PORT_PROPERTY}, dazu einen Schlüssel in {@value #TOKEN_PROPERTY}.
 * Fehlt der Port, wurde das Spiel nicht über den Launcher gestartet: {@link State#OFF}.
 *
 * <p>Protokoll: eine TCP-Verbindung, je Zeile ein JSON-Objekt (UTF-8, {@code \n}).
 * <ul>
 *   <li>Anfrage: {@code {"id":7,"op":"accounts.list","params":{…}}}</li>
 *   <li>Antwort: {@code {"id":7,"result":{…}}} oder
 *       {@code {"id":7,"error":{"code":"not_found","message":"…"}}}</li>
 *   <li>Ereignis: {@code {"event":"accounts.changed","data":{…}}}</li>
 * </ul>
 * Nach dem Verbinden schickt das Spiel {@code link.hello} mit dem Schlüssel; der Launcher
 * antwortet und meldet dann {@code link.ready}. Erst danach ist die Verbindung
 * {@link State#READY}. Geht sie verloren, bleibt sie {@link State#CLOSED} – ein neuer Launcher
 * hätte einen neuen Port.
 */
public final class LauncherLink {

	/**
	 * The state only moves forward within one run: OFF to CONNECTING in start, to READY on
	 * link.ready, then to CLOSED in close. Only reset goes back to OFF.
	 */
	public enum State {
		/** Nicht über den Launcher gestartet. */
		OFF,
		CONNECTING,
		READY,
		/** Verbindung verloren; kommt in diesem Spielstart nicht wieder. */
		CLOSED
	}

	/** Port des Launchers auf 127.0.0.1. */
	public static final String PORT_PROPERTY = "heldix.launcher.port";
	/** Schlüssel, mit dem sich das Spiel beim Launcher ausweist. Optional. */
	public static final String TOKEN_PROPERTY = "heldix.launcher.token";
	/** Version dieses Protokolls; geht mit {@code link.hello} an den Launcher. */
	public static final int PROTOCOL = 1;

	/**
	 * This applies per attempt. With five attempts and a one-second pause after each failure but
	 * the last, giving up takes at most about 5 × 5 s + 4 × 1 s = 29 s.
	 */
	private static final int CONNECT_TIMEOUT_MS = 5_000;
	/** Der Launcher lauscht schon, bevor er das Spiel startet; die Versuche fangen nur Schluckauf ab. */
	private static final int CONNECT_ATTEMPTS = 5;
	private static final long CONNECT_RETRY_MS = 1_000;
	/**
	 * The hello reply has its own shorter limit; when it runs out, the hello callback closes the
	 * link.
	 */
	private static final Duration HELLO_TIMEOUT = Duration.ofSeconds(10);
	/**
	 * send uses this when a caller passes a null timeout.
	 */
	private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);
	/** Längste gelesene Zeile. Die Antworten sind klein; ein Token hat höchstens 8 KiB. */
	private static final int MAX_LINE = 1 << 20;

	/**
	 * Written only while holding the class lock, since start is static synchronized. It is
	 * volatile so ready() and request() read it from any thread without locking.
	 */
	private static volatile State state = State.OFF;
	/**
	 * Set by updateAllowed from the hello reply, from link.ready and from later event data;
	 * cleared to false by close and reset.
	 */
	private static volatile boolean allowed;
	private static volatile boolean offlineAllowed;
	/**
	 * Published by run only when its generation is still current; cleared by close and reset.
	 */
	private static volatile Connection connection;
	/**
	 * Counts started links. A reader thread only changes the state while its own generation is
	 * still current, so a thread left over from {@link #reset()} can't touch a newer link.
	 */
	private static volatile int generation;
	/**
	 * Only read and written inside the synchronized start and reset, so it needs no volatile.
	 */
	private static boolean started;

	/**
	 * Copy-on-write, so fire can iterate while a listener unsubscribes, even from inside its own
	 * callback.
	 */
	private static final List<Consumer<String>> LISTENERS = new CopyOnWriteArrayList<>();
	/**
	 * Each entry leaves exactly once: by an answer, a timeout, a failed write or failPending.
	 * Whoever removes it completes the future.
	 */
	private static final Map<Long, CompletableFuture<JsonObject>> PENDING = new ConcurrentHashMap<>();
	/**
	 * Never reset, not even by reset, so ids stay unique for the whole run and an answer to an old
	 * request can't match a newer one.
	 */
	private static final AtomicLong IDS = new AtomicLong();

	private LauncherLink() {}

	/** Verbindung zum Launcher öffnen. Einmalig; weitere Aufrufe tun nichts. */
	public static synchronized void start() {
		// Only the first call after class load or after reset reads the properties and spawns a
		// thread.
		if (started) return;
		started = true;
		String portText = System.getProperty(PORT_PROPERTY);
		String token = System.getProperty(TOKEN_PROPERTY);
		// The token is only needed for the hello. Clearing it keeps it away from other code
		// that lists the system properties (crash reports, debug screens, add-ons).
		if (token != null) System.clearProperty(TOKEN_PROPERTY);
		// Without a port the state stays OFF; the token has already been cleared above.
		if (portText == null || portText.isBlank()) {
			PrideRix.LOGGER.debug("Kein Launcher-Port ({}): Kontowechsel aus", PORT_PROPERTY);
			return;
		}
		int port;
		try {
			// Surrounding whitespace is allowed. Text that isn't a number becomes -1, so it fails
			// the same range check as, say, 70000.
			port = Integer.parseInt(portText.strip());
		} catch (NumberFormatException e) {
			port = -1;
		}
		if (port < 1 || port > 65_535) {
			PrideRix.LOGGER.warn("Ungültiger Launcher-Port {}={}", PORT_PROPERTY, portText);
			return;
		}
		// CONNECTING and the new generation are set before the thread starts. That way close and
		// onLauncherEvent on that thread find a matching generation and a state they accept.
		state = State.CONNECTING;
		int gen = ++generation;
		// port is assigned in both try and catch, so it isn't effectively final; the lambda needs
		// this copy.
		int target = port;
		Thread thread = new Thread(() -> run(gen, target, token), "PrideRix Launcher-Link");
		// A daemon thread, so a blocked read doesn't keep the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	// ─── Zustand ────────────────────────────────────────────────────────

	public static State state() {
		return state;
	}

	public static boolean ready() {
		return state == State.READY;
	}

	/** Im Launcher eingeschaltet: „Kontowechsel im Spiel erlauben". */
	public static boolean allowed() {
		return allowed;
	}

	/** Ob der Launcher Offline-Konten (Entwicklung) anbietet. */
	public static boolean offlineAllowed() {
		return offlineAllowed;
	}

	/**
	 * Übernimmt die Schalter {@code allowed} und {@code offlineAllowed} aus einer Antwort oder
	 * den Daten eines Ereignisses. Fehlt ein Schalter, bleibt sein Wert.
	 */
	public static void updateAllowed(JsonObject result) {
		if (result == null) return;
		if (result.get("allowed") instanceof JsonPrimitive p && p.isBoolean()) allowed = p.getAsBoolean();
		if (result.get("offlineAllowed") instanceof JsonPrimitive p && p.isBoolean())
			offlineAllowed = p.getAsBoolean();
	}

	/**
	 * Listener für Ereignisse: {@code link.ready}, {@code accounts.changed}, {@code link.closed}
	 * und was der Launcher sonst meldet. Läuft auf einem beliebigen Thread, meist dem der
	 * Verbindung – nie gezielt auf dem Spiel-Thread. Gibt einen Abmelde-Schlüssel zurück.
	 */
	public static Runnable onEvent(Consumer<String> listener) {
		LISTENERS.add(listener);
		return () -> LISTENERS.remove(listener);
	}

	// ─── Anfragen ───────────────────────────────────────────────────────

	/**
	 * Anfrage an den Launcher.
	 *
	 * @param params  darf {@code null} sein
	 * @param timeout wie lange auf die Antwort gewartet wird
	 * @return das {@code result}-Objekt; schlägt mit {@link LauncherException} fehl: ohne
	 *         Verbindung {@code unavailable}, ohne Antwort {@code timeout}, sonst mit dem Code des
	 *         Launchers
	 */
	public static CompletableFuture<JsonObject> request(String op, JsonObject params, Duration timeout) {
		// Outside callers are refused until link.ready has arrived.
		if (state != State.READY) return CompletableFuture.failedFuture(LauncherException.unavailable());
		return send(op, params, timeout);
	}

	private static CompletableFuture<JsonObject> send(String op, JsonObject params, Duration timeout) {
		// Read once into a local, so a concurrent close that nulls the field can't affect this
		// call.
		Connection conn = connection;
		if (conn == null) return CompletableFuture.failedFuture(LauncherException.unavailable());
		long id = IDS.incrementAndGet();
		CompletableFuture<JsonObject> future = new CompletableFuture<>();
		// Registered before writing, so a fast answer always finds its future.
		PENDING.put(id, future);
		JsonObject message = new JsonObject();
		message.addProperty("id", id);
		message.addProperty("op", op);
		// The launcher always gets a params object, empty when the caller passes null.
		message.add("params", params == null ? new JsonObject() : params);
		try {
			// Gson escapes line breaks inside strings, so the message stays on one line.
			conn.write(message.toString());
		} catch (IOException e) {
			PENDING.remove(id);
			// A failed write closes the whole link, which also fails every other pending request.
			close(conn.generation, "Senden fehlgeschlagen (" + e.getClass().getSimpleName() + ")");
			future.completeExceptionally(LauncherException.unavailable());
			return future;
		}
		// A zero or negative timeout becomes 1 ms, so such a request fails almost at once unless
		// its answer already arrived.
		long millis = Math.max(1, (timeout == null ? DEFAULT_TIMEOUT : timeout).toMillis());
		CompletableFuture.delayedExecutor(millis, TimeUnit.MILLISECONDS).execute(() -> {
			// remove(id, future) only succeeds while no answer has come, so a late answer and
			// the timeout can't both complete it.
			if (PENDING.remove(id, future)) future.completeExceptionally(LauncherException.timeout());
		});
		return future;
	}

	// ─── Verbindung ─────────────────────────────────────────────────────

	private static void run(int gen, int port, String token) {
		// connect returns null when every attempt failed or the thread was interrupted.
		Socket socket = connect(port);
		if (socket == null) {
			close(gen, "Launcher auf Port " + port + " nicht erreichbar");
			return;
		}
		Connection conn;
		try {
			// The constructor only fetches the output stream. If that throws, no Connection owns
			// the socket yet, so it is closed here.
			conn = new Connection(gen, socket);
		} catch (IOException e) {
			closeQuietly(socket);
			close(gen, "Verbindung nicht nutzbar (" + e.getClass().getSimpleName() + ")");
			return;
		}
		synchronized (LauncherLink.class) {
			// If reset ran during the connect, this thread's link is stale: it closes its own
			// socket and publishes nothing.
			if (gen != generation) {
				conn.close();
				return;
			}
			connection = conn;
		}
		// The hello goes through send, because request would refuse it while the state is still
		// CONNECTING. Its reply is read by the loop below, after the future was registered.
		hello(gen, token);
		// try-with-resources closes the stream, and with it the socket, on every way out of the
		// loop.
		try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			String line;
			while ((line = readLine(in, buffer)) != null) {
				// After a reset this stops handling lines at the next one that arrives. The socket
				// that reset closed also makes a blocked read throw.
				if (gen != generation) return;
				handle(gen, line);
			}
			// If close already ran, for example after link.closed, this call does nothing.
			close(gen, "Der Launcher hat die Verbindung beendet");
		} catch (IOException e) {
			close(gen, "Verbindung verloren (" + e.getClass().getSimpleName() + ")");
		}
	}

	/**
	 * Only failures of connect itself are retried, up to CONNECT_ATTEMPTS times.
	 */
	private static Socket connect(int port) {
		InetSocketAddress address;
		try {
			// Always the IPv4 loopback, whatever the JVM prefers for "localhost".
			address = new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port);
		} catch (IOException e) {
			return null;
		}
		for (int attempt = 1; attempt <= CONNECT_ATTEMPTS; attempt++) {
			Socket socket = new Socket();
			try {
				socket.connect(address, CONNECT_TIMEOUT_MS);
				// Nagle is off because each request is one small line that should leave at once.
				socket.setTcpNoDelay(true);
				return socket;
			} catch (IOException e) {
				closeQuietly(socket);
				// There is no pause after the last failed attempt.
				if (attempt == CONNECT_ATTEMPTS) break;
				try {
					Thread.sleep(CONNECT_RETRY_MS);
				} catch (InterruptedException interrupted) {
					// The interrupt flag is restored and retries stop, so run treats the launcher
					// as unreachable.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return null;
	}

	/** Ausweisen; lehnt der Launcher ab oder schweigt er, wird die Verbindung geschlossen. */
	private static void hello(int gen, String token) {
		JsonObject params = new JsonObject();
		// Without the token property the hello has no token field at all.
		if (token != null) params.addProperty("token", token);
		params.addProperty("client", PrideRix.NAME);
		params.addProperty("version", PrideRix.version);
		params.addProperty("protocol", PROTOCOL);
		// The reply only takes over the allowed flags; READY comes from the later link.ready
		// event, not from this reply.
		send("link.hello", params, HELLO_TIMEOUT).whenComplete((result, error) -> {
			if (error != null) close(gen, "Anmeldung beim Launcher gescheitert: " + LauncherException.describe(error));
			else updateAllowed(result);
		});
	}

	private static void handle(int gen, String line) {
		// Blank lines are ignored without logging.
		if (line.isBlank()) return;
		// A null result counts as an unreadable line.
		JsonObject message = Social.object(line);
		if (message == null) {
			// A broken line is skipped. The link itself is still usable.
			PrideRix.LOGGER.debug("Launcher: unlesbare Zeile verworfen");
			return;
		}
		// Any message with a plain "event" value is treated as an event, even if it also has an
		// id.
		String event = LauncherAccount.string(message, "event");
		if (event != null) {
			// Events without an object "data" get an empty one, so updateAllowed always has an
			// object to read.
			JsonObject data = message.get("data") instanceof JsonObject d ? d : new JsonObject();
			onLauncherEvent(gen, event, data);
			return;
		}
		// Messages that are neither events nor carry a numeric id are dropped silently.
		if (!(message.get("id") instanceof JsonPrimitive idValue) || !idValue.isNumber()) return;
		long id;
		try {
			id = idValue.getAsLong();
		} catch (NumberFormatException e) {
			return;
		}
		// An answer whose request already timed out finds nothing here and is dropped.
		CompletableFuture<JsonObject> future = PENDING.remove(id);
		if (future == null) return;
		JsonElement error = message.get("error");
		// "error" wins over "result"; an explicit JSON null error counts as absent.
		if (error != null && !error.isJsonNull()) {
			future.completeExceptionally(toException(error));
		} else if (message.get("result") instanceof JsonObject result) {
			future.complete(result);
		} else {
			// Neither an error nor an object result, for example "result":42, fails the caller
			// with bad_response.
			future.completeExceptionally(new LauncherException("bad_response",
				"Der Launcher hat eine ungültige Antwort geschickt."));
		}
	}

	private static void onLauncherEvent(int gen, String event, JsonObject data) {
		switch (event) {
			case "link.ready" -> {
				// The flags come first, so nobody sees READY with stale flags.
				updateAllowed(data);
				synchronized (LauncherLink.class) {
					// link.ready after close or from an older generation is ignored. A repeated
					// link.ready while READY fires the event again.
					if (gen != generation || (state != State.CONNECTING && state != State.READY)) return;
					state = State.READY;
				}
				PrideRix.LOGGER.info("Launcher verbunden (Kontowechsel {})", allowed ? "erlaubt" : "aus");
				fire(event);
			}
			// Announced by the launcher before it goes away. The listeners get link.closed from
			// close(), exactly once.
			case "link.closed" -> close(gen, "Der Launcher hat die Verbindung geschlossen");
			default -> {
				// Other events are dropped until READY; after that their data may also change the
				// allowed flags.
				if (state != State.READY) return;
				updateAllowed(data);
				fire(event);
			}
		}
	}

	/** Fehlerantwort des Launchers; Code und Text werden gekürzt, weil sie ins UI gehen. */
	private static LauncherException toException(JsonElement error) {
		String code = null;
		String message = null;
		// Both {"code","message"} and a bare code value are accepted; anything else leaves code
		// and message null.
		if (error instanceof JsonObject object) {
			code = LauncherAccount.string(object, "code");
			message = LauncherAccount.string(object, "message");
		} else if (error instanceof JsonPrimitive primitive) {
			code = primitive.getAsString();
		}
		// For example, a 100-character code keeps only its first 64 characters.
		return new LauncherException(limit(code, 64), limit(message, 500));
	}

	private static String limit(String text, int max) {
		return text == null || text.length() <= max ? text : text.substring(0, max);
	}

	/** Schließt die Verbindung dieser Generation; nur der erste Aufruf wirkt. */
	private static void close(int gen, String reason) {
		Connection conn;
		synchronized (LauncherLink.class) {
			// Only the first close of a CONNECTING or READY link of the current generation gets
			// past this. Later calls, and calls from stale threads, return here.
			if (gen != generation || (state != State.CONNECTING && state != State.READY)) return;
			state = State.CLOSED;
			allowed = false;
			offlineAllowed = false;
			conn = connection;
			connection = null;
		}
		// The socket is closed outside the lock; this also makes the reader thread's blocked read
		// fail.
		if (conn != null) conn.close();
		PrideRix.LOGGER.info("Launcher-Verbindung beendet: {}", reason);
		// The state is already CLOSED when callbacks run on this thread, so a callback that calls
		// request gets unavailable at once.
		failPending();
		fire("link.closed");
	}

	private static void failPending() {
		// Works on a copy of the keys and only fails a future it removed itself. A future taken by
		// a concurrent answer or timeout is left to that path.
		for (Long id : List.copyOf(PENDING.keySet())) {
			CompletableFuture<JsonObject> future = PENDING.remove(id);
			if (future != null) future.completeExceptionally(LauncherException.unavailable());
		}
	}

	private static void fire(String event) {
		for (Consumer<String> listener : LISTENERS) {
			// One failing listener must not keep the others from the event.
			try {
				listener.accept(event);
			} catch (RuntimeException e) {
				PrideRix.LOGGER.warn("Launcher-Ereignis {}: Fehler im Listener", event, e);
			}
		}
	}

	/** Liest eine Zeile ohne Zeilenende; {@code null} am Ende des Stroms. */
	private static String readLine(InputStream in, ByteArrayOutputStream buffer) throws IOException {
		// The reader loop reuses one buffer, so it is emptied at the start of each line.
		buffer.reset();
		while (true) {
			int b = in.read();
			// A line cut off by the end of the stream is incomplete and therefore dropped.
			if (b == -1) return null;
			// Bytes are decoded only once a whole line is in, so a multi-byte UTF-8 character is
			// never split.
			if (b == '\n') {
				String line = buffer.toString(StandardCharsets.UTF_8);
				// CRLF is accepted; only the single \r before the \n is removed.
				return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
			}
			// The check comes before the write, so a line of exactly MAX_LINE bytes passes and one
			// more byte throws. run then closes the link with that IOException.
			if (buffer.size() >= MAX_LINE) throw new IOException("Zeile vom Launcher zu lang");
			buffer.write(b);
		}
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
			// nothing left to do
		}
	}

	/**
	 * Für Tests: Verbindung schließen und alles auf Anfang, sodass {@link #start()} die
	 * Eigenschaften neu liest. Listener bleiben angemeldet.
	 */
	static void reset() {
		Connection conn;
		synchronized (LauncherLink.class) {
			conn = connection;
			connection = null;
			// Raising the generation turns the old reader thread's close and event calls into
			// no-ops and stops its loop at the next line.
			generation++;
			state = State.OFF;
			allowed = false;
			offlineAllowed = false;
			// start reads the properties again. The token was cleared by the earlier start, so a
			// test has to set it again.
			started = false;
		}
		// Outside the lock: failing the futures runs their callbacks on this thread.
		if (conn != null) conn.close();
		failPending();
	}

	/** Eine offene TCP-Verbindung; Schreiben ist threadsicher. */
	private static final class Connection {
		/**
		 * Lets a failed write in send close exactly the link this connection belongs to, not a
		 * newer one.
		 */
		final int generation;
		private final Socket socket;
		private final OutputStream out;

		Connection(int generation, Socket socket) throws IOException {
			this.generation = generation;
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		/**
		 * Synchronized so lines written from different threads never interleave on the socket.
		 */
		synchronized void write(String line) throws IOException {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		void close() {
			closeQuietly(socket);
		}
	}
}
