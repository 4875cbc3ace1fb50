// Stand-in for Minecraft's AbstractWidget: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * A rectangular widget with a message. A left click inside an active, visible widget plays the down
 * sound and calls {@link #onClick}; drawing goes through {@link #extractRenderState}, which updates the
 * hover state and calls {@link #extractWidgetRenderState}.
 */
public abstract class AbstractWidget implements GuiEventListener {
    private int x;
    private int y;
    protected int width;
    protected int height;
    protected Component message;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;
    protected float alpha = 1.0F;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Draws the widget (nothing while invisible). */
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        isHovered = areCoordinatesInRectangle(mouseX, mouseY);
        extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                                     float partialTick);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    protected void defaultButtonNarrationText(NarrationElementOutput output) {
        // The title is the bare message here, while the game first wraps it in its button
        // narration text.
        output.add(NarratedElementType.TITLE, getMessage());
        if (active) {
            output.add(NarratedElementType.USAGE, Component.translatable(
                    isFocused() ? "narration.button.usage.focused" : "narration.button.usage.hovered"));
        }
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    public void onRelease(MouseButtonEvent event) {
    }

    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || !visible || !isValidClickButton(event.buttonInfo()) || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            playDownSound(minecraft.getSoundManager());
        }
        onClick(event, doubleClick);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (isValidClickButton(event.buttonInfo())) {
            onRelease(event);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (isValidClickButton(event.buttonInfo())) {
            onDrag(event, dragX, dragY);
            return true;
        }
        return false;
    }

    /** Only the left button (1) clicks widgets. */
    protected boolean isValidClickButton(MouseButtonInfo info) {
        return info.button() == MouseButtonInfo.LEFT;
    }

    public void playDownSound(SoundManager soundManager) {
        soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && areCoordinatesInRectangle(mouseX, mouseY);
    }

    protected boolean areCoordinatesInRectangle(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean isHovered() {
        return isHovered;
    }

    public boolean isHoveredOrFocused() {
        return isHovered || focused;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    public boolean isActive() {
        return visible && active;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (message == null ? "" : message.getString()) + " " + x + "," + y
                + " " + width + "x" + height + "]";
    }
}
