package dev.priderix.api;

/** Handle einer registrierten Taste. */
public interface KeyHandle {
    /** {@code true} solange die Taste gerade gehalten wird. */
    boolean isDown();

    /** Lesbarer Tastenname, z.B. "H" oder "F". */
    String keyName();
}
