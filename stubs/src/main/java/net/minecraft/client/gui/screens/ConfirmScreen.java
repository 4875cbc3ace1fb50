// Stand-in for Minecraft's ConfirmScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A question with a yes and a no button; the callback gets the answer. */
public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton,
                         Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(yesButton, b -> callback.accept(true))
                .bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(noButton, b -> callback.accept(false))
                .bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, title, width / 2 - font.width(title) / 2, 70, 0xFFFFFFFF, true);
        int y = 90;
        for (var line : font.split(message, width - 50)) {
            graphics.text(font, line, width / 2 - font.width(line) / 2, y, 0xFFFFFFFF, true);
            y += font.lineHeight;
        }
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }
}
