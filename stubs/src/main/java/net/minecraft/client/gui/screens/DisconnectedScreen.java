// Stand-in for Minecraft's DisconnectedScreen: plain body.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Why a connection failed or ended: the title, the reason below it, and Done back to the last screen. */
public class DisconnectedScreen extends DoneBackScreen {
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title, parent);
        this.reason = reason;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, title, width / 2 - font.width(title) / 2, height / 2 - 30, 0xFFAAAAAA, true);
        graphics.text(font, reason, width / 2 - font.width(reason) / 2, height / 2 - 10, 0xFFFFFFFF, true);
    }
}
