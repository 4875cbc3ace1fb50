package dev.priderix.api;

/** Ein Eintrag des Katalogs. */
public interface CosmeticInfo {
    /**
     * Catalog id; the other Cosmetics methods take cosmetic ids as strings.
     */
    String id();

    Cosmetics.Slot slot();

    String name();

    String description();

    /** true = nur für das Team. */
    boolean teamOnly();
}
