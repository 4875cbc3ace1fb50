// Stand-in for Minecraft's GpuTextureView (RenderPearl GPU API): only what PrideRix uses; plain bodies.
package com.mojang.renderpearl.api.textures;

/** A view on mip levels of a texture. */
public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private final int baseMipLevel;
    private final int mipLevels;
    private boolean closed;

    public GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        this.texture = texture;
        this.baseMipLevel = baseMipLevel;
        this.mipLevels = mipLevels;
    }

    public GpuTexture texture() {
        return texture;
    }

    @Override
    public void close() {
        closed = true;
    }
}
