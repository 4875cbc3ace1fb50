package dev.priderix.share;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.priderix.PrideRix;
import dev.priderix.hud.Notifications;
import dev.priderix.social.Invites;
import dev.priderix.social.Party;
import dev.priderix.social.Social;
import dev.priderix.status.StatusReporter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * "Welt teilen": die Einzelspielerwelt wird gespeichert und gesichert, beim
 * Heldix-Dienst angelegt, intern im LAN geöffnet und über einen Kanal
 * ({@link WorldTunnel}) mit dem Dienst verbunden.
 *
 * <p>Bricht die Verbindung zum Dienst ab, bleibt die Welt geöffnet und der
 * Kanal versucht es neu. Beendet der Dienst die Verbindung endgültig, wird das
 * Teilen beendet.</p>
 */
public final class WorldShare {
	public enum State {
		OFF,
		STARTING,
		CONNECTING,
		ONLINE,
		RECONNECTING
	}

	/** Einstellungen der geteilten Welt (Spiegel der Anlage beim Dienst). */
	public record Settings(WorldService.Access access, WorldService.Role defaultRole, int maxPlayers, GameType gameMode, boolean cheats) {
		public Settings {
			// The constructor clamps every instance, including copies made by the with methods.
			// Examples: 0 becomes 1 and 50 becomes 20.
			maxPlayers = Math.clamp(maxPlayers, 1, 20);
		}

		public Settings withAccess(WorldService.Access value) {
			return new Settings(value, defaultRole, maxPlayers, gameMode, cheats);
		}

		public Settings withDefaultRole(WorldService.Role value) {
			return new Settings(access, value, maxPlayers, gameMode, cheats);
		}

		public Settings withMaxPlayers(int value) {
			return new Settings(access, defaultRole, value, gameMode, cheats);
		}

		public Settings withGameMode(GameType value) {
			return new Settings(access, defaultRole, maxPlayers, value, cheats);
		}

		public Settings withCheats(boolean value) {
			return new Settings(access, defaultRole, maxPlayers, gameMode, value);
		}
	}

	/** Jemand klopft an; allow/deny antwortet per Tasten, solange er frisch ist. */
	public record Knock(String name, long at, boolean local) {}

	/** Spieler in der Welt mit seiner Rolle. */
	public record Player(UUID uuid, String name, WorldService.Role role, boolean host) {}

	/**
	 * Case-insensitive: a six-character code from the letters and digits listed, then ".welt." and
	 * a host. The optional port is only checked for 1 to 5 digits.
	 */
	private static final Pattern WORLD_ADDRESS = Pattern.compile("(?i)^[a-hjkmnp-z2-9]{6}\\.welt\\.[a-z0-9.-]+(:\\d{1,5})?$");
	private static final long KNOCK_MS = 120_000;
	private static final int MAX_KNOCKS = 8;

	/**
	 * One daemon thread: backups and the blocking service calls of start run one after another,
	 * away from the client thread, and do not keep the JVM alive.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Heldix-Welt-Sicherung");
		thread.setDaemon(true);
		return thread;
	});

	private static final class Session {
		final IntegratedServer server;
		final Path world;
		final String hostName;
		volatile Settings settings;
		volatile @Nullable String worldId;
		volatile @Nullable String address;
		volatile int lanPort;
		volatile boolean publishedByUs;
		volatile ShareBranding.@Nullable Original branding;
		volatile @Nullable WorldTunnel tunnel;
		volatile @Nullable Path backup;

		Session(IntegratedServer server, Path world, String hostName, Settings settings) {
			this.server = server;
			this.world = world;
			this.hostName = hostName;
			this.settings = settings;
		}
	}

	private static volatile State state = State.OFF;
	private static volatile @Nullable String step;
	private static volatile @Nullable String error;
	private static volatile @Nullable String notice;
	private static volatile List<WorldService.Member> members = List.of();
	private static final List<Knock> KNOCKS = new CopyOnWriteArrayList<>();
	private static final Map<String, Long> LOGINS = new ConcurrentHashMap<>();
	private static volatile @Nullable Session session;
	/**
	 * -1 never equals a player count, so the first tick always sends the count.
	 */
	private static int lastPlayers = -1;
	private static int tickCounter;
	private static volatile @Nullable Path lastBackup;

	private WorldShare() {}

	public static State state() {
		return state;
	}

	public static boolean active() {
		return session != null;
	}

	/** Ist die Welt beim Dienst geöffnet (auch während eines neuen Verbindungsversuchs)? */
	public static boolean online() {
		return session != null && (state == State.ONLINE || state == State.RECONNECTING);
	}

	/** Schritt-Zeile für den Startstatus (Vorbereiten / Verbinden). */
	public static @Nullable String step() {
		return state == State.STARTING || state == State.CONNECTING ? step : null;
	}

	public static @Nullable String error() {
		return error;
	}

	public static void clearError() {
		error = null;
	}

	/** Hinweis bei unterbrochener Verbindung zum Dienst. */
	public static @Nullable String notice() {
		return state == State.RECONNECTING ? notice : null;
	}

	public static @Nullable String address() {
		Session s = session;
		return s == null ? null : s.address;
	}

	public static @Nullable String worldId() {
		Session s = session;
		return s == null ? null : s.worldId;
	}

	public static @Nullable Settings settings() {
		Session s = session;
		return s == null ? null : s.settings;
	}

	public static int lanPort() {
		Session s = session;
		return s == null ? -1 : s.lanPort;
	}

	public static boolean tunnelReady() {
		Session s = session;
		return s != null && s.tunnel != null && s.tunnel.ready();
	}

	/** Sicherung, die vor dem letzten Teilen angelegt wurde. */
	public static @Nullable Path lastBackup() {
		return lastBackup;
	}

	public static List<WorldService.Member> members() {
		return members;
	}

	/** Aktuelle Klopf-Anfragen (frisch genug zum Beantworten). */
	public static List<Knock> knocks() {
		long now = System.currentTimeMillis();
		return KNOCKS.stream().filter(k -> now - k.at() < KNOCK_MS).toList();
	}

	public static @Nullable Knock currentKnock() {
		List<Knock> list = knocks();
		// The oldest fresh knock is answered first, because re-knocks move to the end.
		return list.isEmpty() ? null : list.getFirst();
	}

	/** Spieler in der Welt: Gastgeber zuerst, danach nach Namen sortiert. */
	public static List<Player> players(Minecraft mc) {
		Session s = session;
		if (s == null || mc.getConnection() == null) {
			return List.of();
		}
		UUID own = mc.getUser().getProfileId();
		List<Player> list = new ArrayList<>();
		for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
			UUID id = info.getProfile().id();
			String name = info.getProfile().name();
			boolean host = id.equals(own);
			// The host always shows as OPERATOR. Players without a role are shown with the default
			// role.
			WorldService.Role role = host ? WorldService.Role.OPERATOR : roleOf(s, new NameAndId(id, name));
			list.add(new Player(id, name, role == null ? s.settings.defaultRole() : role, host));
		}
		list.sort((a, b) -> a.host() != b.host() ? (a.host() ? -1 : 1) : a.name().compareToIgnoreCase(b.name()));
		return list;
	}

	/** Adresse einer geteilten {@code xxxxxx.welt.…}-Welt? */
	public static boolean isWorldAddress(@Nullable String address) {
		return address != null && WORLD_ADDRESS.matcher(address.trim()).matches();
	}

	/** Welt-Adresse kleingeschrieben und ohne den Standard-Port. */
	public static String normalizeAddress(String address) {
		String clean = address.trim().toLowerCase(Locale.ROOT);
		// Only the default port is removed. Example: "ABC234.welt.x:25565" becomes
		// "abc234.welt.x", while ":25566" is kept.
		return clean.endsWith(":25565") ? clean.substring(0, clean.length() - 6) : clean;
	}

	/** Die geteilte Welt als Sprachkanal (kleingeschrieben ohne Port) – solange sie steht. */
	public static @Nullable String voiceServer() {
		Session s = session;
		return s != null && s.address != null && (state == State.ONLINE || state == State.RECONNECTING)
				? normalizeAddress(s.address)
				: null;
	}

	/**
	 * Status-Anhang für den Heldix-Dienst mit Adresse, Spielerzahl und Limit der
	 * geteilten Welt. Der Gastgeber zählt mindestens als ein Spieler.
	 */
	@SuppressWarnings("deprecation")
	public static @Nullable JsonObject hostStatus() {
		Session s = session;
		if (s == null || s.address == null || (state != State.ONLINE && state != State.RECONNECTING)) {
			return null;
		}
		JsonObject world = new JsonObject();
		world.addProperty("address", normalizeAddress(s.address));
		world.addProperty("host", true);
		world.addProperty("players", Math.max(1, s.server.getPlayerCount()));
		world.addProperty("max", s.settings.maxPlayers());
		return world;
	}

	/** Sinnvolle Vorgaben aus der aktuellen Welt. */
	@SuppressWarnings("deprecation")
	public static Settings defaults(Minecraft mc) {
		IntegratedServer server = mc.getSingleplayerServer();
		GameType mode = server == null ? GameType.SURVIVAL : server.getDefaultGameType();
		boolean cheats = server != null && server.getWorldData().isAllowCommands();
		return new Settings(WorldService.Access.INVITED, WorldService.Role.PLAYER, 8, mode, cheats);
	}

	/** Erkennt eine schon geteilte Welt 1:1 über ihre Kennung in {@code heldix-welt.json}. */
	public static CompletableFuture<WorldService.@Nullable World> existing(Minecraft mc) {
		IntegratedServer server = mc.getSingleplayerServer();
		if (server == null || !Social.online()) {
			return CompletableFuture.completedFuture(null);
		}
		String id = WorldBackups.readId(worldFolder(server));
		if (id == null) {
			return CompletableFuture.completedFuture(null);
		}
		// A failed listing also gives null, just like an unknown id.
		return WorldService.list().handle((listing, failure) ->
				failure != null
						? null
						: listing.mine().stream().filter(w -> w.id().equals(id)).findFirst().orElse(null)
		);
	}

	/** Grund, warum Teilen gerade nicht klappt – {@code null} heißt: klappt. */
	public static @Nullable String problem(Minecraft mc) {
		if (mc.getSingleplayerServer() == null || mc.level == null) {
			return "Teilen geht nur in einer Einzelspielerwelt.";
		}
		if (mc.isDemo()) {
			return "In der Demo geht Teilen nicht.";
		}
		if (Social.baseUrl().isEmpty()) {
			return "Kein Heldix-Dienst eingetragen.";
		}
		if (Social.state() == Social.State.OFFLINE_ACCOUNT) {
			return "Teilen geht nur mit einem Microsoft-Konto.";
		}
		if (!Social.online()) {
			return "Nicht mit dem Heldix-Dienst verbunden.";
		}
		return null;
	}

	/** Kanonischer Welt-Ordner. */
	private static Path worldFolder(IntegratedServer server) {
		return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
	}

	/**
	 * Startet das Teilen: Welt speichern, sichern, beim Dienst anlegen, intern
	 * öffnen, Kanal auf. {@code done} bekommt {@code null} bei Erfolg (der
	 * tatsächliche Kanalstatus erscheint danach über {@link #state()}/{@link #error()})
	 * oder einen Fehlertext, wenn gar nicht erst gestartet werden konnte.
	 */
	public static void start(Minecraft mc, Settings wanted, @Nullable Consumer<String> done) {
		// A call while sharing is active is ignored, and done is not called.
		if (session != null) {
			return;
		}
		String problem = problem(mc);
		if (problem != null) {
			error = problem;
			if (done != null) {
				done.accept(problem);
			}
			return;
		}
		IntegratedServer server = mc.getSingleplayerServer();
		Path world = worldFolder(server);
		String hostName = mc.getUser().getName();
		String levelName = server.getWorldData().getLevelName();
		Session s = new Session(server, world, hostName, wanted);
		// The session is set before any async work. A second start() returns early, and close()
		// can cancel the remaining steps through the session != s checks.
		session = s;
		state = State.STARTING;
		step = "Welt wird gespeichert …";
		error = null;
		notice = null;
		members = List.of();
		KNOCKS.clear();
		LOGINS.clear();
		lastPlayers = -1;
		Path gameDirectory = mc.gameDirectory.toPath();

		// Welt speichern und das Speichern bis nach der Sicherung aussetzen,
		// damit genau dieser Stand gesichert wird.
		Map<ServerLevel, Boolean> saving = new HashMap<>();
		// This runs on the server thread. It saves every level and then sets noSave, so the backup
		// copies exactly that saved state. The map keeps each level's previous noSave flag so it
		// can be restored later.
		server.submit(() -> {
			server.saveEverything(true, true, true);
			for (ServerLevel level : server.getAllLevels()) {
				saving.put(level, level.noSave);
				level.noSave = true;
			}
		}).thenRunAsync(() -> {
			try {
				if (session != s) {
					return; // Sitzung inzwischen beendet
				}
				step = "Sicherung wird angelegt …";
				s.backup = WorldBackups.create(gameDirectory, world, false);
				lastBackup = s.backup;
			} catch (Exception e) {
				// Ohne Sicherung wird nicht geteilt.
				throw new IllegalStateException("Sicherung fehlgeschlagen – Teilen abgebrochen (" + e.getMessage() + ")", e);
			} finally {
				// This always runs, even when the backup fails. It restores each level's earlier
				// noSave value rather than forcing false, and it is queued on the server thread
				// like the code that set it.
				// A session that ended before the backup returns through here too.
				server.execute(() -> saving.forEach((level, value) -> level.noSave = value));
			}
			if (session != s) {
				return;
			}
			step = "Adresse wird geholt …";
			WorldService.World remote = remoteWorld(s, world, levelName);
			s.worldId = remote.id();
			s.address = remote.address();
			try {
				// If the member list fails to load, this is only logged. Sharing continues with an
				// empty list.
				members = WorldService.members(remote.id()).get(20, TimeUnit.SECONDS);
			} catch (Exception e) {
				PrideRix.LOGGER.info("Welt teilen: Mitglieder nicht geladen ({})", WorldService.message(e));
			}
		}, WORKER).whenComplete((ignored, failure) -> mc.execute(() -> {
			if (session != s) {
				return; // abgebrochen – z.B. Host hat die Welt verlassen
			}
			if (failure != null) {
				// Failures from the async chain arrive wrapped in a CompletionException. An
				// IllegalStateException raised here carries a finished user text, so its message
				// is shown as is. Any other cause goes through WorldService.message.
				Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
				failStart(s, cause instanceof IllegalStateException && cause.getMessage() != null
						? cause.getMessage()
						: WorldService.message(cause), done);
				return;
			}
			open(mc, s, done);
		}));
	}

	/** Welt beim Dienst holen: vorhandene wiederverwenden (ggf. angleichen) oder neu anlegen. */
	private static WorldService.World remoteWorld(Session s, Path world, String levelName) {
		Settings settings = s.settings;
		try {
			// The id from heldix-welt.json is only looked up among the host's own worlds. If it is
			// not found, a new world is created and its id written back.
			String id = WorldBackups.readId(world);
			WorldService.World existing = null;
			if (id != null) {
				WorldService.Listing listing = WorldService.list().get(20, TimeUnit.SECONDS);
				existing = listing.mine().stream().filter(w -> w.id().equals(id)).findFirst().orElse(null);
			}
			if (existing == null) {
				WorldService.World created = WorldService.create(levelName, settings.access(), settings.maxPlayers(), settings.defaultRole())
						.get(20, TimeUnit.SECONDS);
				WorldBackups.writeId(world, created.id());
				return created;
			}
			if (existing.access() != settings.access()
					|| existing.maxPlayers() != settings.maxPlayers()
					|| existing.defaultRole() != settings.defaultRole()
					|| !existing.name().equals(WorldService.name(levelName))) {
				WorldService.World updated = WorldService.update(existing.id(), levelName, settings.access(), settings.maxPlayers(), settings.defaultRole())
						.get(20, TimeUnit.SECONDS);
				// If the update returns null, the existing world is kept.
				return updated == null ? existing : updated;
			}
			return existing;
		} catch (ExecutionException e) {
			throw new IllegalStateException(WorldService.message(e.getCause()), e);
		} catch (IOException e) {
			throw new IllegalStateException("heldix-welt.json nicht geschrieben (" + e.getMessage() + ")", e);
		} catch (Exception e) {
			throw new IllegalStateException("Heldix-Dienst antwortet nicht", e);
		}
	}

	/** Welt intern im LAN öffnen, Branding setzen, Kanal auf. */
	private static void open(Minecraft mc, Session s, @Nullable Consumer<String> done) {
		IntegratedServer server = s.server;
		if (mc.getSingleplayerServer() != server) {
			failStart(s, "Die Welt wurde inzwischen verlassen.", done);
			return;
		}
		int port;
		// If the world is already open to LAN, its port is reused. publishedByUs stays false, so
		// close() leaves LAN open.
		if (server.isPublished()) {
			port = server.getPort(); // bereits fürs LAN geöffnet – genau dieser Port wird geteilt
		} else {
			port = HttpUtil.getAvailablePort();
			if (!server.publishServer(MinecraftServer.MultiplayerScope.LAN, false, port)) {
				failStart(s, "Die Welt konnte nicht geöffnet werden.", done);
				return;
			}
			s.publishedByUs = true;
		}
		s.lanPort = port;
		// The branding is applied once per session. close() restores the original stored here.
		if (s.branding == null) {
			s.branding = ShareBranding.apply(server, s.hostName);
		}
		applyWorldSettings(server, s.settings);
		refreshPermissions(server);
		state = State.CONNECTING;
		step = "Verbinde mit dem Heldix-Dienst …";
		WorldTunnel tunnel = new WorldTunnel(s.worldId, port,
				SharedConstants.getCurrentVersion().name(), SharedConstants.getProtocolVersion(),
				server.getMotd(), new TunnelEvents(mc, s));
		s.tunnel = tunnel;
		tunnel.start();
		PrideRix.LOGGER.info("Welt teilen: Welt intern geöffnet, verbinde mit dem Heldix-Dienst");
		if (done != null) {
			// null is passed once the tunnel has started, not when it is ready.
			done.accept(null);
		}
	}

	private static void failStart(Session s, String message, @Nullable Consumer<String> done) {
		error = message;
		Minecraft mc = Minecraft.getInstance();
		// A null reason makes close() kick guests with the default text.
		close(mc, s, null);
		toast(mc, "Welt nicht geteilt", message);
		if (done != null) {
			done.accept(message);
		}
	}

	/** Teilen beenden (Host-Menü): Spielern Bescheid, Welt schließen, Branding zurück. */
	public static void stop() {
		Session s = session;
		if (s == null) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		close(mc, s, "Der Gastgeber hat das Teilen beendet.");
		toast(mc, "Teilen beendet", "Die Welt ist wieder nur für dich.");
	}

	private static void close(Minecraft mc, Session s, @Nullable String reason) {
		close(mc, s, reason, true);
	}

	/**
	 * The identity check makes close idempotent and ignores stale sessions. Clearing session first
	 * makes every pending callback that checks session != s drop out. touchServer=false leaves the
	 * server alone, for the case where the host has already left it.
	 */
	private static void close(Minecraft mc, Session s, @Nullable String reason, boolean touchServer) {
		if (session != s) {
			return;
		}
		session = null;
		state = State.OFF;
		step = null;
		notice = null;
		members = List.of();
		KNOCKS.clear();
		LOGINS.clear();
		lastPlayers = -1;
		if (s.tunnel != null) {
			s.tunnel.close();
		}
		IntegratedServer server = s.server;
		if (touchServer && mc.getSingleplayerServer() == server && server != null && server.isRunning()) {
			try {
				ShareBranding.restore(server, s.branding);
				s.branding = null;
				// Players are only kicked, and LAN is only closed, if this session opened it. A
				// world that was already open to LAN stays open for its players.
				if (s.publishedByUs && server.isPublished()) {
					Component message = Component.literal(reason != null ? reason : "Der Gastgeber hat das Teilen beendet.");
					// The loop runs over a copy, so disconnecting players does not change the list
					// being iterated. The host is never kicked.
					for (var player : List.copyOf(server.getPlayerList().getPlayers())) {
						if (!server.isSingleplayerOwner(player.nameAndId())) {
							player.connection.disconnect(message);
						}
					}
					server.unpublishServer();
				}
				// session is already null at this point, so permissions() gives back the vanilla
				// levels that are sent here.
				refreshPermissions(server);
			} catch (RuntimeException e) {
				PrideRix.LOGGER.warn("Welt teilen: Beenden nicht ganz geklappt", e);
			}
		}
		StatusReporter.refresh(mc);
	}

	/** Der Gastgeber hat die Welt verlassen – die Sitzung wird abgeräumt, ohne den Server anzufassen. */
	public static void leftWorld(Minecraft mc) {
		Session s = session;
		if (s != null) {
			close(mc, s, null, false);
		}
	}

	/** Spielmodus und Cheats der Welt an die Einstellungen angleichen. */
	private static void applyWorldSettings(IntegratedServer server, Settings settings) {
		// A hardcore world's game mode is never changed. A null mode is skipped.
		if (settings.gameMode() != null && server.getDefaultGameType() != settings.gameMode() && !server.isHardcore()) {
			server.setWorldGameType(settings.gameMode());
		}
		if (server.getWorldData().isAllowCommands() != settings.cheats()) {
			server.setWorldAllowCommands(settings.cheats());
		}
	}

	/** Berechtigungsstufen aller Spieler neu senden. */
	private static void refreshPermissions(IntegratedServer server) {
		server.execute(() -> {
			PlayerList list = server.getPlayerList();
			for (ServerPlayer player : list.getPlayers()) {
				list.sendPlayerPermissionLevel(player);
			}
		});
	}

	private record TunnelEvents(Minecraft mc, Session s) implements WorldTunnel.Events {
		@Override
		public void ready(String address, String code) {
			mc.execute(() -> {
				if (session != s) {
					return;
				}
				// Only the first ready after CONNECTING shows the notification. A ready after a
				// reconnect just switches back to ONLINE without a notification.
				boolean first = state != State.ONLINE && state != State.RECONNECTING;
				s.address = address;
				state = State.ONLINE;
				notice = null;
				// Resetting to -1, a value no player count can have, forces the next tick to send
				// the count again over the new connection.
				lastPlayers = -1; // Spielerzahl beim nächsten Takt erneut senden
				if (first) {
					Notifications.show("welt-teilen", "Welt geteilt", "Adresse: " + normalizeAddress(address), null);
					PrideRix.LOGGER.info("Welt teilen: Welt ist geöffnet");
				}
				StatusReporter.refresh(mc);
			});
		}

		@Override
		public void rejected(String message) {
			mc.execute(() -> {
				if (session != s) {
					return;
				}
				error = message;
				close(mc, s, "Die Welt ist nicht mehr geteilt.");
				toast(mc, "Welt nicht mehr geteilt", message);
			});
		}

		@Override
		public void lost(int code, boolean retrying) {
			mc.execute(() -> {
				if (session != s) {
					return;
				}
				if (!retrying) {
					// Endgültig beendet: Grund nach dem Schließcode des Dienstes.
					String message;
					// Close codes from the service. Any code not listed, including 0, gets the
					// last message.
					switch (code) {
						case 4010 -> message = "Die Welt wurde beim Heldix-Dienst gelöscht.";
						case 4011 -> message = "Der Heldix-Dienst hat das Teilen beendet.";
						case 4001 -> message = "Dein Heldix-Konto wurde gelöscht – Teilen beendet.";
						case 4003 -> message = "Dein Heldix-Konto ist gesperrt – Teilen beendet.";
						default -> message = "Die Welt wurde in einem anderen Spiel geteilt – hier beendet.";
					}
					error = message;
					close(mc, s, "Der Gastgeber hat das Teilen beendet.");
					toast(mc, "Welt nicht mehr geteilt", error);
				} else {
					// Welt bleibt geöffnet, der Kanal versucht es neu.
					if (state == State.ONLINE) {
						state = State.RECONNECTING;
					}
					notice = "Verbindung zum Heldix-Dienst unterbrochen – neuer Versuch …";
				}
			});
		}

		@Override
		public void knock(String name) {
			mc.execute(() -> {
				if (session == s) {
					addKnock(name, false);
				}
			});
		}

		@Override
		public void members(JsonElement list) {
			// Gleich hier parsen, nicht erst im Client-Thread.
			List<WorldService.Member> parsed = WorldService.parseMembers(list);
			mc.execute(() -> {
				if (session != s) {
					return;
				}
				members = parsed; // Rollenaufhebung/-änderung live
				applyRoles(s);
			});
		}

		@Override
		public void settings(JsonElement json) {
			WorldService.World world = WorldService.world(json);
			if (world == null) {
				return;
			}
			mc.execute(() -> {
				if (session != s || !world.id().equals(s.worldId)) {
					return;
				}
				Settings old = s.settings;
				// The service carries only access, default role and player limit. Game mode and
				// cheats are kept from the local settings.
				Settings next = new Settings(world.access(), world.defaultRole(), world.maxPlayers(), old.gameMode(), old.cheats());
				// Settings is a record, so equals compares every field. An unchanged update does
				// not trigger applyRoles or a status refresh.
				if (next.equals(old)) {
					return;
				}
				s.settings = next;
				applyRoles(s);
				StatusReporter.refresh(mc);
			});
		}

		@Override
		public void stream(String kind, @Nullable String name) {
			// Anmeldungen merken; bei Unbekannten die Mitgliederliste nachziehen.
			if ("login".equals(kind) && name != null) {
				LOGINS.put(name.toLowerCase(Locale.ROOT), System.currentTimeMillis());
				if (memberByName(name) == null) {
					refreshMembers(); // neuer Gast → Mitgliederliste nachziehen
				}
			}
		}
	}

	/** Klopf-Tasten, LAN-Öffnung, abgelaufene Klopfer und Spielerzahl prüfen. */
	public static void tick(Minecraft mc) {
		// Keys are consumed on every tick, even without a session. With no fresh knock, the press
		// goes to the party prompt.
		while (PrideRix.knockAllowKey.consumeClick()) {
			Knock knock = currentKnock();
			if (knock != null) {
				allow(knock.name());
			} else {
				Party.promptYes(mc); // sonst gilt die Taste dem Gruppenbeitritt
			}
		}
		while (PrideRix.knockDenyKey.consumeClick()) {
			Knock knock = currentKnock();
			if (knock != null) {
				deny(knock.name());
			} else {
				Party.promptNo(mc);
			}
		}
		Session s = session;
		if (s == null) {
			return;
		}
		// A different or missing integrated server means the host has left. The session is cleared
		// without touching the server.
		if (mc.getSingleplayerServer() != s.server) {
			close(mc, s, null, false);
			return;
		}
		// Every 20th tick, which is one second at 20 ticks per second.
		if (++tickCounter % 20 != 0) {
			return; // nur jede Sekunde
		}
		// Wurde die LAN-Öffnung von außen abgedreht, ist das Teilen gestorben –
		// ehrlich beenden statt auf einer toten Adresse zu hängen.
		if (s.lanPort > 0 && !s.server.isPublished()) {
			error = "Die Welt ist nicht mehr im LAN geöffnet – Teilen beendet.";
			close(mc, s, null);
			toast(mc, "Teilen beendet", error);
			return;
		}
		long now = System.currentTimeMillis();
		// Uses >= so that a knock expires here exactly when knocks() stops showing it (<
		// KNOCK_MS).
		KNOCKS.removeIf(k -> now - k.at() >= KNOCK_MS);
		LOGINS.values().removeIf(at -> now - at > 60_000L);
		// Spielerzahl an den Dienst – nur bei Änderung.
		int count = s.server.getPlayerCount();
		// The count is only sent once the tunnel is ready. While the tunnel is down, lastPlayers
		// stays unchanged, so the send is retried every second.
		if (count != lastPlayers && s.tunnel != null && s.tunnel.ready()) {
			lastPlayers = count;
			JsonObject players = new JsonObject();
			players.addProperty("type", "players");
			players.addProperty("count", count);
			s.tunnel.send(players);
			StatusReporter.refresh(mc);
		}
	}

	private static void addKnock(String name, boolean local) {
		boolean fromService = !local;
		// A repeated knock by the same name (case-insensitive) removes the old entry and re-adds
		// it at the end, so it is never listed twice. Once any earlier knock came from the
		// service, the new one also counts as a service knock. Example: a service knock, then a
		// local login attempt, gives one entry with local=false, so allow() and deny() still
		// answer through the tunnel.
		for (Knock knock : KNOCKS) { // gleiche Person, zweiter Versuch: nachrutschen, nicht doppeln
			if (knock.name().equalsIgnoreCase(name)) {
				KNOCKS.remove(knock);
				fromService |= !knock.local();
			}
		}
		KNOCKS.add(new Knock(name, System.currentTimeMillis(), !fromService));
		// Removes the oldest knocks first, down to MAX_KNOCKS.
		while (KNOCKS.size() > MAX_KNOCKS) {
			KNOCKS.removeFirst();
		}
		PrideRix.LOGGER.info("Welt teilen: jemand klopft an");
	}

	/** Klopfenden in die Welt lassen. */
	public static void allow(String name) {
		Session s = session;
		// The knock is removed even if sharing has already ended.
		Knock knock = takeKnock(name);
		if (s == null || s.worldId == null) {
			return;
		}
		// A local knock, a missing knock, or a tunnel that is not ready all fall back to adding
		// the player as a member with the default role through the service.
		if (knock == null || knock.local() || s.tunnel == null || !s.tunnel.ready()) {
			// Kein Dienst-Klopfen oder Kanal gerade weg:
			// direkt als Mitglied mit der Standardrolle eintragen.
			WorldService.putMember(s.worldId, name, s.settings.defaultRole()).exceptionally(e -> {
				Minecraft.getInstance().execute(() -> toast(Minecraft.getInstance(), "Nicht erlaubt", WorldService.message(e)));
				return null;
			});
		} else {
			JsonObject message = new JsonObject();
			message.addProperty("type", "allow");
			message.addProperty("name", name);
			s.tunnel.send(message);
		}
		// Sofort sichtbar machen, bevor die Antwort des Dienstes kommt.
		List<WorldService.Member> list = new ArrayList<>(members);
		if (memberByName(name) == null) {
			list.add(new WorldService.Member(name, null, s.settings.defaultRole(), System.currentTimeMillis()));
		}
		members = List.copyOf(list);
		refreshMembersLater();
		toast(Minecraft.getInstance(), "Beitritt erlaubt", name + " kann jetzt in deine Welt.");
	}

	public static void deny(String name) {
		Session s = session;
		Knock knock = takeKnock(name);
		// A local knock, or a knock that no longer exists, is only removed from the list; nothing
		// is sent.
		if (s == null || knock == null || knock.local() || s.tunnel == null) {
			return; // lokale Klopfer brauchen keine Antwort an den Dienst
		}
		JsonObject message = new JsonObject();
		message.addProperty("type", "deny");
		message.addProperty("name", name);
		s.tunnel.send(message);
	}

	/**
	 * Every entry with a matching name is removed, and the last match is returned.
	 */
	private static @Nullable Knock takeKnock(String name) {
		Knock found = null;
		for (Knock knock : KNOCKS) {
			if (knock.name().equalsIgnoreCase(name)) {
				KNOCKS.remove(knock);
				found = knock;
			}
		}
		return found;
	}

	/** Mitgliederliste neu laden (nach Änderungen im Menü oder per Kanal-Hinweis). */
	public static CompletableFuture<Void> refreshMembers() {
		Session s = session;
		if (s == null || s.worldId == null) {
			return CompletableFuture.completedFuture(null);
		}
		return WorldService.members(s.worldId).thenAccept(list -> {
			if (session != s) {
				return;
			}
			members = list;
			Minecraft.getInstance().execute(() -> applyRoles(s));
		});
	}

	/** Nach kurzer Pause die Mitgliederliste einmal nachladen. */
	private static void refreshMembersLater() {
		Session s = session;
		if (s == null) {
			return;
		}
		CompletableFuture.delayedExecutor(1500, TimeUnit.MILLISECONDS).execute(() -> {
			if (session == s) {
				refreshMembers();
			}
		});
	}

	public static CompletableFuture<Void> invite(List<UUID> friends) {
		Session s = session;
		if (s == null || s.worldId == null) {
			return CompletableFuture.failedFuture(new Social.ServiceException("Die Welt ist nicht geteilt"));
		}
		return WorldService.invite(s.worldId, friends).thenCompose(ignored -> refreshMembers());
	}

	public static CompletableFuture<Void> putMember(String name, WorldService.Role role) {
		Session s = session;
		if (s == null || s.worldId == null) {
			return CompletableFuture.failedFuture(new Social.ServiceException("Die Welt ist nicht geteilt"));
		}
		return WorldService.putMember(s.worldId, name, role).thenCompose(ignored -> refreshMembers());
	}

	public static CompletableFuture<Void> removeMember(String name) {
		Session s = session;
		if (s == null || s.worldId == null) {
			return CompletableFuture.failedFuture(new Social.ServiceException("Die Welt ist nicht geteilt"));
		}
		// The kick check runs after the refresh, so roleOf sees the new list. With OPEN or FRIENDS
		// access, a removed player can still have a role and stays in.
		return WorldService.removeMember(s.worldId, name).thenCompose(ignored -> refreshMembers())
				.thenRun(() -> kickIfUnlisted(s, name));
	}

	/** Wer online ist, aber nicht mehr in die Welt darf, fliegt raus. */
	private static void kickIfUnlisted(Session s, String name) {
		IntegratedServer server = s.server;
		server.execute(() -> {
			if (session != s) {
				return;
			}
			var player = server.getPlayerList().getPlayerByName(name);
			if (player != null && !server.isSingleplayerOwner(player.nameAndId()) && roleOf(s, player.nameAndId()) == null) {
				player.connection.disconnect(Component.literal("Du bist in dieser Welt nicht mehr eingetragen."));
			}
		});
	}

	/** Dienst-Einstellungen der geteilten Welt ändern (Sichtbarkeit, Plätze, Standardrolle). */
	public static CompletableFuture<Void> update(Minecraft mc, Settings settings) {
		Session s = session;
		if (s == null || s.worldId == null) {
			return CompletableFuture.failedFuture(new Social.ServiceException("Die Welt ist nicht geteilt"));
		}
		// Local settings and the world's game mode and cheats change only after the service
		// accepts the update.
		return WorldService.update(s.worldId, null, settings.access(), settings.maxPlayers(), settings.defaultRole())
				.thenAccept(world -> mc.execute(() -> {
					if (session != s) {
						return;
					}
					s.settings = settings;
					applyWorldSettings(s.server, settings);
					applyRoles(s);
					StatusReporter.refresh(mc);
				}));
	}

	/** Spielermodi und Berechtigungsstufen an die Rollen angleichen. */
	private static void applyRoles(Session s) {
		IntegratedServer server = s.server;
		// Only the integrated server of this session is changed. The host's own game mode is left
		// alone.
		if (Minecraft.getInstance().getSingleplayerServer() != server) {
			return;
		}
		server.execute(() -> {
			if (session != s) {
				return;
			}
			PlayerList list = server.getPlayerList();
			for (ServerPlayer player : List.copyOf(list.getPlayers())) {
				if (server.isSingleplayerOwner(player.nameAndId())) {
					continue;
				}
				WorldService.Role role = roleOf(s, player.nameAndId());
				player.setGameMode(gameModeFor(s, role == null ? s.settings.defaultRole() : role));
				list.sendPlayerPermissionLevel(player);
			}
		});
	}

	/** Rolle, unter der der Spieler die Welt betreten darf – {@code null} = gar nicht. */
	private static WorldService.@Nullable Role roleOf(Session s, NameAndId who) {
		// An explicit membership always wins, even over OPEN access. With INVITED access, anyone
		// who is not a member gets null.
		WorldService.Member member = member(who);
		if (member != null) {
			return member.role();
		}
		Settings settings = s.settings;
		if (settings.access() == WorldService.Access.OPEN) {
			return settings.defaultRole();
		}
		if (settings.access() == WorldService.Access.FRIENDS && Social.isFriend(who.id())) {
			return settings.defaultRole();
		}
		return null;
	}

	private static WorldService.@Nullable Member member(NameAndId who) {
		for (WorldService.Member member : members) {
			// Members with a uuid match only by uuid. Members without one, such as entries added
			// by allow(), match by name, ignoring case.
			if (member.uuid() != null ? member.uuid().equals(who.id()) : member.name().equalsIgnoreCase(who.name())) {
				return member;
			}
		}
		return null;
	}

	private static WorldService.@Nullable Member memberByName(String name) {
		for (WorldService.Member member : members) {
			if (member.name().equalsIgnoreCase(name)) {
				return member;
			}
		}
		return null;
	}

	private static GameType gameModeFor(Session s, WorldService.Role role) {
		if (role == WorldService.Role.VISITOR) {
			// VISITOR is always ADVENTURE, whatever game mode the world uses.
			return GameType.ADVENTURE; // "Besucher" gucken nur – abbauen darf er nicht
		}
		GameType mode = s.settings.gameMode();
		return mode != null ? mode : s.server.getDefaultGameType();
	}

	// --- Minecraft-Seite ------------------

	/**
	 * Login: nur wer eine Rolle in der Welt hat, kommt hinein; alle anderen
	 * werden als Klopfer beim Gastgeber gemeldet.
	 *
	 * @return der Ablehnungstext für den Klopfer, sonst {@code null} (darf hinein)
	 */
	public static @Nullable Component loginDenied(IntegratedServer server, @Nullable NameAndId who) {
		Session s = session;
		if (s == null || s.server != server || who == null) {
			return null;
		}
		if (server.isSingleplayerOwner(who)) {
			return null;
		}
		// Schon zugelassen – kein Klopfen.
		if (roleOf(s, who) != null) {
			return null;
		}
		String name = who.name();
		// The knock is recorded on the client thread. The returned text asks the player to try
		// again after the host answers.
		Minecraft.getInstance().execute(() -> {
			if (session == s) {
				addKnock(name, true);
			}
		});
		return Component.literal("Du bist noch nicht eingeladen – " + s.hostName + " wurde gefragt. Versuch es gleich noch einmal.");
	}

	/**
	 * Berechtigungen: der Gastgeber ist Besitzer, Operatoren bekommen mindestens
	 * die Spielleiterstufe; sonst gilt die Vanilla-Stufe.
	 */
	public static LevelBasedPermissionSet permissions(LevelBasedPermissionSet vanilla, IntegratedServer server, @Nullable NameAndId who) {
		Session s = session;
		if (s == null || s.server != server || who == null) {
			return vanilla;
		}
		if (server.isSingleplayerOwner(who)) {
			return LevelBasedPermissionSet.OWNER;
		}
		// An OPERATOR is raised to GAMEMASTER. Levels that are already ADMIN or OWNER are never
		// lowered.
		if (roleOf(s, who) == WorldService.Role.OPERATOR && vanilla != LevelBasedPermissionSet.ADMIN && vanilla != LevelBasedPermissionSet.OWNER) {
			return LevelBasedPermissionSet.GAMEMASTER;
		}
		return vanilla;
	}

	/** PlayerList: Spielermodus beim Betreten nach der Rolle setzen. */
	public static void playerJoined(PlayerList list, @Nullable ServerPlayer player) {
		Session s = session;
		if (s == null || s.server != list.getServer() || player == null) {
			return;
		}
		if (s.server.isSingleplayerOwner(player.nameAndId())) {
			return;
		}
		WorldService.Role role = roleOf(s, player.nameAndId());
		player.setGameMode(gameModeFor(s, role == null ? s.settings.defaultRole() : role));
	}

	/** PlayerList: Platz-Limit der geteilten Welt statt des LAN-Standards. */
	public static int maxPlayers(int vanilla, IntegratedServer server) {
		Session s = session;
		// Used only for this session's server; other servers keep the vanilla limit.
		return s != null && s.server == server ? s.settings.maxPlayers() : vanilla;
	}

	/** Toast im Spiel; ohne geladene Welt (z.B. Verbindungsscreen) über {@link Invites}. */
	static void toast(Minecraft mc, String title, String message) {
		if (mc.level != null) {
			Notifications.show("welt-teilen", title, message, null);
		} else {
			Invites.toast(mc, title, message);
		}
	}
}
