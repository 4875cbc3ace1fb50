/*
 * Carries errors from the launcher interface as a stable code plus a message that is already UI
 * text. describe turns any Throwable into display text, and of finds the LauncherException behind
 * the wrappers that asynchronous futures add, so both work on errors handed to future callbacks.
 */
package dev.priderix.account;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Ein Fehler der Launcher-Schnittstelle. Die Meldung ist fertiger UI-Text und trägt einen
 * stabilen Code, unter dem das Spiel verzweigt.
 */
public final class LauncherException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	public LauncherException(String code, String message) {
		// No cause is set, suppression is disabled and the stack trace is not writable, so no
		// stack trace is captured when the error is created.
		super(message, null, false, false);
		// A null code becomes "internal", which describe shows as the generic message that the
		// request could not be processed.
		this.code = code == null ? "internal" : code;
	}

	public String code() {
		return code;
	}

	public boolean cancelled() {
		return "cancelled".equals(code);
	}

	static LauncherException unavailable() {
		return new LauncherException("unavailable",
			"Kein Launcher verbunden – starte das Spiel über den PrideRix-Launcher.");
	}

	static LauncherException timeout() {
		return new LauncherException("timeout", "Der Launcher antwortet nicht.");
	}

	/**
	 * Der Fehler als Text für die Oberfläche.
	 */
	public static String describe(Throwable error) {
		LauncherException launcher = of(error);
		if (launcher == null) {
			Throwable cause = unwrap(error);
			return "Unerwarteter Fehler (" + cause.getClass().getSimpleName() + ")";
		}
		String message = launcher.getMessage() == null ? "" : launcher.getMessage();
		return switch (launcher.code) {
			// Messages containing "Wechsle zuerst" are passed through unchanged; any other
			// not_allowed message is replaced by the fixed text.
			case "not_allowed" -> message.contains("Wechsle zuerst")
				// Meldungen mit „Wechsle zuerst …" werden unverändert gezeigt.
				? message
				: "Kontowechsel ist im Launcher ausgeschaltet "
				+ "(Einstellungen → Spiel).";
			case "cancelled" -> message.isBlank() ? "Abgebrochen." : message;
			case "busy" -> "Im Launcher wartet schon eine Anmeldung oder Bestätigung "
				+ "– schau ins Launcher-Fenster.";
			case "rate_limited" -> "Zu viele Kontowechsel in kurzer Zeit – versuch es gleich noch einmal.";
			case "session_failed" -> "Sitzung nicht verfügbar: " + message;
			case "sign_in_failed" -> "Anmeldung fehlgeschlagen: " + message;
			case "not_found" -> "Dieses Konto gibt es im Launcher nicht mehr.";
			case "bad_request", "unknown_op", "internal" ->
				"Der Launcher konnte die Anfrage nicht bearbeiten (" + launcher.code + ").";
			// Codes without a case, such as "in_world" or "bad_response", show their own message
			// unchanged.
			default -> message;
		};
	}

	/** Die LauncherException hinter CompletionException/ExecutionException, sonst {@code null}. */
	public static LauncherException of(Throwable error) {
		Throwable cause = unwrap(error);
		return cause instanceof LauncherException launcher ? launcher : null;
	}

	private static Throwable unwrap(Throwable error) {
		Throwable cause = error;
		// Peels nested wrappers. For example,
		// CompletionException(ExecutionException(LauncherException)) yields the LauncherException.
		// A wrapper without a cause is returned as it is.
		while ((cause instanceof CompletionException || cause instanceof ExecutionException)
			&& cause.getCause() != null)
			cause = cause.getCause();
		return cause;
	}
}
