// Stand-in for Minecraft's ModelPart: only what PrideRix uses; plain bodies.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private final Map<String, ModelPart> children;

    /**
     * Takes only children here; the real part also holds cubes and renders them.
     */
    public ModelPart(Map<String, ModelPart> children) { this.children = children; }

    public boolean hasChild(String name) { return children.containsKey(name); }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    /** Moves the pose to this part's pivot (pixels → blocks) and applies its rotation and scale. */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) pose.rotate(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) pose.scale(xScale, yScale, zScale);
    }
}
