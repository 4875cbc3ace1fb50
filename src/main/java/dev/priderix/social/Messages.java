package dev.priderix.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.priderix.hud.Notifications;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;

/**
 * Private messages between friends on the Heldix service.
 *
 * <p>This class keeps a local view of the chats you opened. Live changes come in through the
 * {@code on*} handlers; everything else is fetched from the service.
 */
public final class Messages {
	public static final int MAX_LENGTH = 500;

	/** Fixed reaction set of stable ids. */
	public static final java.util.List<String> REACTIONS = java.util.List.of(
			"like", "love", "laugh", "wow", "sad", "party", "fire", "eyes");

	public static String reactionLabel(String id) {
		return switch (id) {
			case "like" -> "Daumen hoch";
			case "love" -> "Herz";
			case "laugh" -> "Lachen";
			case "wow" -> "Staunen";
			case "sad" -> "Traurig";
			case "party" -> "Party";
			case "fire" -> "Feuer";
			case "eyes" -> "Augen";
			// Unknown ids are shown as they are.
			default -> id;
		};
	}

	/** How long a typing indicator stays visible after a 'typing' event. */
	private static final long TYPING_SHOW_MS = 6000;
	/** Minimum gap between our own typing events per friend. */
	private static final long TYPING_SEND_MS = 3000;

	/** A quoted message; a deleted quote carries no text. */
	public record Reply(long id, UUID from, String text) {
		public boolean deleted() {
			return text == null;
		}
	}

	/**
	 * Embedded content card: a shareable server, Heldix world or invite. The card only stores the
	 * target string (address / world code / invite code).
	 *
	 * @param kind {@code "server"}, {@code "world"} or {@code "invite"}
	 */
	public record Card(String kind, String target, String title) {
		/** Human headline: the sender's title, else a kind-specific fallback. */
		public String shownTitle() {
			// A blank title counts as absent, so the empty title send() writes for a null title
			// falls back here.
			if (title != null && !title.isBlank()) {
				return title;
			}
			return switch (kind) {
				case "world" -> "Heldix-Welt";
				case "invite" -> "Einladung zu PrideRix";
				// For a server card the fallback headline is the address itself.
				default -> target;
			};
		}

		public String kindLabel() {
			return switch (kind) {
				case "world" -> "Geteilte Welt";
				case "invite" -> "Einladung";
				default -> "Server";
			};
		}
	}

	public record Message(long id, UUID from, UUID to, String text, long at, boolean read, Reply replyTo,
											Card card, Map<UUID, String> reactions) {
		public boolean mine() {
			return from.equals(Minecraft.getInstance().getUser().getProfileId());
		}

		Message withReactions(Map<UUID, String> value) {
			return new Message(id, from, to, text, at, read, replyTo, card, value);
		}
	}

	public record Conversation(UUID uuid, String name, Message last, int unread) {}

	public record Blocked(UUID uuid, String name, long at) {}

	/** Reactions come as a map keyed by participant: each participant holds at most one reaction. */
	private static Map<UUID, String> reactions(com.google.gson.JsonElement element) {
		// Anything but an object gives an empty map. Entries with an unparseable uuid, a
		// non-primitive value or an id outside REACTIONS are skipped.
		if (!(element instanceof JsonObject object)) {
			return Map.of();
		}
		Map<UUID, String> map = new java.util.HashMap<>();
		for (Map.Entry<String, com.google.gson.JsonElement> entry : object.entrySet()) {
			UUID who = Social.uuid(entry.getKey());
			String id = entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : null;
			if (who != null && id != null && REACTIONS.contains(id)) {
				map.put(who, id);
			}
		}
		return Map.copyOf(map);
	}

	/**
	 * Six characters from lowercase letters without i, l and o, and digits 2 to 9. Matched after
	 * the target is lowercased.
	 */
	private static final java.util.regex.Pattern WORLD_CODE = java.util.regex.Pattern.compile("^[a-hjkmnp-z2-9]{6}$");
	/**
	 * Host of 1 to 253 letters, digits, dots or hyphens, with an optional port of 1 to 5 digits.
	 */
	private static final java.util.regex.Pattern SERVER = java.util.regex.Pattern.compile("(?i)^[a-z0-9.-]{1,253}(:\\d{1,5})?$");

	/** Validates an embedded card coming off the wire; an invalid card degrades to a plain message. */
	static Card card(com.google.gson.JsonElement element) {
		if (!(element instanceof JsonObject object)) {
			return null;
		}
		String kind = Social.string(object, "kind");
		String target = Social.string(object, "target");
		if (kind == null || target == null) {
			return null;
		}
		// The target is normalised before matching, so the stored card always holds the stripped,
		// lowercase form.
		target = target.strip().toLowerCase(Locale.ROOT);
		// Only the three known kinds can pass, which is why kindLabel can treat every other kind
		// as a server.
		boolean valid = switch (kind) {
			case "world" -> WORLD_CODE.matcher(target).matches();
			case "server" -> SERVER.matcher(target).matches();
			case "invite" -> Social.INVITE_CODE.matcher(target).matches();
			default -> false;
		};
		if (!valid) {
			return null;
		}
		return new Card(kind, target, Social.oneLine(Social.string(object, "title"), 60));
	}

	/**
	 * Guarded by its own monitor. more means the service reported older pages, loaded means the
	 * newest page has been fetched, and loading means a fetch is in flight.
	 */
	private static final class Chat {
		final List<Message> messages = new ArrayList<>();
		boolean more;
		boolean loaded;
		boolean loading;
	}

	/** Sync work run on the network worker; exceptions are delivered to the returned future. */
	private interface Call {
		void run() throws Exception;
	}

	private static final Map<UUID, Chat> CHATS = new ConcurrentHashMap<>();
	/**
	 * The unread map and the conversation and blocked lists are immutable snapshots, replaced
	 * whole on every change, so readers need no lock.
	 */
	private static volatile Map<UUID, Integer> unread = Map.of();
	private static volatile List<Conversation> conversations = List.of();
	private static volatile boolean conversationsLoaded;
	private static volatile List<Blocked> blocked = List.of();
	/** The chat currently on screen, so incoming messages there are marked read immediately. */
	private static volatile UUID viewing;
	/** Who is currently typing to us: uuid → show-until timestamp. */
	private static final Map<UUID, Long> TYPING = new ConcurrentHashMap<>();
	/** Our own last typing event per friend (rate limiting). */
	private static final Map<UUID, Long> TYPING_SENT = new ConcurrentHashMap<>();

	private Messages() {
	}

	/** Applies the unread map delivered by the service. */
	static void applyUnread(JsonObject payload) {
		if (payload == null || !payload.has("unread") || !payload.get("unread").isJsonObject()) {
			return;
		}
		Map<UUID, Integer> map = new java.util.HashMap<>();
		for (Map.Entry<String, com.google.gson.JsonElement> entry : payload.getAsJsonObject("unread").entrySet()) {
			UUID who = Social.uuid(entry.getKey());
			if (who != null && entry.getValue().isJsonPrimitive()) {
				map.put(who, entry.getValue().getAsInt());
			}
		}
		// the open chat is read by definition; a stale snapshot must not resurrect its badge
		UUID open = viewing;
		if (open != null) {
			map.remove(open);
		}
		unread = Map.copyOf(map);
	}

	/** A message arrived, either sent by us or by a friend. */
	static void onMessage(JsonObject json) {
		Message message = message(json.getAsJsonObject("message"));
		if (message == null) {
			return;
		}
		String name = Social.string(json, "name");
		boolean mine = message.mine();
		// For our own messages echoed back, the partner is the recipient, not the sender.
		UUID partner = mine ? message.to() : message.from();

		// A live message only extends a chat that already has an entry. Unopened chats get their
		// history from loadHistory instead.
		Chat chat = CHATS.get(partner);
		if (chat != null) {
			synchronized (chat) {
				// The same message can reach us twice, from the send() response and as a live
				// event, so messages are deduplicated by id.
				if (chat.messages.stream().noneMatch(existing -> existing.id() == message.id())) {
					chat.messages.add(message);
				}
			}
		}
		updateConversation(partner, name, message);

		if (mine) {
			return; // own messages are read by definition
		}
		// the sender is composing no longer once the message arrived
		TYPING.remove(partner);
		// A message in the open chat is marked read at once instead of raising the badge.
		if (partner.equals(viewing)) {
			markRead(partner);
		} else {
			Map<UUID, Integer> map = new java.util.HashMap<>(unread);
			map.merge(partner, 1, Integer::sum);
			unread = Map.copyOf(map);
			if (!Social.quiet()) {
				Social.Friend friend = Social.friend(partner);
				String shown = friend != null ? friend.shownName() : (name != null ? name : "einem Freund");
				// cards render as their label here instead of the raw target
				String text = message.card() != null
						? message.card().kindLabel() + ": " + message.card().shownTitle()
						: clean(message.text());
				Notifications.show("nachricht-" + partner, "Nachricht von " + shown, text, null);
			}
		}
	}

	/** Someone deleted a message: drop it from the open chat and the conversation view. */
	static void onDeleted(JsonObject json) {
		UUID partner = Social.uuid(Social.string(json, "uuid"));
		if (partner == null || !json.has("id") || !json.get("id").isJsonPrimitive()) {
			return;
		}
		removeLocal(partner, json.get("id").getAsLong());
	}

	private static void removeLocal(UUID partner, long id) {
		Chat chat = CHATS.get(partner);
		if (chat != null) {
			synchronized (chat) {
				chat.messages.removeIf(message -> message.id() == id);
				// quotes of the removed message render as "deleted" from now on
				chat.messages.replaceAll(message -> message.replyTo() != null && message.replyTo().id() == id
						? new Message(message.id(), message.from(), message.to(), message.text(), message.at(),
								message.read(), new Reply(id, null, null), message.card(), message.reactions())
						: message);
			}
		}
		// the conversation list may have shown the deleted message as its preview: re-read from server
		for (Conversation conversation : conversations) {
			if (conversation.uuid().equals(partner) && conversation.last().id() == id) {
				loadConversations();
				break;
			}
		}
	}

	/** Live reaction change: the message carries the complete reaction map. */
	static void onReaction(JsonObject json) {
		UUID partner = Social.uuid(Social.string(json, "uuid"));
		if (partner == null || !json.has("id") || !json.get("id").isJsonPrimitive()) {
			return;
		}
		long id = json.get("id").getAsLong();
		// The event carries the complete map, so it replaces the old one. A missing or malformed
		// map yields an empty map and clears all reactions.
		Map<UUID, String> reactions = reactions(json.get("reactions"));
		Chat chat = CHATS.get(partner);
		// Reactions for a chat not held locally are dropped; loading it later fetches them fresh.
		if (chat == null) {
			return;
		}
		synchronized (chat) {
			chat.messages.replaceAll(message -> message.id() == id ? message.withReactions(reactions) : message);
		}
	}

	/** A friend is composing. */
	static void onTyping(JsonObject json) {
		UUID from = Social.uuid(Social.string(json, "from"));
		if (from != null) {
			// Shown until now plus 6000 ms. Entries are not pruned on expiry; typing() ignores
			// them once the deadline has passed.
			TYPING.put(from, System.currentTimeMillis() + TYPING_SHOW_MS);
		}
	}

	/** The service cleared this chat's unread counter. */
	static void onRead(JsonObject json) {
		UUID uuid = Social.uuid(Social.string(json, "uuid"));
		if (uuid != null) {
			Map<UUID, Integer> map = new java.util.HashMap<>(unread);
			map.remove(uuid);
			unread = Map.copyOf(map);
		}
	}

	/** Clears local history, unread counters and typing state. */
	static void reset() {
		CHATS.clear();
		unread = Map.of();
		conversations = List.of();
		conversationsLoaded = false;
		blocked = List.of();
		TYPING.clear();
		TYPING_SENT.clear();
	}

	/**
	 * The unread count stored here is always 0; conversations() attaches the live count from the
	 * unread map. The list is sorted newest first by at, so entries with a missing timestamp (0)
	 * sort last.
	 */
	private static void updateConversation(UUID partner, String name, Message last) {
		List<Conversation> list = new ArrayList<>(conversations);
		Conversation existing = null;
		for (Conversation conversation : list) {
			if (conversation.uuid().equals(partner)) {
				existing = conversation;
			}
		}
		if (existing != null) {
			list.remove(existing);
		}
		// The name from the event is taken only for incoming messages. Otherwise the title falls
		// back to the existing title, then the friend list, then "?".
		String title = name != null && !last.mine() ? name
				: (existing != null ? existing.name() : friendName(partner));
		list.add(new Conversation(partner, title, last, 0)); // unread counted centrally in unread()
		list.sort(Comparator.comparingLong((Conversation conversation) -> conversation.last().at()).reversed());
		conversations = List.copyOf(list);
	}

	private static String friendName(UUID uuid) {
		for (Social.Friend friend : Social.friends()) {
			if (friend.uuid().equals(uuid)) {
				return friend.name();
			}
		}
		return "?";
	}

	// --- state access (any thread) ---

	public static boolean typing(UUID friend) {
		Long until = friend == null ? null : TYPING.get(friend);
		return until != null && until > System.currentTimeMillis();
	}

	/** Registers that we are composing at {@code friend} (rate-limited). */
	public static void typed(UUID friend) {
		if (friend == null || !Social.friends2()) {
			return;
		}
		long now = System.currentTimeMillis();
		Long last = TYPING_SENT.get(friend);
		// At most one typing event per friend every 3000 ms. The time is recorded only when
		// sending succeeded, so a failed send is retried on the next keystroke.
		if (last != null && now - last < TYPING_SEND_MS) {
			return;
		}
		com.google.gson.JsonObject message = new com.google.gson.JsonObject();
		message.addProperty("type", "typing");
		message.addProperty("to", Social.compact(friend));
		if (Social.sendRealtime(message)) {
			TYPING_SENT.put(friend, now);
		}
	}

	/** When we last told {@code friend} we were composing (0 = never in this session). */
	public static long typingSentAt(UUID friend) {
		// 0 means no typing event was sent this session.
		return TYPING_SENT.getOrDefault(friend, 0L);
	}

	public static int unreadTotal() {
		int total = 0;
		for (int count : unread.values()) {
			total += count;
		}
		return total;
	}

	public static int unread(UUID uuid) {
		return unread.getOrDefault(uuid, 0);
	}

	/** Conversations restricted to the current friends. */
	public static List<Conversation> conversations() {
		List<Conversation> list = new ArrayList<>();
		for (Conversation conversation : conversations) {
			if (Social.friends().stream().anyMatch(friend -> friend.uuid().equals(conversation.uuid()))) {
				list.add(new Conversation(conversation.uuid(), conversation.name(), conversation.last(),
						unread(conversation.uuid())));
			}
		}
		return list;
	}

	public static boolean conversationsLoaded() {
		return conversationsLoaded;
	}

	public static List<Message> history(UUID friend) {
		Chat chat = CHATS.get(friend);
		if (chat == null) {
			return List.of();
		}
		synchronized (chat) {
			return List.copyOf(chat.messages);
		}
	}

	public static boolean hasMore(UUID friend) {
		Chat chat = CHATS.get(friend);
		return chat != null && chat.more;
	}

	/**
	 * Reports loading also when no chat entry exists yet or its newest page has not arrived.
	 */
	public static boolean loading(UUID friend) {
		Chat chat = CHATS.get(friend);
		return chat == null || chat.loading || !chat.loaded;
	}

	public static List<Blocked> blocked() {
		return blocked;
	}

	/** The screen tells us which chat is open; opening one reads it. */
	public static void setViewing(UUID friend) {
		viewing = friend;
		// markRead, and its service call, happens only when there is something unread. A null
		// friend means no chat is open.
		if (friend != null && unread(friend) > 0) {
			markRead(friend);
		}
	}

	/** Replaces section signs so user text cannot carry formatting codes. */
	public static String clean(String text) {
		// § becomes &, so formatting codes in user text show literally.
		return text == null ? "" : text.replace('\u00a7', '&');
	}

	// --- network ---

	public static CompletableFuture<Void> loadConversations() {
		return run(() -> {
			JsonObject json = Social.call("GET", "/v1/messages", null, true);
			List<Conversation> list = new ArrayList<>();
			for (com.google.gson.JsonElement element : array(json, "conversations")) {
				JsonObject entry = element.getAsJsonObject();
				UUID uuid = Social.uuid(Social.string(entry, "uuid"));
				Message last = message(entry.getAsJsonObject("last"));
				if (uuid != null && last != null) {
					list.add(new Conversation(uuid, Social.string(entry, "name"), last,
							entry.has("unread") ? entry.get("unread").getAsInt() : 0));
				}
			}
			// Replaces the whole list, including entries updateConversation added while this
			// request was running.
			conversations = List.copyOf(list);
			conversationsLoaded = true;
		});
	}

	/** Loads the newest page, or an older page before the oldest loaded message. */
	public static CompletableFuture<Void> loadHistory(UUID friend, boolean older) {
		// The loading flag is checked and set under the chat's lock, so only one fetch per chat is
		// in flight. Calls with nothing to do (already loading, no older page, newest page already
		// loaded) return an already completed future.
		Chat chat = CHATS.computeIfAbsent(friend, uuid -> new Chat());
		synchronized (chat) {
			if (chat.loading || (older && !chat.more) || (!older && chat.loaded)) {
				return CompletableFuture.completedFuture(null);
			}
			chat.loading = true;
		}
		AtomicBoolean started = new AtomicBoolean();
		CompletableFuture<Void> future = run(() -> {
			started.set(true);
			try {
				String path = "/v1/messages/" + Social.compact(friend) + "?limit=50";
				if (older) {
					synchronized (chat) {
						// If nothing is loaded yet, an "older" request sends no before parameter
						// and so fetches the newest page.
						if (!chat.messages.isEmpty()) {
							path += "&before=" + chat.messages.getFirst().id();
						}
					}
				}
				JsonObject json = Social.call("GET", path, null, true);
				List<Message> page = new ArrayList<>();
				for (com.google.gson.JsonElement element : array(json, "messages")) {
					Message message = message(element.getAsJsonObject());
					if (message != null) {
						page.add(message);
					}
				}
				synchronized (chat) {
					for (Message message : page) {
						if (chat.messages.stream().noneMatch(existing -> existing.id() == message.id())) {
							chat.messages.add(message);
						}
					}
					// Pages and live messages can arrive in any order, so the list is re-sorted by
					// id after merging. That keeps getFirst() the oldest message for the next
					// before cursor.
					chat.messages.sort(Comparator.comparingLong(Message::id));
					chat.more = json.has("more") && json.get("more").getAsBoolean();
					chat.loaded = true;
				}
			} finally {
				chat.loading = false;
			}
		});
		// A call that never ran leaves no finally behind to clear the flag.
		if (future.isDone() && !started.get()) {
			synchronized (chat) {
				chat.loading = false;
			}
		}
		return future;
	}

	public static CompletableFuture<Void> send(UUID friend, String text) {
		return send(friend, text, 0, null);
	}

	/** Sends a message, optionally quoting another one and/or carrying an embedded card. */
	public static CompletableFuture<Void> send(UUID friend, String text, long replyTo, Card card) {
		JsonObject body = new JsonObject();
		// Strips on the caller's thread before the request is queued. A replyTo of 0 or below
		// sends no quote, and a null card title is sent as an empty string.
		body.addProperty("text", text.strip());
		if (replyTo > 0) {
			body.addProperty("replyTo", replyTo);
		}
		if (card != null) {
			JsonObject cardJson = new JsonObject();
			cardJson.addProperty("kind", card.kind());
			cardJson.addProperty("target", card.target());
			cardJson.addProperty("title", card.title() == null ? "" : card.title());
			body.add("card", cardJson);
		}
		return run(() -> {
			JsonObject json = Social.call("POST", "/v1/messages/" + Social.compact(friend), body, true);
			Message message = message(json.getAsJsonObject("message"));
			if (message == null) {
				return;
			}
			Chat chat = CHATS.computeIfAbsent(friend, uuid -> new Chat());
			synchronized (chat) {
				if (chat.messages.stream().noneMatch(existing -> existing.id() == message.id())) {
					chat.messages.add(message);
				}
			}
			updateConversation(friend, null, message);
			// Cleared after sending so the next keystroke announces typing again without waiting
			// out the gap.
			TYPING_SENT.remove(friend);
		});
	}

	/** Deletes one of our own messages and removes it locally. */
	public static CompletableFuture<Void> delete(UUID friend, long id) {
		return run(() -> {
			Social.call("DELETE", "/v1/messages/" + Social.compact(friend) + "/" + id, null, true);
			removeLocal(friend, id);
		});
	}

	/** Sets our reaction to one message (one of {@link #REACTIONS}); null removes it. */
	public static CompletableFuture<Void> react(UUID friend, long id, String reaction) {
		// A null reaction sends a DELETE with no body. The reaction map from the response replaces
		// the local one.
		JsonObject body = reaction == null ? null : new JsonObject();
		if (body != null) {
			body.addProperty("reaction", reaction);
		}
		return run(() -> {
			String path = "/v1/messages/" + Social.compact(friend) + "/" + id + "/reaction";
			JsonObject json = Social.call(body != null ? "PUT" : "DELETE", path, body, true);
			Message message = message(json.getAsJsonObject("message"));
			if (message == null) {
				return;
			}
			Chat chat = CHATS.get(friend);
			if (chat == null) {
				return;
			}
			synchronized (chat) {
				chat.messages.replaceAll(existing -> existing.id() == message.id()
						? existing.withReactions(message.reactions()) : existing);
			}
		});
	}

	/** Our own current reaction on a message, or null. */
	public static String ownReaction(Message message) {
		return message.reactions().get(Minecraft.getInstance().getUser().getProfileId());
	}

	/** Resolves a reply quote against the loaded chat; null when that message is not loaded. */
	public static Message find(UUID friend, long id) {
		Chat chat = CHATS.get(friend);
		if (chat == null) {
			return null;
		}
		synchronized (chat) {
			for (Message message : chat.messages) {
				if (message.id() == id) {
					return message;
				}
			}
			return null;
		}
	}

	public static void markRead(UUID friend) {
		Map<UUID, Integer> map = new java.util.HashMap<>(unread);
		map.remove(friend);
		// The outcome of the service call is ignored; if it fails, the badge stays cleared until
		// the next unread snapshot.
		unread = Map.copyOf(map); // optimistic, before the service confirms
		run(() -> Social.call("POST", "/v1/messages/" + Social.compact(friend) + "/read", null, true));
	}

	public static CompletableFuture<Void> loadBlocked() {
		return run(() -> applyBlocked(Social.call("GET", "/v1/blocks", null, true)));
	}

	public static CompletableFuture<Void> block(UUID uuid) {
		JsonObject body = new JsonObject();
		body.addProperty("uuid", Social.compact(uuid));
		return run(() -> {
			applyBlocked(Social.call("POST", "/v1/blocks", body, true));
			// Local state is dropped only after the service confirmed the block.
			CHATS.remove(uuid);
			conversations = conversations.stream().filter(conversation -> !conversation.uuid().equals(uuid)).toList();
			Social.refreshFriends();
		});
	}

	public static CompletableFuture<Void> unblock(UUID uuid) {
		return run(() -> applyBlocked(Social.call("DELETE", "/v1/blocks/" + Social.compact(uuid), null, true)));
	}

	public static CompletableFuture<Void> report(UUID uuid, String reason, String note) {
		JsonObject body = new JsonObject();
		body.addProperty("uuid", Social.compact(uuid));
		body.addProperty("reason", reason);
		if (note != null && !note.isBlank()) {
			body.addProperty("note", note.strip());
		}
		return run(() -> Social.call("POST", "/v1/reports", body, true));
	}

	private static void applyBlocked(JsonObject json) {
		List<Blocked> list = new ArrayList<>();
		for (com.google.gson.JsonElement element : array(json, "blocked")) {
			JsonObject entry = element.getAsJsonObject();
			UUID uuid = Social.uuid(Social.string(entry, "uuid"));
			if (uuid != null) {
				list.add(new Blocked(uuid, Social.string(entry, "name"),
						entry.has("at") ? entry.get("at").getAsLong() : 0L));
			}
		}
		blocked = List.copyOf(list);
	}

	/**
	 * Offline, the returned future fails at once and the call never runs. A ServiceException
	 * passes through unchanged; any other exception becomes a generic ServiceException.
	 */
	private static CompletableFuture<Void> run(Call call) {
		CompletableFuture<Void> result = new CompletableFuture<>();
		if (!Social.online()) {
			result.completeExceptionally(new Social.ServiceException("Nicht mit dem Heldix-Dienst verbunden"));
			return result;
		}
		Social.NET.execute(() -> {
			try {
				call.run();
				result.complete(null);
			} catch (Exception exception) {
				result.completeExceptionally(
						exception instanceof Social.ServiceException se ? se : new Social.ServiceException("Dienst nicht erreichbar"));
			}
		});
		return result;
	}

	/**
	 * A missing or non-array value reads as empty, so callers loop over nothing.
	 */
	private static JsonArray array(JsonObject object, String key) {
		return object != null && object.has(key) && object.get(key).isJsonArray()
				? object.getAsJsonArray(key) : new JsonArray();
	}

	private static Message message(JsonObject object) {
		if (object == null) {
			return null;
		}
		UUID from = Social.uuid(Social.string(object, "from"));
		UUID to = Social.uuid(Social.string(object, "to"));
		String text = Social.string(object, "text");
		// A message needs from, to, text and id. A missing at becomes 0 and a missing read becomes
		// false.
		if (from == null || to == null || text == null || !object.has("id")) {
			return null;
		}
		return new Message(object.get("id").getAsLong(), from, to, text,
				object.has("at") ? object.get("at").getAsLong() : 0,
				object.has("read") && object.get("read").getAsBoolean(),
				reply(object.get("replyTo")), card(object.get("card")), reactions(object.get("reactions")));
	}

	private static Reply reply(com.google.gson.JsonElement element) {
		if (!(element instanceof JsonObject object) || !object.has("id") || !object.get("id").isJsonPrimitive()) {
			return null;
		}
		// The quoted text is cleaned like any shown text. Its sender may be null.
		String text = Social.string(object, "text");
		return new Reply(object.get("id").getAsLong(), Social.uuid(Social.string(object, "from")),
				text == null ? null : clean(text));
	}
}
