// Stand-in for Minecraft's TitleScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The main menu. Declares init, extractBackground and extractRenderState itself: the mod patches all
 * three (and calls the inherited extractPanorama).
 */
public class TitleScreen extends Screen {
    private static final Identifier LOGO = Identifier.withDefaultNamespace("textures/gui/title/minecraft.png");

    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 100;
        int y = height / 4 + 48;
        // This stub adds only four buttons; the real title screen also offers more, such as
        // language and accessibility buttons.
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"),
                b -> minecraft.gui.setScreen(new SelectWorldScreen(this))).bounds(x, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"),
                b -> minecraft.gui.setScreen(new JoinMultiplayerScreen(this))).bounds(x, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"),
                b -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options))).bounds(x, y + 72, 98, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), b -> minecraft.stop())
                .bounds(x + 102, y + 72, 98, 20).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractPanorama(graphics, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, LOGO, width / 2 - 128, 30, 0F, 0F, 256, 44, 256, 64, 256, 64);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, "Minecraft", 2, height - 10, 0xFFFFFFFF, true);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
