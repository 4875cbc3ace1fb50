package dev.priderix.api;

/** Logging für ein Addon. */
public interface HeldixLogger {
    /**
     * Per-addon log; only error takes a Throwable.
     */
    void info(String message);
    void warn(String message);
    void error(String message, Throwable throwable);
}
