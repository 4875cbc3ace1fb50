// Stand-in for Minecraft's EntityRenderDispatcher: only what the level renderer uses; plain bodies.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;

/** Picks the renderer by entity type: players and dropped items, the stand-in's only entities. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers =
            Map.of(EntityTypes.PLAYER, new AvatarRenderer(), EntityTypes.ITEM, new ItemEntityRenderer());

    /** The renderer of the entity's type, or null when nothing draws it. */
    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderer<? super E, ?> getRenderer(E entity) {
        return (EntityRenderer<? super E, ?>) renderers.get(entity.getType());
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> EntityRenderer<?, ? super S> getRenderer(S state) {
        return (EntityRenderer<?, ? super S>) renderers.get(state.entityType);
    }

    /** The entity's render state for this frame, or null when nothing draws it. */
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderer<? super E, ?> renderer = getRenderer(entity);
        return renderer == null ? null : renderer.createRenderState(entity, partialTick);
    }

    /** Submits the state with its origin at x, y, z (camera-relative). */
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
                                                     PoseStack pose, SubmitNodeCollector collector) {
        pose.pushPose();
        pose.translate(x, y, z);
        getRenderer(state).submit(state, pose, collector, camera);
        pose.popPose();
    }
}
