// Stand-in for Minecraft's RealmsMainScreen: only what PrideRix uses; plain bodies.
package com.mojang.realmsclient;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The Realms list. The stand-in has no Realms service, so it only says so. */
public class RealmsMainScreen extends Screen {
    private final Screen lastScreen;

    public RealmsMainScreen(Screen lastScreen) {
        super(Component.literal("Realms"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        String text = "Realms is not available";
        graphics.text(this.font, text, (this.width - this.font.width(text)) / 2, this.height / 2, 0xFFFFFFFF, true);
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(lastScreen);
    }
}
