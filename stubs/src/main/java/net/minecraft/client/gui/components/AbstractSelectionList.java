// Stand-in for Minecraft's AbstractSelectionList: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A vertical list of equally high entries with one selected entry. The selected entry gets a
 * highlight from {@link #extractSelection} (the mod patches its first two fills: frame, then inner area).
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private E selected;
    private double scrollAmount;

    public AbstractSelectionList(int x, int y, int width, int height, int itemHeight) {
        super(x, y, width, height, Component.empty());
        this.itemHeight = itemHeight;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    public int getRowWidth() {
        // The game's row width is a fixed 220; this stub also narrows it to 12 less than the list
        // width.
        return Math.min(220, getWidth() - 12);
    }

    public int getRowLeft() {
        return getX() + getWidth() / 2 - getRowWidth() / 2;
    }

    protected int getRowTop(int index) {
        return getY() + 4 - (int) scrollAmount + index * itemHeight;
    }

    public void setScrollAmount(double scrollAmount) {
        int max = Math.max(0, children.size() * itemHeight + 8 - getHeight());
        this.scrollAmount = Math.clamp(scrollAmount, 0, max);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Unlike the game, no list background or scrollbar is drawn, only the rows inside the
        // scissor.
        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
        for (int i = 0; i < children.size(); i++) {
            E entry = children.get(i);
            entry.setX(getRowLeft());
            entry.setY(getRowTop(i));
            entry.setWidth(getRowWidth());
            entry.setHeight(itemHeight - 4);
            if (entry == selected) {
                extractSelection(graphics, entry, isFocused() ? -1 : 0xFF808080);
            }
            boolean hovered = entry.isMouseOver(mouseX, mouseY);
            entry.extractContent(graphics, mouseX, mouseY, hovered, partialTick);
        }
        graphics.disableScissor();
    }

    /** The highlight behind the selected entry: a frame in outerColor, then a black inner area. */
    protected void extractSelection(GuiGraphicsExtractor graphics, E entry, int outerColor) {
        int x0 = entry.getX() - 2;
        int y0 = entry.getY() - 2;
        int x1 = entry.getX() + entry.getWidth() + 2;
        int y1 = entry.getY() + entry.getHeight() + 2;
        graphics.fill(x0, y0, x1, y1, outerColor);
        graphics.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFF000000);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) {
            return false;
        }
        for (E entry : children) {
            if (entry.isMouseOver(event.x(), event.y())) {
                setSelected(entry);
                entry.mouseClicked(event, doubleClick);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // The game narrates the position through a translated list-position text; this stub adds a
        // literal such as "2/5".
        if (selected != null) output.add(NarratedElementType.POSITION, Component.literal(
                (children.indexOf(selected) + 1) + "/" + children.size()));
    }

    /** One row of the list; the list sets its bounds before drawing it. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private int x;
        private int y;
        private int width;
        private int height;
        private boolean focused;

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered,
                                            float partialTick);

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }

        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }

        public int getX() { return x; }
        public int getY() { return y; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public void setX(int x) { this.x = x; }
        public void setY(int y) { this.y = y; }
        public void setWidth(int width) { this.width = width; }
        public void setHeight(int height) { this.height = height; }
    }
}
