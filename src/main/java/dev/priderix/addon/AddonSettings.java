package dev.priderix.addon;

import dev.priderix.api.ModuleHandle;
import dev.priderix.module.Setting;

import java.util.List;
import java.util.Locale;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;

/** Helpers for add-on settings. */
final class AddonSettings {

	private AddonSettings() {
	}

	/**
	 * The config key for an add-on setting, prefixed with {@code addon.}; only
	 * a-z, 0-9, _, . and - are allowed.
	 */
	static String key(String key) {
		// Rejects null, the empty string and any uppercase letter or space.
		if (key == null || !key.matches("[a-z0-9_.-]+")) {
			throw new IllegalArgumentException(
					"Einstellungs-Schlüssel darf nur a-z, 0-9, _, . und - enthalten: " + key);
		}
		return "addon." + key;
	}

	/** Null becomes the empty string. */
	static String text(String text) {
		return text != null ? text : "";
	}

	static void checkOptions(List<String> options) {
		if (options == null || options.isEmpty()) {
			throw new IllegalArgumentException("Auswahl ohne Möglichkeiten");
		}
	}

	/** The selected index, clamped to the number of options. */
	static IntSupplier clamped(Setting.Choice choice, int size) {
		// Math.clamp throws if size is 0, so checkOptions must have passed. Example: with three
		// options, index 7 becomes 2 and -1 becomes 0.
		return () -> Math.clamp(choice.get().getAsInt(), 0, size - 1);
	}

	/** Wraps an add-on's action callback; it runs only while the add-on is active. */
	static Setting.Action action(LoadedAddon addon, String module, String label, String description,
								 String button, Runnable action) {
		return new Setting.Action(label, text(description), button, () -> {
			if (!addon.isActive()) return;

			AddonManager.userAction(addon, "Einstellung „" + label + "“ in " + module, action);
		});
	}

	/** Notifies an add-on's {@link ModuleHandle.ToggleListener}s, isolating each of them. */
	static void notifyToggle(LoadedAddon addon, String module,
							 List<ModuleHandle.ToggleListener> listeners, boolean enabled) {
		// A listener that throws is reported, and the remaining listeners still run.
		for (final var listener : listeners) {
			try {
				listener.onToggle(enabled);
			} catch (Throwable t) {
				AddonManager.reportError(addon, "onToggle " + module, t);
			}
		}
	}

	static void checkRange(double min, double max, double step) {
		// The comparisons are negated so NaN fails as well. A span too wide for a double, such as
		// -Double.MAX_VALUE to Double.MAX_VALUE, is rejected.
		if (!(min < max) || !(step > 0) || Double.isInfinite(max - min)) {
			throw new IllegalArgumentException("Regler braucht min < max und step > 0: " + min + " … " + max + ", " + step);
		}
	}

	/** A slider's value, snapped to its step. */
	static DoubleSupplier snapped(Setting.Slider slider) {
		return () -> slider.snap(slider.get().getAsDouble());
	}

	/** The add-on's formatter, falling back to the plain number when it fails or returns null. */
	static DoubleFunction<String> format(LoadedAddon addon, String module, String label,
										 double step, DoubleFunction<String> custom) {
		final var number = number(step);
		if (custom == null) return number;

		return value -> {
			// Once the add-on is inactive, its formatter is no longer called and the plain number
			// is shown.
			if (addon.isActive()) {
				try {
					final var text = custom.apply(value);
					if (text != null) return text;
				} catch (Throwable t) {
					AddonManager.reportError(addon, "Regler „" + label + "“ in " + module, t);
				}
			}
			return number.apply(value);
		};
	}

	/** A number formatter as precise as the step — up to three decimals, German notation. */
	static DoubleFunction<String> number(double step) {
		var decimals = 0;
		var scaled = step;
		// The step is scaled by ten until it is whole, counting decimals, with at most three. A
		// 1e-9 tolerance absorbs rounding error. Example: step 0.25 gives 2.5, then 25, so two
		// decimals; 0.25 prints as "0,25" in German notation.
		while (decimals < 3 && Math.abs(scaled - Math.rint(scaled)) > 1e-9) {
			scaled *= 10;
			decimals++;
		}
		final var pattern = "%." + decimals + "f";
		return value -> String.format(Locale.GERMANY, pattern, value);
	}

	/** A text field's length, kept between 1 and 256. */
	static int maxLength(int maxLength) {
		return Math.clamp(maxLength, 1, 256);
	}
}
