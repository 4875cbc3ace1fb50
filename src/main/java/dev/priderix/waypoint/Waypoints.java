/*
 * Stores waypoints per world or server in one JSON file in the config directory, grouped by a
 * world key. data() reads the map lazily on first use. Each method that changes a waypoint edits
 * the shared list in place and then calls save(), which rewrites the whole file. reload() drops
 * the cache, so the next access rereads the file and loses unsaved changes.
 */
package dev.priderix.waypoint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.priderix.PrideRix;
import dev.priderix.loader.HeldixLoader;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.storage.LevelResource;

/** Hält die Wegpunkte, getrennt nach Welt bzw. Server. */
public final class Waypoints {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path FILE = HeldixLoader.configDir().resolve("priderix-waypoints.json");

	/** Auswahl für neue und eingefärbte Wegpunkte. */
	public static final int[] COLORS = {
			0xFF38BDF8, 0xFF34D399, 0xFFFBBF24, 0xFFF472B6, 0xFFA78BFA, 0xFFF87171, 0xFFFFFFFF,
	};

	public static final String DEATH_NAME = "Todespunkt";

	public static final class Waypoint {
		public String name;
		public int x;
		public int y;
		public int z;
		public String dimension;
		public int color;
		/**
		 * Defaults to true. Because the public no-argument constructor exists, Gson keeps this
		 * value when the field is missing from the JSON.
		 */
		public boolean visible = true;
		public boolean death;
		public long created;

		public Waypoint() {
		}

		Waypoint(String name, BlockPos pos, String dimension, int color, boolean death) {
			this.name = name;
			this.x = pos.getX();
			this.y = pos.getY();
			this.z = pos.getZ();
			this.dimension = dimension;
			this.color = color;
			this.death = death;
			this.created = System.currentTimeMillis();
		}

		public String coordinates() {
			return x + " / " + y + " / " + z;
		}
	}

	/** Welt-Schlüssel → Wegpunkte. */
	private static Map<String, List<Waypoint>> worlds;

	private Waypoints() {
	}

	/**
	 * Loads lazily on first access. Null lists are dropped, as are waypoints with no name or
	 * dimension, so later code can read those fields without null checks. If reading fails, the
	 * error is logged, the file is copied aside as a backup and the map stays empty.
	 */
	private static Map<String, List<Waypoint>> data() {
		if (worlds == null) {
			worlds = new LinkedHashMap<>();
			if (Files.exists(FILE)) {
				try (Reader reader = Files.newBufferedReader(FILE)) {
					Map<String, List<Waypoint>> loaded = GSON.fromJson(reader,
							new TypeToken<LinkedHashMap<String, List<Waypoint>>>() {
							}.getType());
					if (loaded != null) {
						loaded.values().removeIf(list -> list == null);
						loaded.values().forEach(list -> list.removeIf(w -> w == null || w.name == null || w.dimension == null));
						worlds.putAll(loaded);
					}
				} catch (Exception e) {
					PrideRix.LOGGER.warn("Wegpunkte konnten nicht gelesen werden", e);
					try {
						// After a failed read the map stays empty, and the next save() overwrites
						// the file with it. This copy is then what keeps the unreadable content.
						Files.copy(FILE, FILE.resolveSibling(FILE.getFileName() + ".bak"),
								StandardCopyOption.REPLACE_EXISTING);
					} catch (Exception copyError) {
						PrideRix.LOGGER.warn("Sicherung der Wegpunkte fehlgeschlagen", copyError);
					}
				}
			}
		}
		return worlds;
	}

	public static void save() {
		try {
			Files.createDirectories(FILE.getParent());
			try (Writer writer = Files.newBufferedWriter(FILE)) {
				// Calling data() here forces a load before writing, so saving before any read does
				// not wipe the file with an empty map.
				GSON.toJson(data(), writer);
			}
		} catch (Exception e) {
			PrideRix.LOGGER.warn("Wegpunkte konnten nicht gespeichert werden", e);
		}
	}

	/** Schlüssel der aktuellen Welt oder des aktuellen Servers. */
	public static String worldKey(Minecraft mc) {
		if (mc.level == null) {
			return null;
		}
		IntegratedServer local = mc.getSingleplayerServer();
		if (local != null) {
			Path root = local.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
			// Singleplayer worlds are keyed by their save folder name, so worlds with the same
			// display name still get separate lists.
			return "welt:" + root.getFileName();
		}
		ServerData server = mc.getCurrentServer();
		if (server == null) {
			return "unbekannt";
		}
		return server.isRealm()
				? "realms:" + server.name
				: "server:" + server.ip.toLowerCase(Locale.ROOT).trim();
	}

	public static String worldName(Minecraft mc) {
		IntegratedServer local = mc.getSingleplayerServer();
		if (local != null) {
			return local.getWorldData().getLevelName();
		}
		ServerData server = mc.getCurrentServer();
		return server == null ? "Unbekannte Welt" : (server.isRealm() ? server.name : server.ip);
	}

	public static String dimension(Minecraft mc) {
		return mc.level == null ? "" : mc.level.dimension().identifier().toString();
	}

	/** Wegpunkte der aktuellen Welt – wird angelegt, falls noch keine existiert. */
	public static List<Waypoint> current(Minecraft mc) {
		String key = worldKey(mc);
		if (key == null) {
			// Without a world the returned list is not stored, so anything added to it is lost.
			return new ArrayList<>();
		}
		return data().computeIfAbsent(key, k -> new ArrayList<>());
	}

	/** Sichtbare Wegpunkte der aktuellen Dimension. */
	public static List<Waypoint> visibleHere(Minecraft mc) {
		String key = worldKey(mc);
		if (key == null) {
			return List.of();
		}
		List<Waypoint> list = data().get(key);
		if (list == null || list.isEmpty()) {
			return List.of();
		}
		String dimension = dimension(mc);
		List<Waypoint> visible = new ArrayList<>();
		for (Waypoint waypoint : list) {
			if (waypoint.visible && dimension.equals(waypoint.dimension)) {
				visible.add(waypoint);
			}
		}
		return visible;
	}

	public static Waypoint add(Minecraft mc, String name) {
		if (mc.player == null || mc.level == null) {
			return null;
		}
		List<Waypoint> list = current(mc);
		String clean = name == null ? "" : name.strip();
		if (clean.isEmpty()) {
			// Numbering counts only non-death waypoints: with two regular points and a death
			// point, the new one is "Wegpunkt 3".
			clean = "Wegpunkt " + (list.stream().filter(w -> !w.death).count() + 1);
		}
		if (clean.length() > 32) {
			clean = clean.substring(0, 32);
		}
		Waypoint waypoint = new Waypoint(clean, mc.player.blockPosition(), dimension(mc),
				COLORS[list.size() % (COLORS.length - 1)], false);
		list.add(waypoint);
		save();
		return waypoint;
	}

	/** Legt den Todespunkt an – es gibt immer nur einen pro Welt. */
	public static Waypoint death(Minecraft mc) {
		if (mc.player == null || mc.level == null) {
			return null;
		}
		List<Waypoint> list = current(mc);
		// Removing earlier death points first keeps a single one per world. Its colour equals
		// COLORS[5].
		list.removeIf(w -> w.death);
		Waypoint waypoint = new Waypoint(DEATH_NAME, mc.player.blockPosition(), dimension(mc),
				0xFFF87171, true);
		list.add(waypoint);
		save();
		return waypoint;
	}

	public static void remove(Minecraft mc, Waypoint waypoint) {
		// Waypoint does not override equals, so only the same instance found in the current
		// world's list is removed.
		if (current(mc).remove(waypoint)) {
			save();
		}
	}

	public static void toggleVisible(Waypoint waypoint) {
		waypoint.visible = !waypoint.visible;
		save();
	}

	public static void nextColor(Waypoint waypoint) {
		int index = 0;
		// With no break, the last matching index wins. An unknown colour keeps index 0 and moves
		// to COLORS[1], and white at index 6 wraps to COLORS[0].
		for (int i = 0; i < COLORS.length; i++) {
			if (COLORS[i] == waypoint.color) {
				index = i;
			}
		}
		waypoint.color = COLORS[(index + 1) % COLORS.length];
		save();
	}

	public static String dimensionName(String dimension) {
		return switch (dimension) {
			case "minecraft:overworld" -> "Oberwelt";
			case "minecraft:the_nether" -> "Nether";
			case "minecraft:the_end" -> "Ende";
			// Other ids show the part after the first colon, so "mymod:caves" gives "caves".
			// Without a colon indexOf is -1 and the whole string is kept.
			default -> dimension.substring(dimension.indexOf(':') + 1);
		};
	}

	/** Erzwingt das Neulesen der Datei beim nächsten Zugriff. */
	public static void reload() {
		worlds = null;
	}
}
