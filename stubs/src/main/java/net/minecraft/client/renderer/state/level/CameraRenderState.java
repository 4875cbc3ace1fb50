// Stand-in for Minecraft's CameraRenderState: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class CameraRenderState {
    public boolean initialized;
    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
    public Matrix4f projectionMatrix = new Matrix4f();
    public float depthFar;
    public FogType fogType = FogType.NONE;
    public FogData fogData = new FogData();
}
