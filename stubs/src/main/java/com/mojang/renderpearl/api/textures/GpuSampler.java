// Stand-in for Minecraft's GpuSampler (RenderPearl GPU API): only what PrideRix uses; plain bodies.
package com.mojang.renderpearl.api.textures;

/** How a texture is sampled. */
public record GpuSampler(FilterMode filter, boolean mipmaps, boolean clampToEdge) {
}
