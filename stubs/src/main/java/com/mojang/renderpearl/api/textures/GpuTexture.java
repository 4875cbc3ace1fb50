// Stand-in for Minecraft's GpuTexture (RenderPearl GPU API): only what PrideRix uses; plain bodies.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

/** A texture on the (absent) GPU: only its description and how often it was written. */
public class GpuTexture implements AutoCloseable {
    private final String label;
    private final int usage;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final int mipLevels;
    private int writes;
    private boolean closed;

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers,
                      int mipLevels) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
    }

    public String getLabel() {
        return label;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public int getMipLevels() {
        return mipLevels;
    }

    /** Counts an upload; called by the command encoder. */
    public void recordWrite() {
        writes++;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
