// Stand-in for Minecraft's AbstractButton: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** A widget that is pressed: by a left click or by Enter/Space while focused. */
public abstract class AbstractButton extends AbstractWidget {
    private static final Identifier SPRITE = Identifier.withDefaultNamespace("widget/button");
    private static final Identifier SPRITE_DISABLED = Identifier.withDefaultNamespace("widget/button_disabled");
    private static final Identifier SPRITE_HIGHLIGHTED = Identifier.withDefaultNamespace("widget/button_highlighted");

    public AbstractButton(int x, int y, int width, int height, net.minecraft.network.chat.Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    @Override
    protected final void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                                  float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    /** The look of the button; by default the vanilla button sprite with the centred message. */
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Identifier sprite = !active ? SPRITE_DISABLED : isHoveredOrFocused() ? SPRITE_HIGHLIGHTED : SPRITE;
        int color = Math.round(Math.clamp(alpha, 0F, 1F) * 255) << 24 | 0xFFFFFF;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, getX(), getY(), getWidth(), getHeight(), color);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.font != null && getMessage() != null) {
            int textColor = (active ? 0xFFFFFF : 0xA0A0A0) | Math.round(Math.clamp(alpha, 0F, 1F) * 255) << 24;
            // A message wider than the button is simply centred and runs past its edges; the game
            // scrolls such text inside the button.
            int textX = getX() + (getWidth() - minecraft.font.width(getMessage())) / 2;
            graphics.text(minecraft.font, getMessage(), textX, getY() + (getHeight() - 8) / 2, textColor, true);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || !event.isSelection()) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            playDownSound(minecraft.getSoundManager());
        }
        onPress(event);
        return true;
    }
}
