package dev.priderix.transform;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.priderix.addon.AddonDroppedItems;
import dev.priderix.api.DroppedItemPose;

import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Static calls woven into the {@code ItemEntityRenderer} patch. The translate and rotate hooks
 * replace the vanilla calls, with the original receiver first and the render state added; without
 * a pose they run vanilla's exact transform. {@link #applied()} counts the transforms a pose changed.
 */
public final class DroppedItemHooks {

    /**
     * Cumulative over the session. It is not reset and not synchronized.
     */
    private static long applied;

    private DroppedItemHooks() {
    }

    /** Runs at the tail of {@code extractRenderState} and stores the addon pose on the state. */
    public static void extract(
            ItemEntity entity, ItemEntityRenderState state, float partialTicks) {
        // Each extract overwrites the stored pose, with null too, so no earlier pose stays on the
        // state. A state without the holder interface is left alone.
        if (state instanceof DroppedItemPoseHolder holder) {
            holder.heldix$setDroppedItemPose(AddonDroppedItems.pose(entity, state, partialTicks));
        }
    }

    /** Replaces the vertical offset with the pose's lift when it has one. */
    public static void translate(PoseStack poseStack, float vanillaX, float vanillaY, float vanillaZ,
            ItemEntityRenderState state) {
        DroppedItemPose pose = state instanceof DroppedItemPoseHolder holder ? holder.heldix$droppedItemPose() : null;
        if (pose != null && pose.hasLift()) {
            // Only Y is replaced. Vanilla's X and Z are kept.
            poseStack.translate(vanillaX, pose.lift(), vanillaZ);
            applied++;
            return;
        }
        poseStack.translate(vanillaX, vanillaY, vanillaZ);
    }

    /**
     * Replaces vanilla's rotation with the pose's yaw and pitch, plus roll when it is nonzero.
     */
    public static void rotate(PoseStack poseStack, Axis axis, float vanillaDegrees, ItemEntityRenderState state) {
        DroppedItemPose pose = state instanceof DroppedItemPoseHolder holder ? holder.heldix$droppedItemPose() : null;
        if (pose != null && pose.hasRotation()) {
            // Vanilla's axis and angle are ignored entirely. Rotation order is yaw, then pitch,
            // then roll, and a zero roll adds no rotation.
            poseStack.rotateDegrees(Axis.YP, pose.yaw());
            poseStack.rotateDegrees(Axis.XP, pose.pitch());
            if (pose.roll() != 0.0f) {
                poseStack.rotateDegrees(Axis.ZP, pose.roll());
            }
            applied++;
            return;
        }
        poseStack.rotate(axis, vanillaDegrees);
    }

    /** Transforms that used a pose, cumulative. */
    public static long applied() {
        return applied;
    }
}
