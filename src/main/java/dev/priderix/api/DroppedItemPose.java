package dev.priderix.api;

/**
 * Lage eines am Boden liegenden Items. Anteile ohne endlichen Wert gelten als nicht gesetzt.
 */
public record DroppedItemPose(
        float lift,
        float yaw,
        float pitch,
        float roll
) {
    /** Markiert einen nicht gesetzten Anteil. */
    public static final float VANILLA = Float.NaN;

    /**
     * Sets lift, yaw and pitch; roll is fixed at 0, which counts as set, unlike VANILLA.
     */
    public static DroppedItemPose of(float lift, float yaw, float pitch) {
        return new DroppedItemPose(lift, yaw, pitch, 0.0f);
    }

    /** Nur den Hub setzen, die Drehung bleibt ungesetzt. */
    public static DroppedItemPose liftOnly(float lift) {
        return new DroppedItemPose(lift, VANILLA, VANILLA, VANILLA);
    }

    /** Nur die Drehung setzen, der Hub bleibt ungesetzt. */
    public static DroppedItemPose rotationOnly(float yaw, float pitch, float roll) {
        return new DroppedItemPose(VANILLA, yaw, pitch, roll);
    }

    /**
     * NaN and both infinities count as unset.
     */
    public boolean hasLift() {
        return Float.isFinite(lift);
    }

    /**
     * All-or-nothing: one non-finite angle makes the whole rotation unset.
     */
    public boolean hasRotation() {
        return Float.isFinite(yaw) && Float.isFinite(pitch) && Float.isFinite(roll);
    }
}
