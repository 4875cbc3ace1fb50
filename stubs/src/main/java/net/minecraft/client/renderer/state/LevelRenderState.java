// Stand-in for Minecraft's LevelRenderState: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.level.CameraRenderState;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
