// Stand-in for Minecraft's DynamicTexture: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;
import java.util.function.Supplier;

/** A texture backed by a NativeImage in memory that is uploaded on demand. */
public class DynamicTexture extends AbstractTexture {
    private static final int USAGE = 5;
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
        this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        createTexture();
        upload();
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean zeroed) {
        this(label, new NativeImage(width, height, zeroed));
    }

    private void createTexture() {
        // Minecraft's DynamicTexture gets its device from RenderSystem.getDevice, which throws
        // before a device exists; this stub instead leaves the texture null then and lets a later
        // upload create it.
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null || pixels == null) return;
        texture = device.createTexture(label, USAGE, GpuFormat.RGBA8_UNORM, pixels.getWidth(), pixels.getHeight(), 1, 1);
        textureView = device.createTextureView(texture);
    }

    /** Writes the image to the GPU texture (creating it once a device exists). */
    public void upload() {
        if (pixels == null) return;
        if (texture == null) createTexture();
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device != null && texture != null) device.createCommandEncoder().writeToTexture(texture, pixels, 0, 0, 0, 0);
    }

    public NativeImage getPixels() { return pixels; }

    public void setPixels(NativeImage image) {
        if (pixels != null) pixels.close();
        pixels = image;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
