// Stand-in for Minecraft's SamplerCache: only what PrideRix uses; plain bodies.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands out shared samplers. */
public class SamplerCache {
    private final Map<GpuSampler, GpuSampler> samplers = new ConcurrentHashMap<>();

    public GpuSampler getClampToEdge(FilterMode filter) {
        return getClampToEdge(filter, false);
    }

    public GpuSampler getClampToEdge(FilterMode filter, boolean mipmaps) {
        GpuSampler key = new GpuSampler(filter, mipmaps, true);
        return samplers.computeIfAbsent(key, k -> k);
    }
}
