// Stand-in for Minecraft's ItemStackRenderState: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/** What an item renderer draws; here only the stack and its model bounds. */
public class ItemStackRenderState {
    private static final AABB FLAT = new AABB(0.0, 0.0, 0.46875, 1.0, 1.0, 0.53125);
    private static final AABB EMPTY_BOX = new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    private ItemStack stack = ItemStack.EMPTY;

    public void clear() { stack = ItemStack.EMPTY; }
    public void update(ItemStack stack) { this.stack = stack == null ? ItemStack.EMPTY : stack; }
    public boolean isEmpty() { return stack.isEmpty(); }

    /** Model bounds in block units: a flat 1/16-deep sprite for every item in this stand-in. */
    public AABB getModelBoundingBox() { return isEmpty() ? EMPTY_BOX : FLAT; }

    /** Submits the item as its flat sprite: one quad with the item's texture, half a block wide. */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        if (isEmpty()) return;
        Identifier texture = BuiltInRegistries.ITEM.getKey(stack.getItem()).withPrefix("textures/item/").withSuffix(".png");
        collector.submitCustomGeometry(pose, RenderTypes.itemEntityTranslucentCull(texture), (at, vertices) -> {
            // One front-facing quad with no back or edges, unlike Minecraft's generated item
            // models, which are extruded 1/16 deep.
            float[][] corners = {{-0.25F, 0.0F, 0.0F, 1.0F}, {0.25F, 0.0F, 1.0F, 1.0F}, {0.25F, 0.5F, 1.0F, 0.0F}, {-0.25F, 0.5F, 0.0F, 0.0F}};
            for (float[] c : corners) {
                vertices.addVertex(at, c[0], c[1], 0.0F).setColor(-1).setUv(c[2], c[3]).setOverlay(overlay).setLight(light)
                        .setNormal(at, 0.0F, 0.0F, 1.0F);
            }
        });
    }
}
