// Stand-in for Minecraft's LivingEntityRenderState: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
    public float walkAnimationSpeed;
    public Pose pose = Pose.STANDING;
}
