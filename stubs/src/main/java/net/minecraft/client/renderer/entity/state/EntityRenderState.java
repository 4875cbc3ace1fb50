// Stand-in for Minecraft's EntityRenderState: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public boolean isDiscrete;
    /**
     * Never set here, so every draw stays full-bright, unlike Minecraft's level light.
     */
    public int lightCoords = 0xF000F0;
    public Component nameTag;
    public Vec3 nameTagAttachment;
    public Component scoreText;
}
