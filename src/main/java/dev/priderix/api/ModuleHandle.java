package dev.priderix.api;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Handle returned when a module is registered. Each add method adds one setting and returns a
 * supplier, a key handle or nothing; suppliers return the current value, so query them when needed
 * instead of storing the result. Choice suppliers return an index into the given options list.
 */
public interface ModuleHandle {
    boolean isEnabled();
    void setEnabled(boolean enabled);

    /** Wird bei jedem Aktivieren/Deaktivieren aufgerufen. */
    void onToggle(ToggleListener listener);

    /**
     * Fügt einen Schalter hinzu.
     * @return {@link BooleanSupplier}, der den aktuellen Wert liefert.
     */
    BooleanSupplier addToggle(String id, String name, String description, boolean defaultValue);

    /**
     * Fügt eine Auswahl hinzu.
     * @param options  Optionen in der Anzeige-Reihenfolge.
     * @param defaultIndex Standard-Option (Index in {@code options}).
     * @return {@link IntSupplier} mit dem Index der Auswahl.
     */
    IntSupplier addChoice(String id, String name, String description, List<String> options, int defaultIndex);

    /** Fügt eine Schaltfläche hinzu, die {@code action} ausführt. */
    void addAction(String id, String name, String description, Runnable action);

    /**
     * Fügt einen Schieberegler hinzu.
     * @return {@link DoubleSupplier} mit dem aktuellen Wert.
     */
    DoubleSupplier addSlider(String id, String name, String description,
                             double defaultValue, double min, double max, double step);

    /** Wie oben, mit eigener Formatierung des Werts. */
    DoubleSupplier addSlider(String id, String name, String description,
                             double defaultValue, double min, double max, double step,
                             DoubleFunction<String> formatter);

    /**
     * Fügt eine Farbauswahl hinzu.
     * @return {@link IntSupplier} mit der aktuellen Farbe.
     */
    IntSupplier addColor(String id, String name, String description, int defaultColor);

    /**
     * Fügt ein Textfeld hinzu.
     * @return {@link Supplier} mit dem aktuellen Text.
     */
    Supplier<String> addText(String id, String name, String description, String defaultValue, int maxLength);

    /**
     * Fügt einen Schalter zu den Stil-Einstellungen hinzu.
     *
     * @return {@link BooleanSupplier} mit dem aktuellen Wert.
     */
    BooleanSupplier addStyleToggle(String id, String name, boolean defaultValue);

    /**
     * Fügt eine Auswahl zu den Stil-Einstellungen hinzu.
     *
     * @param options  Optionen in der Anzeige-Reihenfolge.
     * @return {@link IntSupplier} mit dem gewählten Index.
     */
    IntSupplier addStyleChoice(String id, String name, List<String> options, int defaultIndex);

    /**
     * Fügt eine Farbe zu den Stil-Einstellungen hinzu.
     *
     * @return {@link IntSupplier} mit der aktuellen Farbe.
     */
    IntSupplier addStyleColor(String id, String name, int defaultColor);

    /**
     * Fügt eine Taste hinzu, die {@code action} ausführt.
     *
     * @param defaultKey Standard-Tastencode.
     * @return {@link KeyHandle} der Taste.
     */
    KeyHandle addKey(String id, String name, String description, int defaultKey, Runnable action);

    /** Zeigt eine Taste mit {@code label} und {@code tooltip} an. */
    void showKey(KeyHandle key, String label, String tooltip);

    /** Beobachter für das Aktivieren/Deaktivieren. */
    @FunctionalInterface
    interface ToggleListener {
        /**
         * enabled is the state after the change: true when switched on, false when off.
         */
        void onToggle(boolean enabled);
    }
}
