// Stand-in for Minecraft's Model: only what PrideRix uses; plain bodies.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) { this.root = root; }

    public final ModelPart root() { return root; }

    /** Poses the parts for the given state; the stand-in models keep their rest pose. */
    public void setupAnim(S state) {}
}
