package dev.priderix.addon;

import dev.priderix.PrideRix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Datei-Schaltung der Addons: ausgeschaltet wird durch Umbenennen der Jar auf {@code .disabled}.
 * Lässt sich eine Jar nicht umbenennen, wird sie im Manifest {@link #PENDING_DISABLE} vorgemerkt.
 */
final class AddonFiles {

	/** Endung ausgeschalteter Addon-Dateien. */
	static final String DISABLED = ".disabled";

	/** Manifest der vorgemerkten, noch nicht umbenannten Addons. */
	static final String PENDING_DISABLE = ".ausschalten";

	/** Wie lange zwischengespeicherte Ergebnisse gelten, in Millisekunden. */
	private static final long FRESH_MS = 1000L;

	private AddonFiles() {
	}

	/** Dateiname ohne {@code .disabled} — derselbe Name unter beiden Zuständen. */
	static String baseName(LoadedAddon addon) {
		String name = addon.fileName();
		// "foo.jar.disabled" gives "foo.jar"; "foo.jar" stays as it is.
		return name.endsWith(DISABLED) ? name.substring(0, name.length() - DISABLED.length()) : name;
	}

	/** Zwischengespeichertes Schaltergebnis mit Zeitpunkt. */
	private record Cached(boolean on, long at) {
	}

	private static final Map<Path, Cached> SWITCHES = new ConcurrentHashMap<>();

	/**
	 * Eingeschaltet, wenn die Jar unter ihrem Grundnamen liegt und nicht im Manifest vorgemerkt ist.
	 * Das Ergebnis wird kurz zwischengespeichert.
	 */
	static boolean switchedOn(LoadedAddon addon) {
		Cached cached = SWITCHES.get(addon.file);
		long now = System.currentTimeMillis();
		// Results are cached per jar path for up to 1000 ms.
		if (cached != null && now - cached.at < FRESH_MS) {
			return cached.on;
		}
		Path dir = addon.file.getParent();
		String base = baseName(addon);
		// A jar under its base name still counts as off while it is listed in the manifest.
		boolean on = Files.exists(dir.resolve(base)) && !pending(dir).contains(base);
		SWITCHES.put(addon.file, new Cached(on, now));
		return on;
	}

	/**
	 * Schaltet das Addon durch Umbenennen. Ist die Jar beim Ausschalten gesperrt, wird sie im
	 * Manifest vorgemerkt.
	 */
	static synchronized boolean setSwitchedOn(LoadedAddon addon, boolean on) {
		Path dir = addon.file.getParent();
		String base = baseName(addon);
		Path jar = dir.resolve(base);
		Path disabled = dir.resolve(base + DISABLED);
		Set<String> pending = readPending(dir);
		try {
			if (on) {
				// The manifest entry is removed first, so a jar flagged while locked counts as on
				// again.
				if (pending.remove(base)) {
					writePending(dir, pending);
				}
				if (!Files.exists(jar) && Files.exists(disabled)) {
					Files.move(disabled, jar);
				}
				// Reports success only if the jar is present under its base name after the move.
				return Files.exists(jar);
			}
			// Already off, or the jar is gone: nothing to rename; either way the manifest entry is done.
			try {
				if (Files.exists(jar)) Files.move(jar, disabled);
				if (pending.remove(base)) writePending(dir, pending);
			} catch (IOException locked) {
				if (pending.add(base)) {
					writePending(dir, pending);
				}
			}
			return true;
		} catch (IOException e) {
			PrideRix.LOGGER.warn("Heldix-Addons: {} nicht {}geschaltet", base, on ? "ein" : "aus", e);
			return false;
		} finally {
			// Zwischenspeicher verwerfen, damit der neue Zustand sofort gilt
			pendingAt = 0;
			SWITCHES.remove(addon.file);
		}
	}

	private static volatile Set<String> pendingCache;
	private static volatile long pendingAt;

	private static Set<String> pending(Path dir) {
		Set<String> cache = pendingCache;
		if (cache == null || System.currentTimeMillis() - pendingAt > FRESH_MS) {
			pendingCache = cache = Set.copyOf(readPending(dir));
			pendingAt = System.currentTimeMillis();
		}
		return cache;
	}

	/** Liest das Manifest; nur einfache Jar-Dateinamen werden übernommen. */
	static Set<String> readPending(Path dir) {
		Set<String> names = new LinkedHashSet<>();
		try {
			for (String line : Files.readAllLines(dir.resolve(PENDING_DISABLE), StandardCharsets.UTF_8)) {
				String name = line.strip();
				// Only plain file names are kept: no separators, no "..", ending in ".jar";
				// "../x.jar" is dropped.
				if (!name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..")
						&& name.endsWith(".jar")) {
					names.add(name);
				}
			}
		} catch (IOException ignored) {
			// Kein lesbares Manifest: nichts vorgemerkt
		}
		return names;
	}

	private static void writePending(Path dir, Set<String> names) {
		try {
			// An empty set deletes the manifest instead of leaving an empty file.
			if (names.isEmpty()) {
				Files.deleteIfExists(dir.resolve(PENDING_DISABLE));
			} else {
				// One name per line with a trailing newline; insertion order from readPending is
				// kept.
				Files.writeString(dir.resolve(PENDING_DISABLE), String.join("\n", names) + "\n", StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			PrideRix.LOGGER.warn("Heldix-Addons: {} nicht schreibbar", PENDING_DISABLE, e);
		}
	}
}
