/*
 * Turns one entry of the launcher's account list into a checked record. fromJson requires id,
 * uuid, name and userType, each matching its pattern, and returns empty otherwise. It then parses
 * the compact UUID and reads the optional active flag. LauncherLink reuses the package-visible
 * string helper to read fields of its messages.
 */
package dev.priderix.account;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Ein Konto, wie der Launcher es in {@code accounts.list} meldet. Enthält keinen Token – den gibt
 * es nur über {@code accounts.session} als {@link LauncherSession}.
 *
 * <p>JSON: {@code {"id":"…","uuid":"<32 hex>","name":"…","userType":"msa"|"legacy","active":true}}.
 *
 * @param id      Kennung des Kontos im Launcher; geht als {@code account} in die Anfragen
 * @param uuid    Profil-UUID
 * @param name    Spielername
 * @param active  im Launcher als aktives Konto markiert
 * @param offline Offline-Konto (userType „legacy", nur zur Entwicklung)
 */
public record LauncherAccount(String id, UUID uuid, String name, boolean active, boolean offline) {

	/** Die Kennung ist ein Schlüssel, kein Text: sichtbares ASCII, höchstens 128 Zeichen. */
	private static final Pattern ID = Pattern.compile("[\\x21-\\x7e]{1,128}");
	/**
	 * Player names are 1 to 16 letters, digits or underscores; any other name drops the whole
	 * entry.
	 */
	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
	/**
	 * Only the 32-digit form without hyphens matches, so a dashed UUID drops the entry.
	 */
	private static final Pattern COMPACT_UUID = Pattern.compile("[0-9a-fA-F]{32}");

	/**
	 * Liest ein Konto aus der Antwort des Launchers.
	 *
	 * @return leer, wenn der Eintrag kein Objekt ist oder ein Pflichtfeld fehlt oder nicht passt
	 */
	public static Optional<LauncherAccount> fromJson(JsonElement json) {
		if (json == null || !json.isJsonObject()) return Optional.empty();
		JsonObject object = json.getAsJsonObject();
		String id = string(object, "id");
		String uuid = string(object, "uuid");
		String name = string(object, "name");
		String userType = string(object, "userType");
		// userType must be exactly "msa" or "legacy". A missing userType is null and fails both
		// equals checks, so that entry is dropped too.
		if (id == null || !ID.matcher(id).matches()
			|| uuid == null || !COMPACT_UUID.matcher(uuid).matches()
			|| name == null || !NAME.matcher(name).matches()
			|| (!"msa".equals(userType) && !"legacy".equals(userType))) {
			return Optional.empty();
		}
		// A missing or non-boolean "active" just means not active; it never drops the account.
		JsonElement active = object.get("active");
		boolean isActive = active instanceof JsonPrimitive p && p.isBoolean() && p.getAsBoolean();
		// offline is true only for "legacy"; every accepted "msa" entry is online.
		return Optional.of(new LauncherAccount(id, parseUuid(uuid), name, isActive, "legacy".equals(userType)));
	}

	/**
	 * Der Wert unter {@code key} als Text, oder {@code null}, wenn er fehlt oder kein einfacher
	 * Wert (Text, Zahl, Wahrheitswert) ist.
	 */
	static String string(JsonObject json, String key) {
		if (json == null) return null;
		// JsonNull is not a JsonPrimitive, so an explicit null reads as missing.
		return json.get(key) instanceof JsonPrimitive primitive ? primitive.getAsString() : null;
	}

	/**
	 * UUID aus der kompakten Form ohne Bindestriche. Nur nach der Prüfung auf 32 Hex-Ziffern
	 * aufrufen; sonst {@link IllegalArgumentException}.
	 */
	static UUID parseUuid(String compact) {
		// The pattern is checked again so a direct call with bad input fails here. The first 16
		// hex digits become the most significant half and the last 16 the least. For example, a
		// string starting with sixteen f's gives a most significant half of -1.
		if (compact == null || !COMPACT_UUID.matcher(compact).matches())
			throw new IllegalArgumentException("keine kompakte UUID");
		// parseUnsignedLong, because the upper half often has the sign bit set.
		return new UUID(Long.parseUnsignedLong(compact.substring(0, 16), 16),
			Long.parseUnsignedLong(compact.substring(16), 16));
	}
}
