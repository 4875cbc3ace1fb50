// Stand-in for Minecraft's ItemEntityRenderer: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Dropped items. DroppedItemPatches needs extractRenderState with a return, and submit with exactly
 * one PoseStack.translate(FFF) (the bob) and exactly one PoseStack.rotate(Axis, F) (the spin).
 */
public class ItemEntityRenderer extends EntityRenderer<ItemEntity, ItemEntityRenderState> {
    @Override
    public ItemEntityRenderState createRenderState() { return new ItemEntityRenderState(); }

    @Override
    public void extractRenderState(ItemEntity entity, ItemEntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        ItemStack stack = entity.getItem();
        state.bobOffset = entity.bobOffs;
        state.item.update(stack);
        state.count = stack.getCount();
        state.seed = entity.getId() * 31;
    }

    @Override
    public void submit(ItemEntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!state.item.isEmpty()) {
            AABB box = state.item.getModelBoundingBox();
            float bob = (float) Math.sin(state.ageInTicks / 10.0F + state.bobOffset) * 0.1F + 0.1F;
            float spin = state.ageInTicks / 20.0F + state.bobOffset;
            pose.pushPose();
            pose.translate(0.0F, bob - (float) box.minY + 0.0625F, 0.0F);
            pose.rotate(Axis.YP, spin);
            // One sprite is drawn whatever the count, unlike Minecraft, which draws extra copies
            // for bigger stacks.
            state.item.submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
        super.submit(state, pose, collector, camera);
    }
}
