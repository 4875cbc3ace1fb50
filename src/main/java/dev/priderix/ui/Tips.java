/*
 * Supplies short German hint texts for the UI, either a uniformly random one or one that changes
 * on a fixed time step for a rotating banner. Each hint is built on request by a supplier, so
 * hints that name a key show the binding in effect at the time of the call.
 */
package dev.priderix.ui;

import dev.priderix.PrideRix;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;

/** Einzelne Tipps – zufällig oder für ein rotierendes Spruchband. */
public final class Tips {

	public record Tip(String icon, String text) {
	}

	/**
	 * Suppliers instead of ready records mean key names are read on every call, after a rebind
	 * too. Both pickers index this list by position, so its order and size fix the rotation
	 * sequence.
	 */
	private static final List<Supplier<Tip>> ALL = List.of(
			() -> new Tip("modules", key(PrideRix.menuKey) + " öffnet im Spiel das Heldix-Menü mit allen Modulen."),
			() -> new Tip("zoom", "Halte " + key(PrideRix.zoomKey) + " zum Zoomen, mit dem Mausrad änderst du die Stärke."),
			() -> new Tip("eye", "Halte " + key(PrideRix.freelookKey) + " für Freelook: frei umschauen, ohne die Laufrichtung zu ändern."),
			() -> new Tip("pin", "Mit " + key(PrideRix.waypointKey) + " setzt du einen Wegpunkt – er bleibt auch durch Wände sichtbar."),
			() -> new Tip("pin", "Beim Tod merkt sich PrideRix einen Todespunkt als Wegpunkt."),
			() -> new Tip("chat", "Strg+Klick auf eine Chat-Nachricht kopiert sie (Modul Chat)."),
			() -> new Tip("sprint", "Dauersprint: Du sprintest ohne Taste, die Sprinttaste schaltet ihn an und aus."),
			() -> new Tip("friends", "Unter Freunde siehst du, wer online ist und auf welchem Server."),
			() -> new Tip("cape", "Andere PrideRix-Spieler sehen dein Heldix-Cape."),
			() -> new Tip("crosshair", "Form und Farbe des Fadenkreuzes stellst du unter Module → Fadenkreuz ein."),
			() -> new Tip("shield", "Das Modul Rüstung zeigt Haltbarkeit von Rüstung und Werkzeug."),
			() -> new Tip("hud", "Im HUD-Editor ziehst du an der Ecke eines Elements, um es zu vergrößern."),
			() -> new Tip("hud", "Rechtsklick auf ein Element im HUD-Editor öffnet seine Einstellungen."),
			() -> new Tip("shader", "Unter Shader findest du Farbstile und die Shader-Engine mit Bloom und SSAO."));

	private Tips() {
	}

	public static Tip random() {
		return ALL.get(ThreadLocalRandom.current().nextInt(ALL.size())).get();
	}

	/** Wechselt alle {@code seconds} Sekunden – für das Tipp-Band. */
	public static Tip rotating(int seconds) {
		// Whole seconds are divided by the step and taken modulo the list size, and a step of zero
		// or below counts as 1. Example: 123,456,000 ms with seconds 10 gives 12345 % 14 = 11, the
		// HUD editor corner hint.
		int index = (int) ((System.currentTimeMillis() / 1000L / Math.max(1, seconds)) % ALL.size());
		return ALL.get(index).get();
	}

	private static String key(KeyMapping mapping) {
		// A null mapping shows as "?" so the hint text can still be built.
		return mapping == null ? "?" : mapping.getTranslatedKeyMessage().getString();
	}
}
