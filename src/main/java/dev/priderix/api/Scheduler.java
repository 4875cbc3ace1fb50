package dev.priderix.api;

/**
 * Delays and periods count game ticks, e.g. runLater(20, task) waits 20 ticks. Every call returns
 * a cancellable Registration.
 */
public interface Scheduler {
    /** Führt eine Aufgabe nach {@code delayTicks} Ticks einmal aus. */
    Registration runLater(int delayTicks, Runnable task);

    /** Führt eine Aufgabe nach {@code delayTicks} Ticks alle {@code periodTicks} Ticks aus. */
    Registration runRepeating(int delayTicks, int periodTicks, Runnable task);

    /** Führt eine Aufgabe im Hintergrund aus. */
    Registration runAsync(Runnable task);

    /** Führt eine Aufgabe im Haupt-Thread aus. */
    Registration runOnMainThread(Runnable task);

    /** {@code true}, wenn der aktuelle Thread der Haupt-Thread ist. */
    boolean isMainThread();
}
