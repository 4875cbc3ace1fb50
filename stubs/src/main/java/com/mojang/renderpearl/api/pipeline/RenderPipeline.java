// Stand-in for Minecraft's RenderPipeline (RenderPearl GPU API): only what PrideRix uses; plain bodies.
package com.mojang.renderpearl.api.pipeline;

/** A named draw setup (shaders, blending). The stand-in keeps just the name. */
public class RenderPipeline {
    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location;
    }
}
