// Stand-in for Minecraft's Window: only what PrideRix uses; plain bodies.
package com.mojang.blaze3d.platform;

/**
 * The game window. There is no real window: a fixed framebuffer (960×540 at GUI scale 2, so a
 * 480×270 GUI) that the game loop can resize.
 */
public final class Window {
    private int width;
    private int height;
    private int guiScale;
    private boolean fullscreen;
    private boolean focused = true;
    private String title = "Minecraft";

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = Math.max(1, guiScale);
    }

    public Window() {
        this(960, 540, 2);
    }

    /** A made-up native handle, passed to the input callbacks. */
    public long handle() {
        // This is a fixed 1, where the game returns the GLFW window pointer.
        return 1L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(int guiScale) {
        this.guiScale = Math.max(1, guiScale);
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
