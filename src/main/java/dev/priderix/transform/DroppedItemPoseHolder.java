package dev.priderix.transform;

import dev.priderix.api.DroppedItemPose;

/**
 * Added to the item entity render state: carries the dropped-item pose from extract to submit.
 */
public interface DroppedItemPoseHolder {

    /**
     * Null until the extract hook stores a pose.
     */
    DroppedItemPose heldix$droppedItemPose();

    void heldix$setDroppedItemPose(DroppedItemPose pose);
}
