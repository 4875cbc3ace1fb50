package dev.priderix.api;

import java.util.List;

/**
 * Ausführliche Zustands-Momentaufnahme des Spielers.
 */
public interface PlayerState {
    String name();
    /**
     * A String here, unlike the UUID type used in NearbyPlayer and PlayerMarkers.
     */
    String uuid();

    // --- Position ------------------------------------------------------------
    /** Welt-Position. */
    double x();

    double y();

    double z();

    /**
     * yaw and pitch are the view rotation; facing gives the direction as text.
     */
    float yaw();

    float pitch();

    /** Blickrichtung als Text. */
    String facing();

    /** Geschwindigkeit des Spielers. */
    double speed();
    // --- Leben/Nahrung -------------------------------------------------------
    float health();
    /**
     * Upper limit for health; absorption is reported separately.
     */
    float maxHealth();
    float absorption();
    int food();
    float saturation();

    /** Rüstungspunkte. */
    int armorPoints();
    /**
     * Whole level only; xpProgress holds the part toward the next level.
     */
    int xpLevel();
    /** Fortschritt zum nächsten Level. */
    float xpProgress();
    // --- Spielmodus und Zustand ----------------------------------------------

    /** Spielmodus als Text. */
    String gameMode();

    boolean sprinting();
    boolean sneaking();
    boolean flying();
    boolean onGround();
    boolean inWater();

    /** Dimensions-Id. */
    String dimension();

    /** Biom an der Position des Spielers. */
    String biome();

    // --- Inventar ------------------------------------------------------------

    /** Index des gewählten Slots. */
    int selectedSlot();

    /** Item in der Haupthand. */
    ItemInfo mainHand();

    /** Item in der Nebenhand. */
    ItemInfo offHand();

    /** Getragene Rüstungsteile. */
    List<ItemInfo> armorItems();

    /** Aktive Statuseffekte. */
    List<EffectInfo> effects();
}
