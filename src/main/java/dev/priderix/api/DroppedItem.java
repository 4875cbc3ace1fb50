package dev.priderix.api;

/** Momentaufnahme eines am Boden liegenden Items, wie sie ein {@link DroppedItemRenderer} erhält. */
public interface DroppedItem {
    /**
     * Identifies the dropped entity; several entities may share one itemId.
     */
    int entityId();
    String itemId();

    /** Stapelgröße des Items. */
    int stackSize();

    int count();

    /** Alter des Items in Ticks. */
    float ageTicks();

    boolean onGround();
    boolean inWater();
    double speed();
    double verticalSpeed();
    boolean flat();

    float bobOffset();

    float minX();
    float maxX();
    float minY();
    float maxY();
    float minZ();
    float maxZ();

    float[] memory();
}
