package dev.priderix.api;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

/** Zugriff auf die Heldix-Cosmetics. */
public interface Cosmetics {

    /**
     * Slots a cosmetic can occupy; each has a lowercase string id.
     */
    enum Slot {
        HEAD("head"),
        BACK("back"),
        AURA("aura"),
        COMPANION("companion"),
        CAPE("cape");

        /**
         * Fixed per constant; of() depends on these ids being distinct.
         */
        private final String id;

        Slot(String id) {
            this.id = id;
        }

        /** Id des Slots. */
        public String id() {
            return id;
        }

        /** Slot zu einer Slot-Id, leer wenn unbekannt. */
        public static Optional<Slot> of(String id) {
            // Exact, case-sensitive match against each slot id, so "HEAD" or null yield empty.
            for (Slot slot : values()) {
                if (slot.id.equals(id)) {
                    return Optional.of(slot);
                }
            }
            // Unknown ids give empty rather than an exception.
            return Optional.empty();
        }
    }

    /** Alle Cosmetics des Katalogs. */
    List<CosmeticInfo> catalog();

    /** Welches Cosmetic der Spieler im Slot trägt, leer wenn keines. */
    Optional<String> worn(UUID player, Slot slot);

    /** Die eigenen getragenen Cosmetics je Slot. */
    Map<Slot, String> mine();

    /** Zeigt ein Cosmetic für die angegebene Dauer als Vorschau. */
    Registration preview(Slot slot, String cosmeticId, Duration duration);

    /** Spielt die Animation eines Cosmetics einmal ab. */
    void animate(Slot slot, String cosmeticId);

    /** Registriert einen Beobachter für Änderungen an getragenen Cosmetics. */
    Registration onChange(Consumer<CosmeticChange> listener);
}
