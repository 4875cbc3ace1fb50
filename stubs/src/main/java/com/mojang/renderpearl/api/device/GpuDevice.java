// Stand-in for Minecraft's GpuDevice (RenderPearl GPU API): only what PrideRix uses; plain bodies.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.Supplier;

/** The graphics device. The stand-in's is a headless one that only keeps descriptions. */
public class GpuDevice {
    private final DeviceInfo info;

    public GpuDevice(DeviceInfo info) {
        this.info = info;
    }

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
                                    int depthOrLayers, int mipLevels) {
        return new GpuTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture, 0, texture.getMipLevels());
    }
}
