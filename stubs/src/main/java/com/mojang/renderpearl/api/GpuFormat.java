// Stand-in for Minecraft's GpuFormat (RenderPearl GPU API): only what PrideRix uses; plain bodies.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM(4),
    R8_UNORM(1),
    DEPTH32_FLOAT(4);

    private final int pixelSize;

    GpuFormat(int pixelSize) {
        this.pixelSize = pixelSize;
    }
}
