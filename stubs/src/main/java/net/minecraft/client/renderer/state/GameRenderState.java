// Stand-in for Minecraft's GameRenderState: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.state;

public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
}
