// Stand-in for Minecraft's FogData: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

public class FogData {
    public float renderDistanceEnd;
    public Vector4f color = new Vector4f(0.7F, 0.8F, 1.0F, 1.0F);
}
