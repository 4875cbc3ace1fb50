package dev.priderix.api;

/** Bestimmt die Lage eines am Boden liegenden Items. */
@FunctionalInterface
public interface DroppedItemRenderer {
    /**
     * Returns the pose for one item; unset parts are VANILLA (NaN).
     */
    DroppedItemPose pose(DroppedItem item);
}
