// Stand-in for Minecraft's ItemStackRenderState: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.item;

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
}
