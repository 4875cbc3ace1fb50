package dev.priderix.screen;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.server.network.EventLoopGroupHolder;

/** Pings multiplayer servers off the calling thread and caches the results (player counts + latency) for the server list. */
public final class ServerPing {
	/** A cached ping result; {@code state} is PINGING while a request is in flight. */
	public record Result(ServerData.State state, int online, int max, long ping, long at) {
		/**
		 * INCOMPATIBLE also carries player counts and latency.
		 */
		public boolean ok() {
			return state == ServerData.State.SUCCESSFUL || state == ServerData.State.INCOMPATIBLE;
		}
	}

	private static final long VALID_MS = 60_000L;   // cached results newer than this are not refreshed
	private static final long TIMEOUT_MS = 12_000L; // a request older than this is treated as unreachable

	/**
	 * Daemon threads do not keep the JVM alive on exit.
	 */
	private static final ExecutorService POOL = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "Heldix Server-Status");
		t.setDaemon(true);
		return t;
	});
	private static final Map<String, Result> RESULTS = new ConcurrentHashMap<>();
	private static final ServerStatusPinger PINGER = new ServerStatusPinger();
	private static long lastTick;

	private ServerPing() {}

	private static String key(String ip) {
		// Trimmed and lower-cased, so "Host.net " and "host.net" share one entry.
		return ip == null ? "" : ip.trim().toLowerCase(Locale.ROOT);
	}

	/** Cached result for an address, or null if it was never pinged. */
	public static Result result(String ip) {
		return RESULTS.get(key(ip));
	}

	/** Starts a ping for the server unless a valid/in-flight result is already cached. */
	public static void request(ServerData server) {
		if (server == null || server.ip == null || server.ip.isBlank()) {return;}
		String key = key(server.ip);
		long now = System.currentTimeMillis();
		Result known = RESULTS.get(key);
		if (known != null) {
			long age = now - known.at();
			// In-flight entries block a new ping for 12 s, finished ones for 60 s.
			if (known.state() == ServerData.State.PINGING ? age < TIMEOUT_MS : age < VALID_MS) {
				return;
			}
		}
		// The placeholder is stored before submitting, so calls that arrive meanwhile see PINGING
		// and start no duplicate.
		RESULTS.put(key, new Result(ServerData.State.PINGING, 0, 0, 0L, now));
		// The pinger fills protocol, players and ping into this private copy, not the caller's
		// list entry.
		ServerData copy = new ServerData(server.name, server.ip, server.type());
		var mc = Minecraft.getInstance();
		POOL.submit(() -> {
			try {
				PINGER.pingServer(copy, () -> {}, () -> {
					// A protocol mismatch still counts as ok(), so counts are shown.
					ServerData.State state = copy.protocol == SharedConstants.getProtocolVersion()
							? ServerData.State.SUCCESSFUL
							: ServerData.State.INCOMPATIBLE;
					int online = copy.players != null ? copy.players.online() : 0;
					int max = copy.players != null ? copy.players.max() : 0;
					RESULTS.put(key, new Result(state, online, max, copy.ping, System.currentTimeMillis()));
				}, EventLoopGroupHolder.remote(mc.options.useNativeTransport()));
			} catch (Exception e) {
				RESULTS.put(key, new Result(ServerData.State.UNREACHABLE, 0, 0, 0L, System.currentTimeMillis()));
			}
		});
	}

	/** Advances the in-flight pings and expires stale requests. */
	public static void tick() {
		long now = System.currentTimeMillis();
		if (now - lastTick < 50L) {return;} // throttled to at most once per 50 ms
		lastTick = now;
		PINGER.tick();
		// The stamp is the expiry time, so retrying waits a further 60 s. A request at 0 expiring
		// at 12,050 is next retried after 72,050.
		RESULTS.replaceAll((k, v) -> v.state() == ServerData.State.PINGING && now - v.at() > TIMEOUT_MS
				? new Result(ServerData.State.UNREACHABLE, 0, 0, 0L, now)
				: v);
	}

	/** A one-line status summary for the list/detail panel, or null without a successful result. */
	public static String summary(Result result) {
		if (result == null || !result.ok()) {return null;}
		String players = result.online() + " online";
		// A zero ping is left out, for example "5 online" instead of "5 online  ·  0 ms".
		return result.ping() > 0L ? players + "  ·  " + result.ping() + " ms" : players;
	}
}
