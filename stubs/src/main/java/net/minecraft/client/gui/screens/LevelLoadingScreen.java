// Stand-in for Minecraft's LevelLoadingScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** "Loading terrain..." with a progress percentage. Declares extractRenderState (patched by the mod). */
public class LevelLoadingScreen extends Screen {
    private float progress;

    public LevelLoadingScreen() {
        super(Component.translatable("narrator.loading"));
    }

    public void setProgress(float progress) {
        this.progress = Math.clamp(progress, 0F, 1F);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        String text = Math.round(progress * 100F) + "%";
        graphics.text(font, text, width / 2 - font.width(text) / 2, height / 2 - 4, 0xFFFFFFFF, true);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
