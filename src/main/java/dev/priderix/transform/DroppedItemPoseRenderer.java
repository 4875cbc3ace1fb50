package dev.priderix.transform;

/**
 * Marker added to {@code ItemEntityRenderer} once the dropped-item patch has been applied.
 */
public interface DroppedItemPoseRenderer {}
