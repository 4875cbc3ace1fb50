// Stand-in for Minecraft's ItemEntityRenderState: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.entity.state;

/** Patched by DroppedItemPatches, which requires the direct superclass ItemClusterRenderState. */
public class ItemEntityRenderState extends ItemClusterRenderState {
    public float bobOffset;
}
