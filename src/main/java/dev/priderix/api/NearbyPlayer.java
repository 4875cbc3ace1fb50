package dev.priderix.api;

import java.util.UUID;

/** Ein Spieler in der Nähe. */
public interface NearbyPlayer {
    UUID uuid();

    String name();

    double x();

    double y();

    double z();

    /**
     * Distance to this player; direction gives where the player is.
     */
    double distance();

    /** Richtung zum Spieler. */
    float direction();

    /** {@code true} wenn der Spieler Heldix nutzt. */
    boolean heldixPlayer();
}
