// Stand-in for Minecraft's Screen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import dev.priderix.loader.api.event.ScreenEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A full-window GUI page. {@link #init(Minecraft, int, int)} (from Gui.setScreen) sets the size and
 * calls the subclass's {@link #init()}. Input goes to the child widgets like in any GUI toolkit: a
 * click to the widget under the mouse (which then gets the focus), keys and typed characters to the
 * focused widget, Escape closes, Tab moves the focus. A frame is drawn with
 * {@link #extractRenderStateWithTooltipAndSubtitles}: background first, then {@link #extractRenderState}
 * (which draws the widgets).
 */
public abstract class Screen implements GuiEventListener {
    protected static final Identifier MENU_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/menu_background.png");
    protected static final Identifier INWORLD_MENU_BACKGROUND =
            Identifier.withDefaultNamespace("textures/gui/inworld_menu_background.png");
    protected static final Identifier PANORAMA = Identifier.withDefaultNamespace("textures/gui/title/background/panorama_0.png");

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    // ---- life cycle ----

    /** Called when the screen is opened (and again on resize): sets the size and builds the widgets. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        // Without a minecraft this stub makes a new Font; Minecraft's Screen takes minecraft.font
        // as given.
        this.font = minecraft != null ? minecraft.font : new Font();
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
        // The Heldix Loader's hook (the real loader patches it in): after every init, also when a
        // patch cancels the subclass's init.
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    /** Builds the widgets; width, height, minecraft and font are set. */
    protected void init() {
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    /**
     * Minecraft's rebuildWidgets also clears the focus and sets the initial focus again; here only
     * clearWidgets drops it, and init is left to set it.
     */
    protected void rebuildWidgets() {
        clearWidgets();
        init();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    public void tick() {
    }

    /** Escape or a close button: goes back to the game (or the title screen). */
    public void onClose() {
        if (minecraft != null) minecraft.gui.setScreen(null);
    }

    /** The screen is being replaced. */
    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** Files dropped onto the window. */
    public void onFilesDrop(List<Path> paths) {
    }

    // ---- widgets ----

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        setFocused(null);
        children.clear();
        renderables.clear();
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    /** Moves the focus (the old listener loses it, the new one gets it). */
    public void setFocused(GuiEventListener listener) {
        if (focused == listener) {
            return;
        }
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    // ---- drawing ----

    /** One frame: background, then the screen itself. */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                                         float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.nextStratum();
        extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** Draws the widgets. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(renderables)) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Panorama (no world loaded), blur and the menu background texture. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        boolean inWorld = minecraft != null && minecraft.level != null;
        if (!inWorld) {
            extractPanorama(graphics, partialTick);
        }
        extractBlurredBackground(graphics);
        graphics.blit(RenderPipelines.GUI_TEXTURED, inWorld ? INWORLD_MENU_BACKGROUND : MENU_BACKGROUND, 0, 0, 0F, 0F,
                width, height, width, height, 32, 32);
    }

    /** The rotating title panorama (recorded as one full-screen image). */
    protected void extractPanorama(GuiGraphicsExtractor graphics, float partialTick) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, PANORAMA, 0, 0, 0F, 0F, width, height, width, height, width,
                height);
    }

    /** Blurs what is behind the screen (a post effect: nothing is recorded). */
    protected void extractBlurredBackground(GuiGraphicsExtractor graphics) {
    }

    // ---- input ----

    /** The child under the mouse, if any. */
    public GuiEventListener getChildAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children) {
            if (child.isMouseOver(mouseX, mouseY)) return child;
        }
        return null;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        for (GuiEventListener child : List.copyOf(children)) child.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == MouseButtonInfo.LEFT) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == MouseButtonInfo.LEFT && isDragging()) {
            setDragging(false);
            if (focused != null) return focused.mouseReleased(event);
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && isDragging() && event.button() == MouseButtonInfo.LEFT
                && focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        GuiEventListener child = getChildAt(mouseX, mouseY);
        return child != null && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Escape (41) closes; other keys go to the focused widget; Tab (43) moves the focus. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 41 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(event)) {
            return true;
        }
        if (event.key() == 43) {
            cycleFocus(!event.hasShiftDown());
            return true;
        }
        return false;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        return focused != null && focused.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    private void cycleFocus(boolean forward) {
        List<GuiEventListener> focusable = new ArrayList<>();
        for (GuiEventListener child : children) {
            // Tab focus here simply walks the children list, skipping only inactive widgets;
            // Minecraft's Screen moves it through its focus navigation instead.
            if (!(child instanceof AbstractWidget widget) || widget.isActive()) focusable.add(child);
        }
        if (focusable.isEmpty()) return;
        int at = focusable.indexOf(focused);
        int next = at < 0 ? (forward ? 0 : focusable.size() - 1)
                : Math.floorMod(at + (forward ? 1 : -1), focusable.size());
        setFocused(focusable.get(next));
    }
}
