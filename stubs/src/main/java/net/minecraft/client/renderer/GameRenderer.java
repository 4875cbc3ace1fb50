// Stand-in for Minecraft's GameRenderer: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GameRenderer implements AutoCloseable {
    private static final double REACH = 3.0;
    private final Minecraft minecraft;
    private final Camera mainCamera;
    private final GameRenderState gameRenderState = new GameRenderState();
    /** Post effects asked for during the current update; mutable, patched code adds to it. */
    private final List<Identifier> requestedPostEffects = new ArrayList<>();
    /** Post effects of the last finished frame. */
    private final List<Identifier> appliedPostEffects = new ArrayList<>();

    public GameRenderer(Minecraft minecraft, Camera mainCamera) {
        this.minecraft = minecraft;
        this.mainCamera = mainCamera;
    }

    public Camera mainCamera() { return mainCamera; }
    public GameRenderState gameRenderState() { return gameRenderState; }
    public List<Identifier> getRequestedPostEffects() { return requestedPostEffects; }
    public List<Identifier> getAppliedPostEffects() { return appliedPostEffects; }

    /**
     * Per-frame update. The previous update's requests become the applied effects (that frame has
     * been drawn) and a new request list starts. HeldixPatches adds its post effects before the return.
     */
    public void update(DeltaTracker deltaTracker) {
        appliedPostEffects.clear();
        appliedPostEffects.addAll(requestedPostEffects);
        requestedPostEffects.clear();
    }

    /**
     * What the crosshair points at, as each frame picks it: the nearest pickable entity whose box
     * the view from the player's eyes meets within reach (3 blocks), else nothing (there are no
     * blocks here). Sets Minecraft.hitResult.
     */
    public void pick(float partialTick) {
        Entity viewer = minecraft.player;
        HitResult hit = null;
        if (viewer != null && minecraft.level != null) {
            Vec3 eye = viewer.getEyePosition(partialTick);
            Vec3 view = viewer.getViewVector(partialTick);
            Vec3 end = eye.add(view.x * REACH, view.y * REACH, view.z * REACH);
            double nearest = Double.MAX_VALUE;
            for (Entity entity : minecraft.level.entitiesForRendering()) {
                Optional<Vec3> at = entity.getBoundingBox().clip(eye, end);
                if (entity != viewer && entity.isPickable() && at.isPresent() && eye.distanceToSqr(at.get()) < nearest) {
                    nearest = eye.distanceToSqr(at.get());
                    hit = new EntityHitResult(entity, at.get());
                }
            }
        }
        // Only entities are tested, with a fixed 3-block reach, so the result is null when nothing
        // is in reach. Minecraft's pick also traces blocks, takes reach from the player's
        // interaction-range attributes, and leaves a miss result instead of null.
        minecraft.hitResult = hit;
    }

    @Override public void close() {
        requestedPostEffects.clear();
        appliedPostEffects.clear();
    }
}
