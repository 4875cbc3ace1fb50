// Stand-in for Minecraft's CommandEncoder (RenderPearl GPU API): only what PrideRix uses; plain bodies.
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTexture;

/** Records GPU commands; the stand-in only checks and counts texture uploads. */
public class CommandEncoder {
    public void writeToTexture(GpuTexture texture, NativeImage image, int mipLevel, int depthOrLayer, int x, int y) {
        if (texture.isClosed()) {
            throw new IllegalStateException("Texture " + texture.getLabel() + " is closed");
        }
        if (mipLevel < 0 || mipLevel >= texture.getMipLevels()) {
            throw new IllegalArgumentException("Mip level " + mipLevel + " outside 0.." + (texture.getMipLevels() - 1));
        }
        if (x + image.getWidth() > texture.getWidth(mipLevel) || y + image.getHeight() > texture.getHeight(mipLevel)) {
            throw new IllegalArgumentException("Image does not fit into " + texture.getLabel() + " at level " + mipLevel);
        }
        texture.recordWrite();
    }
}
