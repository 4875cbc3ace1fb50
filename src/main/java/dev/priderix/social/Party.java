/*
 * Mirrors the caller's party on a remote service into static, volatile state that UI code reads
 * and that network work updates. Requests go through run() on Social.NET and feed the service's
 * reply into applyParty or applyInvites. Push messages arrive through onParty, onInvite, onChat
 * and onFollow. Updates to the snapshot, invites, chat and follow bump a shared changes counter so
 * readers can notice them. prompt() offers one question at a time, a fresh follow before the
 * newest invite. join() checks an address, leaves the current world and connects.
 */
package dev.priderix.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.priderix.PrideRix;
import dev.priderix.config.HeldixConfig;
import dev.priderix.hud.Notifications;
import dev.priderix.screen.ShellScreen;
import dev.priderix.share.WorldShare;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/** Heldix party. The client mirrors snapshots from the service. */
public final class Party {
	/**
	 * Used as the member limit when a party snapshot carries no usable max.
	 */
	public static final int MAX_MEMBERS = 8;
	public static final int CHAT_MAX = 500;

	/**
	 * How long a follow or an invite may be offered by prompt(), counted from the follow's time or
	 * from inviteShownAt.
	 */
	private static final long PROMPT_MS = 30_000;
	/**
	 * A follow lives 5 × 60,000 = 300,000 ms; after that follow() ignores it and tick() drops it.
	 */
	private static final long FOLLOW_MS = 5 * 60_000;
	/**
	 * Party ids are exactly 32 lowercase hex characters; they are checked before being put into a
	 * request path.
	 */
	private static final Pattern PARTY_ID = Pattern.compile("^[0-9a-f]{32}$");
	private static final Pattern GROUP = Pattern.compile("^[0-9a-f]{64}$");
	/**
	 * Case-insensitive host of letters, digits, dots and hyphens (1–253 chars) with an optional
	 * 1–5 digit port, e.g. "mc.host.test:25566" matches but "a b" or "host:123456" does not.
	 */
	private static final Pattern ADDRESS = Pattern.compile("(?i)^[a-z0-9.-]{1,253}(:\\d{1,5})?$");

	/** Where a party stands now — a server or a shared world. */
	public record Location(String kind, String target, String address, String title) {
		/**
		 * Only kind "world" counts as a shared world; every other kind is shown as a server.
		 */
		public boolean world() {
			return "world".equals(kind);
		}

		public String shown() {
			return world() ? "Welt „" + title + "“" : title;
		}
	}

	public record Member(UUID uuid, String name, boolean leader, boolean online, boolean away, long awayUntil,
			String state, Location location, long joined) {
		/** Present-tense location line for this member. */
		public String where() {
			// Checked in order: away beats offline, offline beats a known location, and only then
			// is the coarse state string used.
			if (away)
				return "Kurz weg";
			if (!online)
				return "Nicht im Spiel";
			if (location != null)
				return location.world() ? "In der Welt „" + location.title() + "“" : "Auf " + location.title();
			// A null state is mapped to "" so the switch cannot fail and falls through to the
			// default line.
			return switch (state == null ? "" : state) {
				case "menu" -> "Im Hauptmenü";
				case "singleplayer" -> "Einzelspieler";
				case "multiplayer" -> "Auf einem Server";
				case "realms" -> "Auf Realms";
				case "lan" -> "Im LAN";
				default -> "Im Spiel";
			};
		}
	}

	public record Pending(UUID uuid, String name, UUID by, long at, long expires) {
	}

	public record State(String id, UUID leader, long created, int max, List<Member> members, List<Pending> invites,
			Location target, String voiceGroup, String voiceServer) {
		/**
		 * Linear scan over the members; returns null when the uuid is not among them.
		 */
		public Member member(UUID uuid) {
			for (Member member : members) {
				if (member.uuid().equals(uuid))
					return member;
			}
			return null;
		}

		public Member leaderMember() {
			return member(leader);
		}

		public boolean pending(UUID uuid) {
			for (Pending pending : invites) {
				if (pending.uuid().equals(uuid))
					return true;
			}
			return false;
		}
	}

	public record Invite(String party, UUID fromUuid, String fromName, UUID leaderUuid, String leaderName, int members,
			long at, long expires, boolean quiet) {
	}

	public record ChatMessage(long id, UUID from, String name, String text, long at) {
		public boolean mine() {
			// Compares the sender with the local profile id; a message without a sender is never
			// counted as our own.
			return from != null && from.equals(Minecraft.getInstance().getUser().getProfileId());
		}
	}

	/** A followable move: the party leader is somewhere else. */
	public record Follow(String party, UUID leaderUuid, String leaderName, Location target, long at) {
	}

	/** What the confirm prompt offers; exactly one of the fields is set. */
	public record Prompt(Follow follow, Invite invite) {
	}

	/**
	 * Lets the request lambdas throw checked exceptions so run() can turn them into a failed
	 * future.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * null means we are not in a party; replaced as a whole, never mutated.
	 */
	private static volatile State party;
	private static volatile List<Invite> invites = List.of();
	/**
	 * Copy-on-write so the UI can iterate while the network thread adds; load() and addChat() keep
	 * it at 50 entries at most.
	 */
	private static final List<ChatMessage> CHAT = new CopyOnWriteArrayList<>();
	private static volatile Follow follow;
	/**
	 * Party id of the invite last answered; prompt() stays silent while the newest invite comes
	 * from that party.
	 */
	private static volatile String dismissedInvite;
	/**
	 * Compared by identity in prompt(), so a new Follow record for the same target is offered
	 * again.
	 */
	private static volatile Follow dismissedFollow;
	/**
	 * Start of the PROMPT_MS window in which the newest invite may be prompted.
	 */
	private static volatile long inviteShownAt;
	private static volatile int unreadChat;
	private static volatile boolean viewingChat;
	/**
	 * Set when GET /v1/party answers 404; available() then reports false and run() rewrites later
	 * 404 failures.
	 */
	private static volatile boolean missing;
	/**
	 * True while our own leave request runs, so applyParty does not announce the end of a party we
	 * left ourselves.
	 */
	private static volatile boolean leaving;
	private static volatile int changes;
	private static volatile int joins;
	private static volatile String lastJoin;
	private static volatile boolean testNoConnect;

	private Party() {
	}

	/**
	 * Requires the friends feature from Social and a service that knows the party endpoints.
	 */
	public static boolean available() {
		return Social.friends2() && !missing;
	}

	public static State party() {
		return party;
	}

	public static boolean active() {
		return party != null;
	}

	public static List<Invite> invites() {
		long now = System.currentTimeMillis();
		// An expiry of zero or below means no expiry; e.g. expires 1000 with now 2000 is filtered
		// out, expires 0 stays.
		return invites.stream().filter(invite -> invite.expires() <= 0 || invite.expires() > now).toList();
	}

	public static List<ChatMessage> chat() {
		// Returns a snapshot so callers cannot change the internal list.
		return List.copyOf(CHAT);
	}

	public static int unreadChat() {
		return unreadChat;
	}

	public static int changes() {
		return changes;
	}

	public static boolean isLeader() {
		State party = Party.party;
		return party != null && party.leader().equals(self());
	}

	public static boolean contains(UUID user) {
		State party = Party.party;
		// Pending invitees count as contained, so they cannot be invited twice.
		return party != null && (party.member(user) != null || party.pending(user));
	}

	public static boolean canInvite(UUID friend) {
		if (!available() || friend == null)
			return false;
		State party = Party.party;
		if (party == null)
			return true;
		// Without a party any friend can be invited; inside one only the leader may, only for
		// someone neither member nor invited, and only below max, e.g. 8 members with max 8 gives
		// false.
		return party.leader().equals(self()) && !contains(friend) && party.members().size() < party.max();
	}

	public static void setViewingChat(boolean viewing) {
		// Opening the chat view marks everything read; closing it leaves the counter at zero until
		// new messages arrive.
		viewingChat = viewing;
		if (viewing)
			unreadChat = 0;
	}

	/** The live follow, unless we are already on that spot. */
	public static Follow follow() {
		Follow follow = Party.follow;
		// Expires by age here as well, because tick() only clears the field when it runs.
		if (follow == null || System.currentTimeMillis() - follow.at() > FOLLOW_MS)
			return null;
		return atLocation(follow.target()) ? null : follow;
	}

	/** Where the leader stands, for the members who stayed put. */
	public static Location leaderTarget() {
		State party = Party.party;
		// The leader never gets a target to go to; members get none once they are already there.
		if (party == null || party.target() == null || party.leader().equals(self()))
			return null;
		return atLocation(party.target()) ? null : party.target();
	}

	/** Is this client standing where the party target is? */
	public static boolean atLocation(Location location) {
		if (location == null)
			return false;
		State party = Party.party;
		Member me = party == null ? null : party.member(self());
		// First trusts our own member entry from the service (addresses are stored lowercased by
		// location()), then falls back to the live connection, where normalize() drops the default
		// port so "host:25565" matches "host".
		if (me != null && me.location() != null && me.location().address().equalsIgnoreCase(location.address()))
			return true;
		String here = currentAddress(Minecraft.getInstance());
		return here != null && here.equals(normalize(location.address()));
	}

	/** The voice group for the given server, unless the party's group is bound to another server. */
	public static String voiceGroup(String server) {
		State party = Party.party;
		if (party == null || party.voiceGroup() == null || server == null)
			return null;
		// A group bound to one server is only handed out for that server; both sides are
		// normalized, so "a:25565" and "a" compare equal.
		if (party.voiceServer() != null && !normalize(party.voiceServer()).equals(normalize(server)))
			return null;
		return party.voiceGroup();
	}

	/** Party summary: size, max and whether we lead. */
	public static JsonObject statusJson() {
		State party = Party.party;
		if (party == null)
			return null;
		JsonObject json = new JsonObject();
		json.addProperty("size", party.members().size());
		json.addProperty("max", party.max());
		json.addProperty("leader", party.leader().equals(self()));
		return json;
	}

	/** The one thing currently asking for an answer — follow before invite. */
	public static Prompt prompt() {
		long now = System.currentTimeMillis();
		Follow follow = follow();
		// follow() already excludes stale follows and ones we are standing at; here a follow also
		// needs to be undismissed, under 30 s old, and quiet mode off.
		if (follow != null && follow != dismissedFollow && now - follow.at() < PROMPT_MS && !Social.quiet())
			return new Prompt(follow, null);
		List<Invite> open = invites();
		if (!open.isEmpty()) {
			// applyInvites sorts by time ascending and accept() keeps that order, so the last
			// entry is the newest invite.
			Invite newest = open.getLast();
			// When the newest invite is suppressed, older open invites are not offered either;
			// e.g. 31 s after inviteShownAt nothing is prompted.
			if (newest.quiet() || Social.quiet() || newest.party().equals(dismissedInvite)
					|| now - inviteShownAt >= PROMPT_MS)
				return null;
			return new Prompt(null, newest);
		}
		return null;
	}

	/**
	 * Each answer is recorded as dismissed before acting, so the same prompt is not shown again
	 * while the action runs.
	 */
	public static boolean promptYes(Minecraft client) {
		Prompt prompt = prompt();
		if (prompt == null)
			return false;
		if (prompt.follow() != null) {
			dismissedFollow = prompt.follow();
			join(client, prompt.follow().target());
		} else {
			dismissedInvite = prompt.invite().party();
			// The future completes on the network thread; client.execute moves the notification
			// onto the game thread.
			accept(prompt.invite().party()).whenComplete((result, error) -> client.execute(() -> {
				if (error != null)
					notify(client, "Party", Invites.message(error));
				else
					notify(client, "Party beigetreten",
							"Du bist jetzt in der Party von " + prompt.invite().leaderName() + ".");
			}));
		}
		return true;
	}

	public static boolean promptNo(Minecraft client) {
		Prompt prompt = prompt();
		if (prompt == null)
			return false;
		// Declining a follow is only remembered locally; declining an invite also tells the
		// service.
		if (prompt.follow() != null) {
			dismissedFollow = prompt.follow();
		} else {
			dismissedInvite = prompt.invite().party();
			decline(prompt.invite().party());
		}
		return true;
	}

	static void load() {
		try {
			// The fourth argument is passed as true on every request in this class.
			JsonObject json = Social.call("GET", "/v1/party", null, true);
			missing = false;
			// applyParty runs before the chat is filled because it clears CHAT whenever the party
			// id changes; filling afterwards keeps the loaded history.
			applyParty(json.get("party"), null, true);
			applyInvites(json);
			JsonElement element = json.get("party");
			if (element != null && element.isJsonObject()) {
				List<ChatMessage> list = new ArrayList<>();
				for (JsonElement entry : Social.array(element.getAsJsonObject(), "chat")) {
					ChatMessage message = chatMessage(entry);
					if (message != null)
						list.add(message);
				}
				CHAT.clear();
				// Keeps only the newest 50, e.g. 70 loaded messages leave entries 20 to 69.
				CHAT.addAll(list.size() > 50 ? list.subList(list.size() - 50, list.size()) : list);
			}
			changes++;
		} catch (Social.ServiceException e) {
			// A 404 here means the service lacks the party endpoints, which disables the feature
			// via available().
			if (e.status() == 404)
				missing = true;
			PrideRix.LOGGER.info("Heldix-Dienst: Party nicht geladen ({})", e.getMessage());
		} catch (Exception e) {
			PrideRix.LOGGER.info("Heldix-Dienst: Party nicht geladen ({})", e.toString());
		}
	}

	public static CompletableFuture<Void> refresh() {
		return run(Party::load);
	}

	public static CompletableFuture<Void> invite(UUID friend) {
		JsonObject body = new JsonObject();
		body.addProperty("uuid", Social.compact(friend));
		// The service answers with the updated party; notify is false, so our own action raises no
		// join or leader notices.
		return run(() -> applyParty(Social.call("POST", "/v1/party/invite", body, true).get("party"), null, false));
	}

	public static CompletableFuture<Void> revoke(UUID friend) {
		return run(() -> applyParty(
				Social.call("DELETE", "/v1/party/invites/" + Social.compact(friend), null, true).get("party"), null,
				false));
	}

	public static CompletableFuture<Void> accept(String partyId) {
		// The id is checked before it is spliced into the URL path, and the call fails without
		// contacting the service otherwise.
		if (!PARTY_ID.matcher(partyId).matches())
			return CompletableFuture.failedFuture(new Social.ServiceException("Ungültige Party"));
		return run(() -> {
			applyParty(Social.call("POST", "/v1/party/" + partyId + "/accept", new JsonObject(), true).get("party"),
					null, false);
			// Drops the accepted invite locally, then reloads the whole party including its chat
			// history.
			invites = invites.stream().filter(invite -> !invite.party().equals(partyId)).toList();
			load();
		});
	}

	public static CompletableFuture<Void> decline(String partyId) {
		if (!PARTY_ID.matcher(partyId).matches())
			return CompletableFuture.failedFuture(new Social.ServiceException("Ungültige Party"));
		// The decline reply carries the remaining invites, which replace the local list.
		return run(() -> applyInvites(
				Social.call("POST", "/v1/party/" + partyId + "/decline", new JsonObject(), true)));
	}

	public static CompletableFuture<Void> leave() {
		// Set on the caller's thread before the request is queued, so a push that ends the party
		// during the call is not announced.
		leaving = true;
		return run(() -> {
			try {
				Social.call("POST", "/v1/party/leave", new JsonObject(), true);
				applyParty(null, "left", false);
			} finally {
				leaving = false;
			}
		});
	}

	public static CompletableFuture<Void> kick(UUID member) {
		return run(() -> applyParty(
				Social.call("DELETE", "/v1/party/members/" + Social.compact(member), null, true).get("party"), null,
				false));
	}

	public static CompletableFuture<Void> promote(UUID member) {
		JsonObject body = new JsonObject();
		body.addProperty("uuid", Social.compact(member));
		return run(() -> applyParty(Social.call("POST", "/v1/party/leader", body, true).get("party"), null, false));
	}

	public static CompletableFuture<Void> sendChat(String text) {
		JsonObject body = new JsonObject();
		body.addProperty("text", text.strip());
		return run(() -> {
			// The server's echo goes through addChat, which ignores an id it already has, so the
			// same message arriving via onChat is not stored twice.
			ChatMessage message = chatMessage(Social.call("POST", "/v1/party/chat", body, true).get("message"));
			if (message != null)
				addChat(message);
		});
	}

	static void onParty(JsonObject message) {
		// Any party push proves the service supports parties, so the 404 flag is lifted.
		missing = false;
		applyParty(message.get("party"), Social.string(message, "reason"), true);
	}

	static void onInvite(JsonObject message) {
		missing = false;
		applyInvites(message);
		JsonElement element = message.get("invite");
		Invite invite = element != null && element.isJsonObject() ? invite(element.getAsJsonObject()) : null;
		// The invite list is updated even for quiet invites; only the toast and prompt window are
		// skipped.
		if (invite == null || invite.quiet() || Social.quiet())
			return;
		// Restarts the 30 s prompt window and clears an earlier dismissal so the new invite can be
		// prompted.
		inviteShownAt = System.currentTimeMillis();
		dismissedInvite = null;
		Minecraft client = Minecraft.getInstance();
		client.execute(() -> {
			// Toasts only outside a world; in a world the invite stays reachable through prompt().
			if (client.level == null)
				Invites.toast(client, invite.fromName() + " lädt dich in die Party ein",
						invite.members() + (invite.members() == 1 ? " Mitglied" : " Mitglieder")
								+ " · Annehmen: Heldix-Menü → Freunde → Party");
		});
	}

	static void onChat(JsonObject message) {
		State party = Party.party;
		String id = Social.string(message, "party");
		ChatMessage chat = chatMessage(message.get("message"));
		// Messages for another party, or when we are in none, are dropped.
		if (chat == null || party == null || !party.id().equals(id))
			return;
		// Duplicates and our own messages neither count as unread nor notify.
		if (!addChat(chat) || chat.mine())
			return;
		if (!viewingChat)
			unreadChat++;
		if (!viewingChat && !Social.quiet()) {
			Minecraft client = Minecraft.getInstance();
			client.execute(() -> {
				if (client.level != null)
					Notifications.show("party-chat", "Party · " + chat.name(), chat.text(), null);
			});
		}
	}

	static void onFollow(JsonObject message) {
		State party = Party.party;
		String id = Social.string(message, "party");
		JsonObject leader = message.has("leader") && message.get("leader").isJsonObject()
				? message.getAsJsonObject("leader") : new JsonObject();
		Location target = location(message.get("target"));
		// A follow is only kept for our current party and a parsable target.
		if (party == null || !party.id().equals(id) || target == null)
			return;
		Follow next = new Follow(id, Social.uuid(Social.string(leader, "uuid")),
				name(Social.string(leader, "name")), target, System.currentTimeMillis());
		follow = next;
		changes++;
		Minecraft client = Minecraft.getInstance();
		client.execute(() -> {
			// Runs on the game thread; nothing happens when we are already at the target.
			if (atLocation(target))
				return;
			// Auto-follow is marked dismissed before joining so prompt() will not offer the same
			// move afterwards.
			if (HeldixConfig.get().partyAutoFollow && canAutoFollow(client)) {
				dismissedFollow = next;
				join(client, target);
			} else if (client.level == null && !Social.quiet()) {
				Invites.toast(client, next.leaderName() + " ist "
						+ (target.world() ? "in der " + target.shown() : "auf " + target.title()),
						"Beitreten: Heldix-Menü → Freunde → Party");
			}
		});
	}

	public static boolean canAutoFollow(Minecraft client) {
		// Only allowed from the title, shell or server list screen with no world loaded, so no
		// running game is left without asking.
		if (client.level != null || client.player != null)
			return false;
		Screen screen = client.gui.screen();
		return screen instanceof TitleScreen || screen instanceof ShellScreen
				|| screen instanceof JoinMultiplayerScreen;
	}

	/** Connect to the location's address, leaving the current world first. */
	public static void join(Minecraft client, Location location) {
		String address = location == null ? null : location.address();
		// Checked by this class's own pattern and by the game's address parser before any
		// connection attempt.
		if (address == null || !ADDRESS.matcher(address).matches() || !ServerAddress.isValidAddress(address)) {
			notify(client, "Beitreten nicht möglich", "Die Adresse ist ungültig.");
			return;
		}
		joins++;
		lastJoin = address.toLowerCase(Locale.ROOT);
		PrideRix.LOGGER.info("Party: Beitreten ({})", location.world() ? "geteilte Welt" : "Server");
		// In test mode the join is recorded but no connection is made.
		if (testNoConnect)
			return;
		ServerData server = new ServerData(
				location.title() == null ? address : location.title(), address, ServerData.Type.OTHER);
		// The current world is left first so the connect screen starts from a clean client.
		if (client.level != null)
			client.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
		// The title screen is passed as the parent screen for the connect screen.
		ConnectScreen.startConnecting(new TitleScreen(), client, ServerAddress.parseString(address), server,
				false, null);
	}

	static void tick(Minecraft client) {
		Follow follow = Party.follow;
		// Drops an expired follow so it no longer holds memory; follow() would ignore it anyway.
		if (follow != null && System.currentTimeMillis() - follow.at() > FOLLOW_MS)
			Party.follow = null;
	}

	static void reset() {
		party = null;
		invites = List.of();
		CHAT.clear();
		follow = null;
		unreadChat = 0;
		missing = false;
		changes++;
	}

	private static void applyParty(JsonElement element, String reason, boolean notify) {
		State before = party;
		// A missing or malformed party object leads to the no-party branch, just like leaving.
		State next = element != null && element.isJsonObject() ? state(element.getAsJsonObject()) : null;
		party = next;
		changes++;
		if (next == null) {
			CHAT.clear();
			follow = null;
			unreadChat = 0;
			// Only announced for push updates, when we were in a party, were not leaving ourselves
			// and quiet mode is off; the reason picks the wording.
			if (before != null && notify && !leaving && !Social.quiet()) {
				String text = switch (reason == null ? "" : reason) {
					case "removed" -> "Du wurdest aus der Party entfernt.";
					case "dissolved" -> "Die Party hat sich aufgelöst.";
					default -> "Du bist nicht mehr in der Party.";
				};
				notifyAsync("Party beendet", text);
			}
			return;
		}
		// On a new or different party everything is reset and no join notices are sent, since
		// every member would look newly joined.
		if (before == null || !before.id().equals(next.id())) {
			CHAT.clear();
			follow = null;
			unreadChat = 0;
			return;
		}
		if (notify && !Social.quiet()) {
			UUID self = self();
			for (Member member : next.members()) {
				// Members absent from the previous snapshot are announced, except ourselves.
				if (before.member(member.uuid()) == null && !member.uuid().equals(self))
					notifyAsync("Party", member.name() + " ist der Party beigetreten.");
			}
			if (!before.leader().equals(next.leader()) && next.leader().equals(self))
				notifyAsync("Party", "Du leitest jetzt die Party.");
		}
	}

	private static void applyInvites(JsonObject json) {
		// A reply without an invites array leaves the current list untouched.
		if (json == null || !json.has("invites") || !json.get("invites").isJsonArray())
			return;
		List<Invite> list = new ArrayList<>();
		for (JsonElement element : json.getAsJsonArray("invites")) {
			if (!element.isJsonObject())
				continue;
			Invite invite = invite(element.getAsJsonObject());
			if (invite != null)
				list.add(invite);
		}
		// Sorted oldest first so prompt() can take the newest from the end.
		list.sort(Comparator.comparingLong(Invite::at));
		invites = List.copyOf(list);
		changes++;
	}

	private static boolean addChat(ChatMessage message) {
		// Linear duplicate check by message id; returns false so callers skip unread counting.
		for (ChatMessage known : CHAT) {
			if (known.id() == message.id())
				return false;
		}
		CHAT.add(message);
		// Drops the oldest messages until 50 remain.
		while (CHAT.size() > 50)
			CHAT.removeFirst();
		changes++;
		return true;
	}

	private static State state(JsonObject json) {
		String id = Social.string(json, "id");
		UUID leader = Social.uuid(Social.string(json, "leader"));
		// A snapshot without a valid id or leader is rejected, which applyParty treats as no
		// party.
		if (id == null || !PARTY_ID.matcher(id).matches() || leader == null)
			return null;
		List<Member> members = new ArrayList<>();
		for (JsonElement element : Social.array(json, "members")) {
			if (!element.isJsonObject())
				continue;
			JsonObject object = element.getAsJsonObject();
			UUID uuid = Social.uuid(Social.string(object, "uuid"));
			if (uuid == null)
				continue;
			// The leader flag is derived by comparing with the party's leader uuid; members
			// without a parsable uuid are skipped.
			members.add(new Member(uuid, name(Social.string(object, "name")), uuid.equals(leader),
					bool(object, "online"), bool(object, "away"), number(object, "awayUntil"),
					Social.string(object, "state"), location(object.get("location")), number(object, "joined")));
		}
		List<Pending> pending = new ArrayList<>();
		for (JsonElement element : Social.array(json, "invites")) {
			if (!element.isJsonObject())
				continue;
			JsonObject object = element.getAsJsonObject();
			UUID uuid = Social.uuid(Social.string(object, "uuid"));
			if (uuid != null)
				pending.add(new Pending(uuid, name(Social.string(object, "name")),
						Social.uuid(Social.string(object, "by")), number(object, "at"),
						number(object, "expires")));
		}
		String voiceGroup = null;
		String voiceServer = null;
		JsonElement voice = json.get("voice");
		if (voice != null && voice.isJsonObject()) {
			String group = Social.string(voice.getAsJsonObject(), "group");
			// A voice group is only accepted as 64 hex characters, and its server is read only
			// when the group is valid.
			if (group != null && GROUP.matcher(group).matches()) {
				voiceGroup = group;
				voiceServer = Social.string(voice.getAsJsonObject(), "server");
			}
		}
		// Clamped to 2..64, e.g. 100 becomes 64 and 1 becomes 2; a missing max means 8.
		int max = json.has("max") && json.get("max").isJsonPrimitive()
				? Math.clamp(json.get("max").getAsInt(), 2, 64) : MAX_MEMBERS;
		return new State(id, leader, number(json, "created"), max, List.copyOf(members), List.copyOf(pending),
				location(json.get("target")), voiceGroup, voiceServer);
	}

	private static Invite invite(JsonObject json) {
		String id = Social.string(json, "party");
		if (id == null || !PARTY_ID.matcher(id).matches())
			return null;
		JsonObject from = json.has("from") && json.get("from").isJsonObject()
				? json.getAsJsonObject("from") : new JsonObject();
		// Without a leader object the inviter is taken as leader; a missing member count defaults
		// to 1.
		JsonObject leader = json.has("leader") && json.get("leader").isJsonObject()
				? json.getAsJsonObject("leader") : from;
		int members = json.has("members") && json.get("members").isJsonPrimitive()
				? json.get("members").getAsInt() : 1;
		return new Invite(id, Social.uuid(Social.string(from, "uuid")), name(Social.string(from, "name")),
				Social.uuid(Social.string(leader, "uuid")), name(Social.string(leader, "name")), members,
				number(json, "at"), number(json, "expires"), bool(json, "quiet"));
	}

	private static Location location(JsonElement element) {
		if (element == null || !element.isJsonObject())
			return null;
		JsonObject json = element.getAsJsonObject();
		String kind = Social.string(json, "kind");
		String address = Social.string(json, "address");
		// Only kinds "server" and "world" with an address matching ADDRESS are accepted; target
		// and title fall back to the address, which is stored lowercased.
		if (("server".equals(kind) || "world".equals(kind)) && address != null && ADDRESS.matcher(address).matches()) {
			String target = Social.oneLine(Social.string(json, "target"), 253);
			String title = Social.oneLine(Social.string(json, "title"), 64);
			return new Location(kind, target == null ? address : target, address.toLowerCase(Locale.ROOT),
					title == null ? address : title);
		}
		return null;
	}

	private static ChatMessage chatMessage(JsonElement element) {
		if (element == null || !element.isJsonObject())
			return null;
		JsonObject json = element.getAsJsonObject();
		String text = Social.string(json, "text");
		// A message needs text and an id key; an id that is not a number ends up as 0 through
		// number().
		if (text == null || !json.has("id"))
			return null;
		return new ChatMessage(number(json, "id"), Social.uuid(Social.string(json, "from")),
				name(Social.string(json, "name")), Messages.clean(text), number(json, "at"));
	}

	private static UUID self() {
		return Minecraft.getInstance().getUser().getProfileId();
	}

	/** The address this client is on right now; `null` when not in a world. */
	static String currentAddress(Minecraft client) {
		if (client.level == null)
			return null;
		// On a local world the shared address from WorldShare counts; an unshared local world
		// gives null.
		if (client.isLocalServer()) {
			String shared = WorldShare.voiceServer();
			return shared == null ? null : normalize(shared);
		}
		ServerData server = client.getCurrentServer();
		return server != null && server.ip != null ? normalize(server.ip) : null;
	}

	private static String normalize(String address) {
		String clean = address.trim().toLowerCase(Locale.ROOT);
		// Lowercases, trims and drops the default port, e.g. "Host.Test:25565" becomes
		// "host.test"; other ports stay.
		return clean.endsWith(":25565") ? clean.substring(0, clean.length() - 6) : clean;
	}

	private static String name(String name) {
		String clean = Social.oneLine(name, 16);
		// Falls back to "?" when Social.oneLine returns null for the name.
		return clean == null ? "?" : clean;
	}

	private static boolean bool(JsonObject json, String key) {
		JsonElement element = json.get(key);
		// Only a JSON boolean true yields true; the string "true" or a number gives false.
		return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
				&& element.getAsBoolean();
	}

	private static long number(JsonObject json, String key) {
		JsonElement element = json.get(key);
		// Non-numeric or absent values give 0, which callers treat as unset, e.g. expires 0 never
		// expires.
		return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
				? element.getAsLong() : 0;
	}

	private static void notifyAsync(String title, String text) {
		Minecraft client = Minecraft.getInstance();
		// Callers run on the network thread; the notification itself is shown on the game thread.
		client.execute(() -> notify(client, title, text));
	}

	/** In a world as notification; in the menu as toast. */
	static void notify(Minecraft client, String title, String text) {
		if (client.level != null)
			Notifications.show("party", title, text, null);
		else
			Invites.toast(client, title, text);
	}

	private static CompletableFuture<Void> run(Call call) {
		CompletableFuture<Void> result = new CompletableFuture<>();
		// Offline calls fail at once with an already-failed future and never reach the network
		// thread.
		if (!Social.online()) {
			result.completeExceptionally(new Social.ServiceException("Nicht mit dem Heldix-Dienst verbunden"));
			return result;
		}
		Social.NET.execute(() -> {
			try {
				call.run();
				result.complete(null);
			} catch (Social.ServiceException e) {
				// When load() had already seen a 404, another 404 is turned into a message that
				// the service is too old; other failures keep their exception.
				result.completeExceptionally(e.status() == 404 && missing
						? new Social.ServiceException(
								"Das gibt es erst ab Heldix-Dienst 1.12.0 – der verbundene Dienst ist älter.", 404)
						: e);
			} catch (Exception e) {
				// Any other error, parsing included, is reported with one generic unreachable
				// message and the original exception is not kept.
				result.completeExceptionally(new Social.ServiceException("Dienst nicht erreichbar"));
			}
		});
		return result;
	}

	// Test hooks: record joins without connecting.

	public static void testNoConnect(boolean value) {
		testNoConnect = value;
	}

	public static int testJoins() {
		return joins;
	}

	public static String testLastJoin() {
		return lastJoin;
	}

	public static void testResetPrompts() {
		dismissedFollow = null;
		dismissedInvite = null;
		// Restarts the invite window at now, so a waiting invite can be prompted again.
		inviteShownAt = System.currentTimeMillis();
	}
}
