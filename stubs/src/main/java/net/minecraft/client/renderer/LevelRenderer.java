// Stand-in for Minecraft's LevelRenderer: only what the game loop uses; plain bodies.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Draws the level; the stand-in's level has no blocks, so that is its entities. */
public class LevelRenderer {
    private final Minecraft minecraft;
    private final EntityRenderDispatcher entityRenderDispatcher;

    public LevelRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher) {
        this.minecraft = minecraft;
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    /**
     * The level as the camera sees it: fills the camera's render state, then submits each entity
     * whose box (grown by half a block) lies in the view through its renderer, camera-relative. The
     * camera's own entity is left out in first person.
     */
    public void renderLevel(Camera camera, SubmitNodeCollector collector) {
        ClientLevel level = minecraft.level;
        if (level == null || !camera.isInitialized()) return;
        CameraRenderState view = minecraft.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        view.initialized = true;
        view.pos = camera.position();
        view.orientation = new Quaternionf().rotationYXZ((float) Math.toRadians(180.0F - camera.yRot()),
                (float) Math.toRadians(-camera.xRot()), 0.0F);
        FrustumIntersection frustum = new FrustumIntersection(camera.getViewRotationProjectionMatrix(new Matrix4f()));
        boolean firstPerson = minecraft.options.getCameraType().isFirstPerson();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == camera.entity() && firstPerson) continue;
            double x = entity.getX() - view.pos.x;
            double y = entity.getY() - view.pos.y;
            double z = entity.getZ() - view.pos.z;
            float half = entity.getBbWidth() / 2.0F + 0.5F;
            if (!frustum.testAab((float) x - half, (float) y - 0.5F, (float) z - half,
                    (float) x + half, (float) y + entity.getBbHeight() + 0.5F, (float) z + half)) continue;
            // Extraction always uses a partial tick of 1, so positions between ticks are not
            // interpolated, unlike Minecraft, which passes the frame's partial tick.
            EntityRenderState state = entityRenderDispatcher.extractEntity(entity, 1.0F);
            if (state == null) continue;
            state.distanceToCameraSq = x * x + y * y + z * z;
            entityRenderDispatcher.submit(state, view, x, y, z, new PoseStack(), collector);
        }
    }
}
