// Stand-in for Minecraft's LoadingOverlay: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/**
 * The Mojang loading screen over everything while resources load. The mod patches registerTextures
 * (tail), the IntSupplier.getAsInt calls and the blit calls in extractRenderState (the first blit is the
 * logo's first half, every other blit its second half) and extractProgressBar (cancelled at head); it
 * reads the private field currentProgress.
 */
public class LoadingOverlay {
    public static final Identifier MOJANG_STUDIOS_LOGO_LOCATION =
            Identifier.withDefaultNamespace("textures/gui/title/mojangstudios.png");
    private static final IntSupplier BRAND_BACKGROUND = () -> 0xFFEF323D;

    private float currentProgress;
    private float fadeOut = 1.0F;

    public LoadingOverlay() {
    }

    /**
     * Registers nothing in this stub; Minecraft's registerTextures registers the logo texture
     * under MOJANG_STUDIOS_LOGO_LOCATION.
     */
    public static void registerTextures(TextureManager textureManager) {
    }

    /** Loading progress 0..1 (as a resource reload would report it). */
    public void setProgress(float progress) {
        this.currentProgress = Math.clamp(progress, 0F, 1F);
    }

    public void setFadeOut(float fadeOut) {
        this.fadeOut = Math.clamp(fadeOut, 0F, 1F);
    }

    /** One tick: the resources load over four ticks, then the overlay fades out over two; false once it is gone. */
    public boolean tick() {
        // Progress here only steps by a fixed 0.25 per tick; Minecraft's loading overlay follows
        // the progress of the actual resource reload instead.
        if (currentProgress < 1F) {
            setProgress(currentProgress + 0.25F);
        } else {
            setFadeOut(fadeOut - 0.5F);
        }
        return fadeOut > 0F;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int alpha = Math.round(fadeOut * 255F);
        graphics.fill(0, 0, width, height, alpha << 24 | BRAND_BACKGROUND.getAsInt() & 0xFFFFFF);
        int centerX = width / 2;
        int centerY = height / 2;
        int logoHeight = (int) (Math.min(width * 0.75, height) * 0.25);
        int logoWidth = logoHeight * 4;
        int color = alpha << 24 | 0xFFFFFF;
        graphics.blit(RenderPipelines.GUI_TEXTURED, MOJANG_STUDIOS_LOGO_LOCATION, centerX - logoWidth / 2,
                centerY - logoHeight / 2, -0.0625F, 0.0F, logoWidth / 2, logoHeight, 120, 60, 120, 120, color);
        graphics.blit(RenderPipelines.GUI_TEXTURED, MOJANG_STUDIOS_LOGO_LOCATION, centerX, centerY - logoHeight / 2,
                0.0625F, 60.0F, logoWidth / 2, logoHeight, 120, 60, 120, 120, color);
        int barY = (int) (height * 0.8325);
        extractProgressBar(graphics, width / 2 - logoWidth / 2, barY - 5, width / 2 + logoWidth / 2, barY + 5,
                fadeOut);
    }

    private void extractProgressBar(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, float opacity) {
        int filled = (int) Math.ceil((x1 - x0 - 2) * currentProgress);
        int alpha = Math.round(opacity * 255F);
        int color = alpha << 24 | 0xFFFFFF;
        graphics.fill(x0 + 2, y0 + 2, x0 + filled, y1 - 2, color);
        graphics.fill(x0 + 1, y0, x1 - 1, y0 + 1, color);
        graphics.fill(x0 + 1, y1, x1 - 1, y1 - 1, color);
        graphics.fill(x0, y0, x0 + 1, y1, color);
        graphics.fill(x1, y0, x1 - 1, y1, color);
    }
}
