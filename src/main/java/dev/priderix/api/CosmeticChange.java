package dev.priderix.api;

import java.util.Optional;

/** Eine Änderung an einem getragenen Cosmetic. */
public interface CosmeticChange {
    /**
     * Slot whose worn cosmetic changed; previous and current refer to it.
     */
    Cosmetics.Slot slot();

    /** Vorher getragene Cosmetic-Id, leer wenn nichts. */
    Optional<String> previous();

    /** Jetzt getragene Cosmetic-Id, leer wenn abgelegt. */
    Optional<String> current();
}
