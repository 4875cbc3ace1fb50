// Stand-in for Minecraft's RenderSystem: only what PrideRix uses; plain bodies.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;

/** Global render state: the device, the sampler cache and the render thread. */
public final class RenderSystem {
    private static volatile GpuDevice device;
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static volatile Thread renderThread;

    private RenderSystem() {
    }

    /** Marks the calling thread as the render thread and creates the headless device. */
    public static void initRenderThread() {
        // In the game this call only records the thread, and a later renderer setup creates the
        // device; here the first call also builds the device.
        renderThread = Thread.currentThread();
        if (device == null) {
            device = new GpuDevice(new DeviceInfo("Stand-in GPU", "PrideRix", "Headless", true));
        }
    }

    public static boolean isOnRenderThread() {
        return renderThread != null && Thread.currentThread() == renderThread;
    }

    /** The device; throws before the render thread was set up. */
    public static GpuDevice getDevice() {
        GpuDevice current = device;
        if (current == null) {
            throw new IllegalStateException("Can't get the GPU device before it was initialized");
        }
        return current;
    }

    /** The device, or null before it was set up. */
    public static GpuDevice tryGetDevice() {
        return device;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }
}
