// Stand-in for Minecraft's EntityRenderer: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Turns an entity into a render state (extract) and the state into submitted draws (submit). */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer() {}

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        // Every entity gets 0.85 of its box height here, unlike Minecraft, which reads the
        // entity's own eye height. A standing player is 1.62 there rather than 1.8 × 0.85 = 1.53.
        state.eyeHeight = entity.getBbHeight() * 0.85F;
        state.isDiscrete = entity.isShiftKeyDown();
        state.nameTag = shouldShowName(entity) ? getNameTag(entity) : null;
        state.nameTagAttachment = state.nameTag == null ? null : new Vec3(0.0, entity.getBbHeight() + 0.5, 0.0);
    }

    /** Whether the entity shows a name tag: none here, as no entity of the stand-in has a custom name. */
    protected boolean shouldShowName(T entity) {
        return false;
    }

    /** The name shown above the entity, or null for none. */
    protected Component getNameTag(T entity) {
        return entity.getName();
    }

    /** Submits the name tag, facing the camera, when the state has one. */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag == null || state.nameTagAttachment == null) return;
        pose.pushPose();
        pose.translate(state.nameTagAttachment.x, state.nameTagAttachment.y, state.nameTagAttachment.z);
        if (camera != null) pose.rotate(camera.orientation);
        pose.scale(0.025F, -0.025F, 0.025F);
        collector.submitText(pose, 0.0F, 0.0F, state.nameTag.getVisualOrderText(), false,
                state.isDiscrete ? Font.DisplayMode.NORMAL : Font.DisplayMode.SEE_THROUGH,
                state.lightCoords, -1, 0x40000000, 0);
        pose.popPose();
    }
}
