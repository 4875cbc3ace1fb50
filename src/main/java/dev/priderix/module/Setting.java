package dev.priderix.module;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;

/**
 * Eine Einstellung eines Moduls.
 */
public sealed interface Setting {
    String label();

    String description();

    /** Schalter an/aus. */
    record Toggle(String label, String description,
                  BooleanSupplier get, Consumer<Boolean> set) implements Setting {
    }

    /** Zahlenwert im Bereich [min, max], Darstellung über {@code format}. */
    record Slider(String label, String description,
                  double min, double max, double step,
                  DoubleSupplier get, DoubleConsumer set,
                  DoubleFunction<String> format) implements Setting {
        /** Klemmt einen Rohwert auf den Bereich und rundet auf den Schritt. */
        public double snap(double value) {
            // step must be above zero; with 0 every value snaps to min. Example: min 0.5, step
            // 0.25, value 1.1 gives 2.4 steps, rounded to 2, so 1.0.
            double snapped = Math.round((value - min) / step) * step + min;
            // Rounding can overshoot max when the range is not a multiple of step. Example: max 1,
            // step 0.4, value 1 snaps to 1.2, clamped to 1. Math.clamp throws if min > max.
            return Math.clamp(snapped, min, max);
        }
    }

    /** Auswahl aus einer festen Liste. */
    record Choice(String label, String description,
                  List<String> options, IntSupplier get, IntConsumer set) implements Setting {
        public String current() {
            int index = get.getAsInt();
            // An out-of-range index shows "?" instead of throwing.
            return index >= 0 && index < options.size() ? options.get(index) : "?";
        }
    }

    /** Einmaliger Knopf (z.B. „Zurücksetzen"). */
    record Action(String label, String description, String button, Runnable run) implements Setting {
    }

    /** Farbe mit Standardwert, Auswahl aus einer Palette. */
    record Color(String label, String description,
                 int defaultColor, IntSupplier get, IntConsumer set) implements Setting {
        /** Feste Farbauswahl. */
        public static final List<Integer> PALETTE = List.of(
                0xFF3B82F6, 0xFF93C5FD, 0xFF22D3EE, 0xFF2DD4BF, 0xFF34D399, 0xFF1DB954, 0xFFA3E635,
                0xFFFBBF24, 0xFFFB923C, 0xFFF87171, 0xFFF472B6, 0xFFC084FC, 0xFF8B5CF6, 0xFFFFFFFF, 0xFF9BA6B8, 0xFF4B5563
        );

        /** Die Palette; eine dort fehlende Standardfarbe wird vorne ergänzt. */
        public List<Integer> palette() {
            // Returns the shared unmodifiable PALETTE itself, so callers must not modify the
            // result.
            if (PALETTE.contains(defaultColor)) return PALETTE;
            // Fresh list with the default first, so it appears as the leading swatch.
            List<Integer> colors = new ArrayList<>(PALETTE.size() + 1);
            colors.add(defaultColor);
            colors.addAll(PALETTE);
            return colors;
        }
    }

    /** Freitext, z.B. ein eigener HUD-Text. */
    record Text(String label, String description,
                int maxLength, Supplier<String> get, Consumer<String> set) implements Setting {
    }

    /** Eine Tastenbelegung. */
    record Key(String label, String description, KeyMapping mapping) implements Setting {
    }

    /** Hilfsformatierer für Prozentwerte. */
    static String percent(double value) {
        // Example: 0.125 rounds to "13 %", 0.5 gives "50 %".
        return Math.round(value * 100) + " %";
    }
}
