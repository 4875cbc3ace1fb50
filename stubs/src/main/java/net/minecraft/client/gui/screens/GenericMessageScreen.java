// Stand-in for Minecraft's GenericMessageScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Just a centred message (e.g. "Saving world"). */
public class GenericMessageScreen extends Screen {
    public GenericMessageScreen(Component message) {
        super(message);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, title, width / 2 - font.width(title) / 2, 70, 0xFFFFFFFF, true);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
