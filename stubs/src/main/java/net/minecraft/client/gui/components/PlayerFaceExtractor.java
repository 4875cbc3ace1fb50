// Stand-in for Minecraft's PlayerFaceExtractor: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.world.entity.player.PlayerSkin;

/** Draws a player's face (and hat layer) from the skin texture. */
public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) {
        extractRenderState(graphics, skin, x, y, size, -1);
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size,
                                          int color) {
        if (skin == null || skin.body() == null) {
            return;
        }
        // face at (8,8) and hat at (40,8), 8x8 each, on a 64x64 skin
        graphics.blit(RenderPipelines.GUI_TEXTURED, skin.body().texturePath(), x, y, 8F, 8F, size, size, 8, 8, 64, 64,
                color);
        graphics.blit(RenderPipelines.GUI_TEXTURED, skin.body().texturePath(), x, y, 40F, 8F, size, size, 8, 8, 64, 64,
                color);
    }
}
