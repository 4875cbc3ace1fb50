// Stand-in for Minecraft's RenderPipelines: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderPipelines {
    /**
     * Only a name here; Minecraft's pipeline also carries shaders, vertex format and blend state.
     */
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("minecraft:pipeline/gui_textured");

    private RenderPipelines() {}
}
