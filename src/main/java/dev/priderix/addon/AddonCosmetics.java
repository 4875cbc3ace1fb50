/*
 * Adapts the internal cosmetics system to the public Cosmetics API for one loaded addon. Internal
 * slot strings become Slot values through Slot.of, and entries with no public slot are dropped.
 * Reads come from the catalog, from the local cosmetics plus the configured cape for the own
 * player, or from Social lookups for other players. preview and animate check their arguments
 * before delegating. preview and onChange return Registration handles tied to the addon's isActive
 * state.
 */
package dev.priderix.addon;

import dev.priderix.api.CosmeticChange;
import dev.priderix.api.CosmeticInfo;
import dev.priderix.api.Cosmetics;
import dev.priderix.api.Registration;
import dev.priderix.config.HeldixConfig;
import dev.priderix.cosmetic.CosmeticCatalog;
import dev.priderix.cosmetic.CosmeticFormat;
import dev.priderix.social.Social;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/** Cosmetics-Fassade für ein Addon: Lesen, Vorschau, Effekte, Änderungen. */
final class AddonCosmetics implements Cosmetics {

	/** Effekte, die je Slot erlaubt sind. */
	private static final Map<Slot, Set<String>> EFFECTS = Map.of(
			Slot.HEAD, Set.of("spin", "bounce"),
			Slot.BACK, Set.of("flap", "spin", "bounce"),
			Slot.COMPANION, Set.of("spin", "bounce"),
			Slot.AURA, Set.of("burst"),
			Slot.CAPE, Set.of());

	private final LoadedAddon addon;

	private AddonCosmetics(LoadedAddon addon) {
		this.addon = addon;
	}

	static Cosmetics forAddon(LoadedAddon addon) {
		return new AddonCosmetics(addon);
	}

	private record Info(String id, Slot slot, String name, String description, boolean teamOnly)
			implements CosmeticInfo {
	}

	private record Change(Slot slot, Optional<String> previous, Optional<String> current) implements CosmeticChange {
	}

	@Override
	public List<CosmeticInfo> catalog() {
		List<CosmeticInfo> result = new ArrayList<>();
		for (CosmeticCatalog.Item item : CosmeticCatalog.items()) {
			Slot.of(item.slot()).ifPresent(slot ->
					result.add(new Info(item.id(), slot, item.name(), item.description(), item.teamOnly())));
		}
		return Collections.unmodifiableList(result);
	}

	@Override
	public Optional<String> worn(UUID player, Slot slot) {
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(slot, "slot");
		Minecraft client = Minecraft.getInstance();
		// The own player is recognised by the client's game profile id. Other players are looked
		// up through Social, with capes using a separate lookup.
		if (client != null && player.equals(client.getGameProfile().id())) {
			// Eigener Spieler: die lokal angelegten Cosmetics zählen
			return Optional.ofNullable(mine().get(slot));
		}
		return slot == Slot.CAPE
				? Optional.ofNullable(Social.lookupCape(player))
				: Optional.ofNullable(Social.cosmeticOf(player, slot.id()));
	}

	@Override
	public Map<Slot, String> mine() {
		Map<Slot, String> result = new EnumMap<>(Slot.class);
		for (Map.Entry<String, String> entry : dev.priderix.cosmetic.Cosmetics.mine().entrySet()) {
			Slot.of(entry.getKey()).ifPresent(slot -> result.put(slot, entry.getValue()));
		}
		// Mäntel aus lokalen Dateien ("datei:") werden nicht gemeldet
		String cape = HeldixConfig.get().cape;
		// A null or empty cape counts as no cape and is left out of the map.
		if (cape != null && !cape.isEmpty() && !cape.startsWith("datei:")) {
			result.put(Slot.CAPE, cape);
		}
		return Collections.unmodifiableMap(result);
	}

	@Override
	public Registration preview(Slot slot, String id, Duration duration) {
		Objects.requireNonNull(slot, "slot");
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(duration, "duration");
		if (duration.isNegative() || duration.isZero()) {
			throw new IllegalArgumentException("Die Dauer der Vorschau muss positiv sein");
		}
		// Capes also accept built-in cape ids that are not in the catalog. Other slots must have a
		// catalog item for the slot's id.
		boolean known = slot == Slot.CAPE
				? CosmeticFormat.BUILTIN_CAPE_IDS.contains(id) || CosmeticCatalog.item(id, "cape") != null
				: CosmeticCatalog.item(id, slot.id()) != null;
		if (!known) {
			throw new IllegalArgumentException(
					"Das Cosmetic „" + id + "“ gibt es im Slot " + slot.id() + " nicht (oder der Katalog ist noch nicht geladen)");
		}
		// Seconds are capped at one hour. For example, 90 minutes gives 5400 s, which is capped to
		// 3600, while 1500 ms gives 1.5 s.
		double seconds = Math.min(3600, duration.toMillis() / 1000.0);
		dev.priderix.cosmetic.Cosmetics.PreviewHandle handle =
				dev.priderix.cosmetic.Cosmetics.preview(slot.id(), id, seconds, addon::isActive);
		return new Registration() {
			@Override
			public void cancel() {
				handle.cancel();
			}

			@Override
			public boolean isActive() {
				return handle.isActive();
			}
		};
	}

	@Override
	public void animate(Slot slot, String animation) {
		Objects.requireNonNull(slot, "slot");
		Objects.requireNonNull(animation, "animation");
		// The check against the union of all slots comes first so that a wholly unknown name gets
		// a different message than a name the slot does not support.
		if (EFFECTS.values().stream().noneMatch(names -> names.contains(animation))) {
			throw new IllegalArgumentException(
					"Unbekannter Effekt „" + animation + "“ (flap, spin, bounce, burst)");
		}
		if (!EFFECTS.get(slot).contains(animation)) {
			throw new IllegalArgumentException(
					"Den Effekt „" + animation + "“ gibt es für den Slot " + slot.id() + " nicht");
		}
		dev.priderix.cosmetic.Cosmetics.animate(slot.id(), animation);
	}

	@Override
	public Registration onChange(Consumer<CosmeticChange> listener) {
		Objects.requireNonNull(listener, "listener");
		// One-element arrays let the listener lambda and the returned Registration share a mutable
		// flag and the remover, which is only known after addListener returns.
		boolean[] cancelled = {false};
		Runnable[] remove = new Runnable[1];
		remove[0] = dev.priderix.cosmetic.Cosmetics.addListener(change -> {
			// Events are dropped once the handle is cancelled or the addon is inactive, even while
			// the internal listener is still registered.
			if (cancelled[0] || !addon.isActive()) {
				return;
			}
			Optional<Slot> slot = Slot.of(change.slot());
			if (slot.isEmpty()) {
				return; // Slot ohne öffentliche Entsprechung — kein Addon-Ereignis
			}
			try {
				listener.accept(new Change(slot.get(),
						Optional.ofNullable(change.oldId()), Optional.ofNullable(change.newId())));
			} catch (Throwable t) {
				// Ein kaputter Lauscher kippt die Verteilung für die anderen nicht
				AddonManager.reportError(addon, "Cosmetics.onChange", t);
			}
		});
		return new Registration() {
			@Override
			public void cancel() {
				cancelled[0] = true;
				remove[0].run();
			}

			@Override
			public boolean isActive() {
				// Reports false after cancel or once the addon stops being active, matching the
				// filter applied to incoming events.
				return !cancelled[0] && addon.isActive();
			}
		};
	}
}
