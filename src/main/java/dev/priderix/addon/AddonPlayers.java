/*
 * Gives each add-on its own view of the shared player menu, marker store and voice link, tagging
 * every entry with the add-on's id and gating calls on whether the add-on is still active. Menu
 * entries and voice sinks come back as Registration handles built by registration(), and each
 * removes exactly the object it added. Voice reads return off, empty, false or null unless this
 * add-on has switched voice on for its id. Browser-link results leave the async completion through
 * deliver(), which moves them onto the client thread. release() clears all three stores by id and
 * is meant for when an add-on is unloaded.
 */
package dev.priderix.addon;

import dev.priderix.api.PlayerMarkers;
import dev.priderix.api.PlayerMenuEntry;
import dev.priderix.api.Registration;
import dev.priderix.api.VoiceChannel;
import dev.priderix.player.PlayerMarkerStore;
import dev.priderix.player.PlayerMenu;
import dev.priderix.social.Social;
import dev.priderix.voice.VoiceLink;

import java.time.Duration;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * PlayerMenu, PlayerMarkers and VoiceChannel, handed out per addon.
 *
 * <p>Menu entries, markers and voice state are kept under the add-on id, and
 * releasing an add-on clears everything stored under that id.
 */
final class AddonPlayers {

	private AddonPlayers() {
	}

	/** Drops whatever an add-on left in the shared stores. */
	static void release(LoadedAddon addon) {
		// Each store is cleared by the same id its entries were tagged with, so this also covers
		// entries whose Registration was never cancelled.
		final var id = addon.id();
		VoiceLink.forget(id);
		PlayerMarkerStore.forget(id);
		PlayerMenu.forget(id);
	}

	/**
	 * compareAndSet makes cancel.run execute at most once, even when cancel is called repeatedly
	 * or from several threads; isActive only reflects calls on this handle, not a later release().
	 */
	private static Registration registration(Runnable cancel) {
		final var active = new AtomicBoolean(true);
		return new Registration() {
			@Override public void cancel() {
				if (active.compareAndSet(true, false)) cancel.run();
			}
			@Override public boolean isActive() {
				return active.get();
			}
		};
	}

	/* ---------------------------------------------------------- PlayerMenu -- */

	static Registration addMenuEntry(LoadedAddon addon, PlayerMenuEntry entry) {
		Objects.requireNonNull(entry, "entry");
		// The entry carries the add-on id so PlayerMenu.forget can find it; each click re-checks
		// activity and goes through AddonManager.userAction with the menu's location.
		final var added = new PlayerMenu.AddonEntry(addon.id(), entry, (where, action) -> {
			if (addon.isActive()) AddonManager.userAction(addon, where, action);
		});
		PlayerMenu.add(added);
		// Removes this exact AddonEntry instance, so two identical entries from one add-on are
		// cancelled independently.
		return registration(() -> PlayerMenu.remove(added));
	}

	/* --------------------------------------------------------- PlayerMarkers -- */

	static PlayerMarkers markers(LoadedAddon addon) {
		return new PlayerMarkers() {
			// A null duration falls back to 1000 ms, and a five-second Duration becomes 5000. Once
			// the add-on is inactive, show calls are dropped.
			@Override public void show(UUID player, String icon, int rgb, Duration duration) {
				Objects.requireNonNull(player, "player");
				if (addon.isActive()) PlayerMarkerStore.show(addon.id(), player, icon, rgb,
						duration == null ? 1_000L : duration.toMillis());
			}
			@Override public void hide(UUID player) {
				// hide accepts null by ignoring it and works even for an inactive add-on, so
				// leftover markers can still be cleared.
				if (player != null) PlayerMarkerStore.hide(addon.id(), player);
			}
			@Override public void showAbove(UUID player, String icon, int rgb, Duration duration) {
				Objects.requireNonNull(player, "player");
				if (addon.isActive()) PlayerMarkerStore.showAbove(addon.id(), player, icon, rgb,
						duration == null ? 1_000L : duration.toMillis());
			}
		};
	}

	/* ---------------------------------------------------------- VoiceChannel -- */

	static VoiceChannel voice(LoadedAddon addon) {
		final var id = addon.id();
		return new VoiceChannel() {

			@Override public Status status() {
				// OFF whenever this add-on has not enabled voice; otherwise the shared link status
				// maps one to one onto the API enum.
				if (!VoiceLink.isActive(id)) return Status.OFF;
				return switch (VoiceLink.status()) {
					case OFF -> Status.OFF;
					case UNAVAILABLE -> Status.UNAVAILABLE;
					case CONNECTING -> Status.CONNECTING;
					case CONNECTED -> Status.CONNECTED;
				};
			}

			@Override public String statusText() {
				return VoiceLink.isActive(id) ? VoiceLink.statusText() : "Aus";
			}

			@Override public void setActive(boolean active) {
				// An inactive add-on can only switch voice off: setActive(true) is passed on as
				// false.
				VoiceLink.setActive(id, active && addon.isActive());
			}

			@Override public boolean isActive() {
				return VoiceLink.isActive(id);
			}

			@Override public void setFriendsOnly(boolean friendsOnly) {
				VoiceLink.setFriendsOnly(id, friendsOnly);
			}

			@Override public int range() {
				return VoiceLink.range();
			}

			@Override public int maxFrameSize() {
				return VoiceLink.maxFrameSize();
			}

			@Override public boolean send(byte[] frame, int length, boolean reliable) {
				// Like the other reads here, this short-circuits before touching the link when
				// this add-on's voice is off.
				return VoiceLink.isActive(id) && VoiceLink.send(frame, length, reliable);
			}

			@Override public Registration onFrame(FrameListener listener) {
				Objects.requireNonNull(listener, "listener");
				// The sink is tagged with the id, and frames stop reaching the listener as soon as
				// the add-on goes inactive, even before the sink is removed.
				final var sink = new VoiceLink.Sink(id, (sender, length, reliable, frame) -> {
					if (addon.isActive()) listener.onFrame(sender, length, reliable, frame);
				});
				VoiceLink.addSink(sink);
				return registration(() -> VoiceLink.removeSink(sink));
			}

			@Override public Set<UUID> peers() {
				return VoiceLink.isActive(id) ? VoiceLink.peers() : Set.of();
			}

			@Override public void setState(boolean muted, boolean deafened) {
				// No id is passed, so this changes the link-wide mute and deafen state rather than
				// a per-add-on one.
				if (addon.isActive()) VoiceLink.setState(muted, deafened);
			}

			@Override public boolean peerMuted(UUID player) {
				return VoiceLink.isActive(id) && VoiceLink.peerMuted(player);
			}

			@Override public boolean peerDeafened(UUID player) {
				return VoiceLink.isActive(id) && VoiceLink.peerDeafened(player);
			}

			@Override public void setGroup(String name, String password) {
				if (addon.isActive()) VoiceLink.setGroup(id, name, password);
			}

			@Override public String group() {
				return VoiceLink.isActive(id) ? VoiceLink.groupName() : null;
			}

			@Override public Set<UUID> groupMembers() {
				return VoiceLink.isActive(id) ? VoiceLink.groupMembers() : Set.of();
			}

			@Override public boolean groupsAvailable() {
				return VoiceLink.isActive(id) && VoiceLink.groupsAvailable();
			}

			@Override public String groupProblem() {
				return VoiceLink.isActive(id) ? VoiceLink.groupProblem() : null;
			}

			@Override public boolean isGuest(UUID participant) {
				return VoiceLink.isActive(id) && VoiceLink.isGuest(participant);
			}

			@Override public boolean inBrowser(UUID participant) {
				return VoiceLink.isActive(id) && VoiceLink.inBrowser(participant);
			}

			@Override public boolean guestsAvailable() {
				return VoiceLink.isActive(id) && VoiceLink.guestsAvailable();
			}

			@Override public void removeGuest(UUID guest) {
				// Needs an active add-on, voice enabled for this id and a non-null guest;
				// otherwise nothing happens.
				if (addon.isActive() && VoiceLink.isActive(id) && guest != null) VoiceLink.removeGuest(guest);
			}

			@Override public void createBrowserLink(Consumer<String> onLink, Consumer<String> onError) {
				Objects.requireNonNull(onLink, "onLink");
				Objects.requireNonNull(onError, "onError");
				// Callbacks must be non-null even when the call is then ignored for an inactive
				// add-on.
				if (!addon.isActive()) return;
				final var mc = Minecraft.getInstance();
				if (!VoiceLink.isActive(id)) {
					deliver(addon, mc, "createBrowserLink", onError, "Voice Chat ist aus – schalte ihn zuerst ein");
					return;
				}
				// LINKS holds the ids with a request in flight, so a second call while one is
				// pending gets the busy message instead of starting another request.
				if (!LINKS.add(id)) {
					deliver(addon, mc, "createBrowserLink", onError, "Der Link wird gerade erstellt …");
					return;
				}
				VoiceLink.createBrowserLink().whenComplete((invite, thrown) -> {
					// The id is released before delivery so the callback itself may request a new
					// link.
					LINKS.remove(id);
					if (thrown == null) {
						deliver(addon, mc, "createBrowserLink", onLink, invite.url());
						return;
					}
					// Failures wrapped in CompletionException are unwrapped; only a
					// ServiceException with a message shows its own text, and every other failure
					// gets the generic message.
					final var cause = thrown instanceof CompletionException && thrown.getCause() != null
							? thrown.getCause() : thrown;
					deliver(addon, mc, "createBrowserLink", onError,
							cause instanceof Social.ServiceException && cause.getMessage() != null
									? cause.getMessage() : "Dienst nicht erreichbar");
				});
			}
		};
	}

	/**
	 * Static and concurrent, so it is shared by all voice views and touched from completion
	 * threads.
	 */
	private static final java.util.Set<String> LINKS = ConcurrentHashMap.newKeySet();

	private static void deliver(LoadedAddon addon, Minecraft mc, String where,
								Consumer<String> callback, String value) {
		// The callback runs on the client thread, and activity is checked again there because the
		// add-on may be released while the task waits; anything thrown is reported under where.
		mc.execute(() -> {
			if (!addon.isActive()) return;
			try {
				callback.accept(value);
			} catch (Throwable t) {
				AddonManager.reportError(addon, where, t);
			}
		});
	}
}
