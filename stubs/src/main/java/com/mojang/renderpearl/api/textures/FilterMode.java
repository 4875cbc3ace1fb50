// Stand-in for Minecraft's FilterMode (RenderPearl GPU API): only what PrideRix uses; plain bodies.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
