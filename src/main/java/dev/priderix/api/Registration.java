package dev.priderix.api;

/** Registrierung, die sich wieder aufheben lässt. */
public interface Registration {
    /** Hebt die Registrierung auf. */
    void cancel();

    /**
     * Whether the registration still applies; cancel ends it.
     */
    boolean isActive();
}
