package dev.priderix.api;

import java.util.function.Consumer;

/**
 * Ereignisse für Addons.
 */
public interface HeldixEvents {
    /** Bei jedem Tick. */
    void onTick(Runnable listener);

    /** Beim Betreten einer Welt. */
    void onWorldJoin(Runnable listener);

    /**
     * Returns void, unlike the Registration-returning listeners below, so it cannot be cancelled.
     */
    void onWorldLeave(Runnable listener);

    /** Bei jeder Chat-Nachricht. */
    void onChatMessage(Consumer<String> listener);

    /** Beim Verbinden mit einem Server. */
    Registration onServerJoin(Consumer<String> listener);

    Registration onServerLeave(Consumer<String> listener);

    /** Beim Öffnen eines Bildschirms. */
    Registration onScreenOpen(Consumer<String> listener);

    Registration onScreenClose(Consumer<String> listener);

    /**
     * A Runnable, so no details about the death are passed.
     */
    Registration onDeath(Runnable listener);

    Registration onRespawn(Runnable listener);

    /** Beim Wechsel der Dimension. */
    Registration onDimensionChange(Consumer<String> listener);

    /** Bei Änderung der Lebenspunkte. */
    Registration onHealthChange(HealthListener listener);

    /**
     * Argument order is new value first, then old: onChange(newHealth, oldHealth).
     */
    @FunctionalInterface
    interface HealthListener {
        void onChange(float newHealth, float oldHealth);
    }
}
