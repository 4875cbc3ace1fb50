package dev.priderix.account;

import dev.priderix.PrideRix;
import dev.priderix.cosmetic.Cosmetics;
import dev.priderix.social.Social;
import dev.priderix.ui.Shell;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/**
 * Kontowechsel im Spiel über den Launcher. Die Anfragen laufen über {@link LauncherLink}; dieser
 * Dienst reicht sie durch, führt den Wechsel aus ({@link SessionSwitcher}) und hält den Zustand
 * fürs UI.
 */
public final class AccountSwitcher {

	public enum Phase { IDLE, SIGNING_IN, SWITCHING, LEAVING }

	private static final Duration LIST_TIMEOUT = Duration.ofSeconds(10);
	private static final Duration SESSION_TIMEOUT = Duration.ofMinutes(3);
	/** Hinzufügen wartet auf den Sign-In im Launcher, daher lange Geduld. */
	private static final Duration SIGN_IN_TIMEOUT = Duration.ofMinutes(15);
	private static final long LEAVE_TIMEOUT_MS = 30_000;

	private static volatile List<LauncherAccount> accounts = List.of();
	private static volatile boolean loaded;
	private static volatile Phase phase = Phase.IDLE;
	private static volatile String status;
	private static volatile boolean statusError;
	private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
	private static boolean initialized;

	/** Das Konto, mit dem dieser Client-Start begann. */
	private static volatile UUID launchUuid;
	/** Im Launcher bestätigte Konten. Nur im Speicher – pro Client-Start wird wieder gefragt. */
	private static final java.util.Set<String> CONFIRMED =
		java.util.concurrent.ConcurrentHashMap.newKeySet();

	/** Ob das Vollbild verlassen wurde, um es danach wiederherzustellen. */
	private static boolean leftFullscreen;

	private AccountSwitcher() {}

	/** Einmalig; weitere Aufrufe tun nichts. */
	public static synchronized void init() {
		if (initialized) return;
		initialized = true;
		LauncherLink.onEvent(event -> {
			switch (event) {
				case "link.ready" -> onMain(() -> {
					// Only the first ready event sets this, so an account switched to later in
					// this run never counts as the launch account. Until then it is null and every
					// unconfirmed account needs confirmation.
					if (launchUuid == null) launchUuid = Minecraft.getInstance().getUser().getProfileId();
					refresh();
				});
				case "accounts.changed" -> onMain(AccountSwitcher::refresh);
				// loaded goes back to false so the UI shows "not loaded" instead of "no accounts".
				case "link.closed" -> onMain(() -> { accounts = List.of(); loaded = false; changed(); });
				default -> { }
			}
		});
		SessionSwitcher.onSwitched(user -> {
			Shell.forgetSkin();
			Social.accountChanged();
			// Noch beim Verbinden: die zwischengespeicherte eigene Kosmetik verwerfen.
			if (Social.state() == Social.State.CONNECTING) Cosmetics.forgetMine();
		});
		LauncherLink.start();
	}

	// ─── abfragbarer Zustand fürs UI ────────────────────────────────────

	public static boolean available() {
		return LauncherLink.ready() && LauncherLink.allowed();
	}

	/**
	 * Warum der Kontowechsel hier gerade nicht geht – als fertig formulierter UI-Text, oder
	 * {@code null}, wenn er geht.
	 */
	public static String unavailableReason() {
		return switch (LauncherLink.state()) {
			case OFF ->
				"Starte das Spiel über den PrideRix-Launcher, dann wechselst du hier zwischen "
					+ "deinen Konten.";
			case CONNECTING -> "Verbinde mit dem Launcher …";
			case CLOSED ->
				"Der Launcher ist nicht mehr verbunden. Starte das Spiel neu über den Launcher, "
					+ "um das Konto zu wechseln.";
			case READY -> LauncherLink.allowed()
				? null
				: "Kontowechsel im Spiel ist im Launcher ausgeschaltet "
					+ "(Einstellungen → Spiel → „Kontowechsel im Spiel erlauben“).";
		};
	}

	public static List<LauncherAccount> accounts() {
		return accounts;
	}

	/** Die Konten kamen an – auch wenn es keine sind. Wer „du hast noch keines" feststellen
	 * will, fragt hier, nicht über die leere Liste. */
	public static boolean loaded() {
		return loaded;
	}

	public static Phase phase() {
		return phase;
	}

	/** Meldung für die Oberfläche: Fortschritt, Fehler oder {@code null}. */
	public static String status() {
		return status;
	}

	public static boolean statusError() {
		return statusError;
	}

	/** Meldung wegräumen – aber nie während eines laufenden Wechsels. */
	public static void clearStatus() {
		// A running phase owns its progress text, so the UI must not clear it.
		if (phase != Phase.IDLE) return;
		status = null;
		statusError = false;
	}

	public static boolean isCurrent(LauncherAccount account) {
		return account.uuid().equals(Minecraft.getInstance().getUser().getProfileId());
	}

	/** Neu zu bestätigen: weder das Konto, mit dem Minecraft startete, noch in diesem
	 * Client-Start schon bestätigt. */
	public static boolean needsConfirmation(LauncherAccount account) {
		return !account.uuid().equals(launchUuid) && !CONFIRMED.contains(account.id());
	}

	/** Ob gerade ohne offene Welt gewechselt werden kann. */
	public static boolean canSwitchHere() {
		return SessionSwitcher.canSwitchNow(Minecraft.getInstance());
	}

	/** Listener: Konten geändert, Phase gewechselt. Gibt einen Abmelde-Schlüssel zurück. */
	public static Runnable addListener(Runnable listener) {
		LISTENERS.add(listener);
		// Calling the returned Runnable removes exactly this listener. Calling it again does
		// nothing.
		return () -> LISTENERS.remove(listener);
	}

	// ─── Aktionen ───────────────────────────────────────────────────────

	/** Kontoliste lesen. Fehler werden nur geloggt. */
	public static CompletableFuture<List<LauncherAccount>> refresh() {
		return LauncherLink.request("accounts.list", null, LIST_TIMEOUT)
			.thenApplyAsync(result -> {
				accounts = parseAccounts(result);
				loaded = true;
				changed();
				return accounts;
			}, AccountSwitcher::onMain)
			.whenComplete((list, error) -> {
				// The error is only logged here. The returned future still fails for any caller.
				if (error != null)
					PrideRix.LOGGER.info("Konten nicht geladen: {}", LauncherException.describe(error));
			});
	}

	/**
	 * Konto hinzufügen: der Launcher öffnet seinen Sign-In und legt das Konto an.
	 *
	 * @param switchAfter danach direkt dorthin wechseln (nur ohne offene Welt sinnvoll)
	 */
	public static CompletableFuture<LauncherAccount> addAccount(boolean switchAfter) {
		if (!available())
			return fail(new LauncherException("not_allowed", unavailableReason()));
		if (phase != Phase.IDLE) return busy();
		Minecraft mc = Minecraft.getInstance();
		// Vollbild verlassen, damit das Anmeldefenster des Launchers sichtbar ist; danach zurück.
		leaveFullscreen(mc);
		setPhase(Phase.SIGNING_IN, "Melde dich im Anmeldefenster von Microsoft an, das der Launcher geöffnet hat …", false);
		toast(mc, "Anmelden im Launcher", "Melde dich im Fenster von Microsoft an.");
		return LauncherLink.request("accounts.add", null, SIGN_IN_TIMEOUT)
			.thenApplyAsync(result -> {
				accounts = parseAccounts(result);
				loaded = true;
				LauncherAccount added = result.has("account")
					? LauncherAccount.fromJson(result.get("account")).orElse(null) : null;
				if (added == null)
					throw new CompletionException(new LauncherException("bad_response",
						"Der Launcher hat kein Konto zurückgegeben."));
				CONFIRMED.add(added.id()); // der Sign-In im Launcher bestätigt es
				return added;
			}, AccountSwitcher::onMain)
			.handleAsync((added, error) -> {
				restoreFullscreen(mc);
				if (error != null) {
					var failure = LauncherException.of(error);
					boolean cancelled = failure != null && failure.cancelled();
					setPhase(Phase.IDLE, cancelled ? "Anmeldung abgebrochen." : LauncherException.describe(error),
						!cancelled);
					// Rethrowing makes the returned future fail. An existing CompletionException
					// is passed on as is rather than wrapped twice.
					throw error instanceof CompletionException c ? c : new CompletionException(error);
				}
				setPhase(Phase.IDLE, null, false);
				// The phase is set back to IDLE first so that switchTo passes its busy check.
				// switchTo then sets SWITCHING itself.
				if (switchAfter && canSwitchHere() && !isCurrent(added)) switchTo(added);
				else if (!canSwitchHere()) {
					setPhase(Phase.IDLE, "„" + added.name() + "“ hinzugefügt – "
						+ "verlasse die Welt, um zu wechseln.", false);
				}
				return added;
			}, AccountSwitcher::onMain);
	}

	/** Zum Konto wechseln. Nur ohne offene Welt – {@link #leaveWorldAndSwitch} verlässt sie erst. */
	public static CompletableFuture<Void> switchTo(LauncherAccount account) {
		if (!available())
			return fail(new LauncherException("not_allowed", unavailableReason()));
		// leaveWorldAndSwitch sets LEAVING and then calls this method, so LEAVING has to be
		// accepted here. Otherwise the switch after leaving the world would reject itself as busy.
		if (phase != Phase.IDLE && phase != Phase.LEAVING) return busy();
		Minecraft mc = Minecraft.getInstance();
		if (!SessionSwitcher.canSwitchNow(mc))
			return fail(new LauncherException("in_world", "Verlasse zuerst die Welt, um das Konto zu wechseln."));
		if (isCurrent(account)) {
			// The world was left for an account that is already active. No switch will run, so
			// LEAVING has to be reset here or the UI stays stuck.
			if (phase == Phase.LEAVING) setPhase(Phase.IDLE, null, false);
			return CompletableFuture.completedFuture(null);
		}
		var unsupported = SessionSwitcher.unsupported();
		if (unsupported.isPresent())
			return fail(new LauncherException("unsupported", unsupported.get()));

		// Noch unbestätigte Konten müssen im Launcher-Fenster bestätigt werden.
		boolean confirm = needsConfirmation(account);
		if (confirm) {
			leaveFullscreen(mc);
			setPhase(Phase.SWITCHING, "Bestätige den Wechsel zu " + account.name() + " im Fenster des Launchers …", false);
			toast(mc, "Bestätigen im Launcher", "Wechsel zu " + account.name() + " im Launcher-Fenster bestätigen.");
		} else {
			setPhase(Phase.SWITCHING, "Wechsle zu " + account.name() + " …", false);
		}

		var params = new com.google.gson.JsonObject();
		params.addProperty("account", account.id());
		return LauncherLink.request("accounts.session", params, SESSION_TIMEOUT)
			// Sitzung auf dem Spiel-Thread anwenden.
			.thenComposeAsync(result -> {
				restoreFullscreen(mc);
				// Only reached on a successful answer, so an account whose confirmation failed
				// stays unconfirmed.
				CONFIRMED.add(account.id()); // der Launcher hat gerade bestätigt
				try {
					return SessionSwitcher.apply(mc, LauncherSession.fromJson(result, account));
				} catch (LauncherException e) {
					return CompletableFuture.failedFuture(e);
				}
			}, AccountSwitcher::onMain)
			.handleAsync((ignored, error) -> {
				// Also covers the failure path, where the step above never ran. The leftFullscreen
				// flag makes a second call do nothing.
				restoreFullscreen(mc);
				if (error != null) {
					setPhase(Phase.IDLE, LauncherException.describe(error), true);
					throw error instanceof CompletionException c ? c : new CompletionException(error);
				}
				setPhase(Phase.IDLE, null, false);
				toast(mc, "Konto gewechselt", "Du spielst jetzt als " + account.name() + ".");
				refreshScreen(mc);
				// Aktiv-Markierung im Launcher mitziehen – nicht die Oberfläche blockieren.
				LauncherLink.request("accounts.setActive", params, LIST_TIMEOUT)
					.thenAcceptAsync(r -> { accounts = parseAccounts(r); changed(); }, AccountSwitcher::onMain)
					.exceptionally(e -> {
						PrideRix.LOGGER.info("Konto im Launcher nicht aktiv gesetzt: {}", LauncherException.describe(e));
						return null;
					});
				return null;
			}, AccountSwitcher::onMain);
	}

	/**
	 * Welt verlassen und danach direkt zum Konto wechseln.
	 */
	public static CompletableFuture<Void> leaveWorldAndSwitch(LauncherAccount account) {
		if (!available())
			return fail(new LauncherException("not_allowed", unavailableReason()));
		if (phase != Phase.IDLE) return busy();
		Minecraft mc = Minecraft.getInstance();
		if (SessionSwitcher.canSwitchNow(mc)) return switchTo(account);
		setPhase(Phase.LEAVING, "Verlasse die Welt …", false);

		CompletableFuture<Void> left = new CompletableFuture<>();
		onMain(() -> {
			try {
				if (mc.level != null) {
					mc.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
				}
				// The deadline is fixed once, when leaving starts, so every 100 ms recheck
				// measures against the same 30 s.
				waitOutsideWorld(mc, System.currentTimeMillis() + LEAVE_TIMEOUT_MS, left);
			} catch (RuntimeException e) {
				left.completeExceptionally(e);
			}
		});
		return left
			.thenCompose(ignored -> switchTo(account))
			.whenComplete((ignored, error) -> {
				// Only reset while still LEAVING. Once switchTo has taken over, its own handler
				// has already set IDLE with the right message, and that must not be overwritten.
				if (error != null && phase == Phase.LEAVING) {
					onMain(() -> setPhase(Phase.IDLE, LauncherException.describe(error), true));
				}
			});
	}

	/** Alle 100 ms prüfen, bis die Welt verlassen ist oder die Frist abläuft. */
	private static void waitOutsideWorld(Minecraft mc, long deadline, CompletableFuture<Void> done) {
		if (SessionSwitcher.canSwitchNow(mc)) {
			done.complete(null);
			return;
		}
		// Strictly after the deadline, so one more check still runs exactly at the deadline.
		if (System.currentTimeMillis() > deadline) {
			done.completeExceptionally(new LauncherException("in_world",
				"Die Welt ließ sich nicht verlassen."));
			return;
		}
		// Warten, ohne den Spiel-Thread aufzuhalten – und dann erneut prüfen.
		java.util.concurrent.CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
			.execute(() -> onMain(() -> waitOutsideWorld(mc, deadline, done)));
	}

	/** Vollbild aufgeben, solange das Fenster des Launchers offen ist. */
	private static void leaveFullscreen(Minecraft mc) {
		// Only remembers leaving if the game really was in fullscreen, so restoring never turns on
		// a fullscreen the player didn't have.
		if (leftFullscreen || !mc.options.fullscreen().get()) return;
		leftFullscreen = true;
		mc.getWindow().setFullscreen(false);
	}

	private static void restoreFullscreen(Minecraft mc) {
		if (!leftFullscreen) return;
		leftFullscreen = false;
		// Checked again because the player may have turned fullscreen off in the meantime.
		if (mc.options.fullscreen().get()) mc.getWindow().setFullscreen(true);
	}

	/**
	 * Frische Sitzung direkt anzeigen: offene Oberflächen zeigen sonst noch den alten Namen.
	 */
	private static void refreshScreen(Minecraft mc) {
		var screen = mc.gui.screen();
		if (screen instanceof TitleScreen) {
			// A new title screen picks up the new name. The old one would keep showing the
			// previous account.
			mc.gui.setScreen(new TitleScreen()); // frisches Hauptmenü liest den neuen Namen
		} else if (screen != null) {
			// Andere Menüs einmal neu aufbauen, damit sie die frische Sitzung zeigen.
			screen.resize(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
		}
	}

	private static void toast(Minecraft mc, String title, String message) {
		SystemToast.addOrUpdate(mc.gui.toastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
			Component.literal(title),
			Component.literal(message));
	}

	// ─── intern ─────────────────────────────────────────────────────────

	private static List<LauncherAccount> parseAccounts(com.google.gson.JsonObject result) {
		LauncherLink.updateAllowed(result);
		com.google.gson.JsonElement list = result.get("accounts");
		// If there is no array, the previous list is kept, but updateAllowed above has still been
		// applied.
		if (list == null || !list.isJsonArray()) return accounts;
		var out = new java.util.ArrayList<LauncherAccount>();
		var array = list.getAsJsonArray();
		// At most 100 entries are read; any beyond that are dropped.
		for (int i = 0; i < Math.min(array.size(), 100); i++) {
			LauncherAccount.fromJson(array.get(i))
				// Offline-Konten nur, wenn der Launcher sie erlaubt.
				.filter(a -> !a.offline() || LauncherLink.offlineAllowed())
				.ifPresent(out::add);
		}
		// The list is immutable, so readers of the volatile field can share it without copying.
		return List.copyOf(out);
	}

	private static void setPhase(Phase next, String text, boolean error) {
		phase = next;
		status = text;
		statusError = error;
		changed();
	}

	private static void changed() {
		for (Runnable listener : LISTENERS) {
			// A failing listener is logged and skipped, so the remaining listeners still run.
			try { listener.run(); }
			catch (RuntimeException e) { PrideRix.LOGGER.warn("Konto-Wechsel: Fehler in der Oberfläche", e); }
		}
	}

	/** Auf dem Spiel-Thread ausführen; solange Minecraft noch nicht steht, alle 200 ms erneut versuchen. */
	private static void onMain(Runnable task) {
		Minecraft mc = Minecraft.getInstance();
		// The instance can still be null early during startup. In that case this retries every 200
		// ms instead of dropping the task.
		if (mc == null) {
			CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS)
				.execute(() -> onMain(task));
			return;
		}
		mc.execute(task);
	}

	private static <T> CompletableFuture<T> busy() {
		return CompletableFuture.failedFuture(
			new LauncherException("switching", "Einen Moment – es läuft schon ein Kontowechsel."));
	}

	private static <T> CompletableFuture<T> fail(LauncherException error) {
		// Sets only the message and leaves the phase untouched, since nothing was started.
		status = error.getMessage();
		statusError = true;
		changed();
		return CompletableFuture.failedFuture(error);
	}
}
