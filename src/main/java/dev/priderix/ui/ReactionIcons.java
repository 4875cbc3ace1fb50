package dev.priderix.ui;

import dev.priderix.PrideRix;
import dev.priderix.social.Messages;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Draws per-reaction glyphs from the atlas ({@code textures/gui/heldix/reactions.png}),
 * one 64×64 cell per {@link Messages#REACTIONS} entry.
 */
public final class ReactionIcons {
    /**
     * One row of CELL squares, in REACTIONS order.
     */
    private static final Identifier ATLAS = PrideRix.id("textures/gui/heldix/reactions.png");
    private static final int CELL = 64;

    private ReactionIcons() {}

    /** Draws the icon for {@code id} as a square of {@code size} pixels at {@code (x, y)}. */
    public static void draw(GuiGraphicsExtractor g, String id, float x, float y, float size, float alpha) {
        int index = Messages.REACTIONS.indexOf(id);
        // Ids not in REACTIONS draw nothing.
        if (index < 0) return;
        Ui.linearTexture(ATLAS);

        // Blit in framebuffer pixels: shrink the pose by the gui scale and multiply
        // position and size by it, so the icon is placed with sub-GUI-pixel precision.
        int s = Ui.scale();
        // Example: size 9 at scale 3 blits 27 framebuffer pixels; x 10.5 becomes 32 after rounding
        // 31.5.
        int ps = Math.round(size * s);
        g.pose().pushMatrix();
        g.pose().scale(1f / s, 1f / s);
        // u is index * CELL on a texture CELL * REACTIONS.size() wide, and each cell is scaled to
        // ps.
        g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, Math.round(x * s), Math.round(y * s),
                index * CELL, 0, ps, ps, CELL, CELL, CELL * Messages.REACTIONS.size(), CELL,
                Ui.withAlpha(0xFFFFFFFF, alpha));
        g.pose().popMatrix();
    }
}
