// Stand-in for Minecraft's GameRenderer: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.resources.Identifier;

public class GameRenderer implements AutoCloseable {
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

    @Override public void close() {
        requestedPostEffects.clear();
        appliedPostEffects.clear();
    }
}
