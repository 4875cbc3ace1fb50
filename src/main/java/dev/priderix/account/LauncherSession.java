package dev.priderix.account;

import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Spielbereite Sitzung aus dem Launcher. Enthält den Zugriffstoken: {@link #toString()} lässt
 * ihn und die XUID weg.
 */
public record LauncherSession(String name, UUID uuid, String accessToken, String xuid, String userType) {

	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
	/**
	 * The UUID comes in compact form, 32 hex digits without dashes.
	 */
	private static final Pattern COMPACT_UUID = Pattern.compile("[0-9a-fA-F]{32}");
	/**
	 * The token must be 1 to 8192 visible ASCII characters, so spaces and line breaks cause a
	 * rejection.
	 */
	private static final Pattern TOKEN = Pattern.compile("[\\x21-\\x7e]{1,8192}"); // druckbares ASCII, kein Whitespace
	private static final Pattern XUID = Pattern.compile("\\d{1,20}");

	/** Offline-Sitzung (userType „legacy"). */
	public boolean offline() {
		return "legacy".equals(userType);
	}

	/** Nie den Token ausgeben. */
	@Override
	public String toString() {
		// Leaves out the token and the xuid so the session can be logged.
		return "LauncherSession[name=" + name + ", uuid=" + uuid + ", userType=" + userType + "]";
	}

	/**
	 * Validiert die Sitzungsdaten.
	 *
	 * @param expected das Konto, für das die Sitzung gelten muss
	 */
	static LauncherSession fromJson(JsonObject json, LauncherAccount expected) throws LauncherException {
		String name = LauncherAccount.string(json, "name");
		String uuid = LauncherAccount.string(json, "uuid");
		String token = LauncherAccount.string(json, "accessToken");
		String userType = LauncherAccount.string(json, "userType");
		String xuid = LauncherAccount.string(json, "xuid");
		if (name == null || !NAME.matcher(name).matches()
			|| uuid == null || !COMPACT_UUID.matcher(uuid).matches()
			|| token == null || !TOKEN.matcher(token).matches()
			|| (!"msa".equals(userType) && !"legacy".equals(userType))) {
			throw new LauncherException("bad_response", "Der Launcher hat eine unvollständige Sitzung geschickt.");
		}
		UUID id = LauncherAccount.parseUuid(uuid);
		// A session for a different account than the one requested is rejected, even if it is
		// otherwise valid.
		if (!id.equals(expected.uuid()))
			throw new LauncherException("bad_response", "Die Sitzung passt nicht zu diesem Konto.");
		// Eine Offline-Sitzung ist nur für ein Offline-Konto erlaubt.
		if ("legacy".equals(userType) && !expected.offline())
			throw new LauncherException("bad_response", "Die Sitzung passt nicht zu diesem Konto.");
		// Eine ungültige XUID wird verworfen statt abgelehnt.
		String safeXuid = xuid != null && XUID.matcher(xuid).matches() ? xuid : null;
		// The xuid may be null here, but every other field has been checked.
		return new LauncherSession(name, id, token, safeXuid, userType);
	}
}
