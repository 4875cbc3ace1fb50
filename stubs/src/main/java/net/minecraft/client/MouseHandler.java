// Stand-in for Minecraft's MouseHandler: only what PrideRix uses; plain bodies.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/**
 * Mouse input. The position is in window pixels; screens get GUI coordinates (divided by the
 * GUI scale). With a screen open, clicks, drags and scrolls go to it; otherwise buttons move the
 * key mappings bound to them, and the pointer is captured: moving it turns the player (at the
 * default sensitivity, one pixel is one unit of Entity.turn). PrideRix patches onButton (head) and
 * onScroll (cancellable).
 */
public class MouseHandler {
    public static final int RELEASE = 0;
    public static final int PRESS = 1;

    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean leftPressed;
    private boolean middlePressed;
    private boolean rightPressed;
    private MouseButtonInfo heldButton;
    private boolean mouseGrabbed;
    private double accumulatedScroll;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A button went down (PRESS) or up (RELEASE). */
    public void onButton(long window, MouseButtonInfo info, int action) {
        // The window argument is ignored here; Minecraft's MouseHandler drops events from any
        // window but the game's own.
        boolean down = action == PRESS;
        switch (info.button()) {
            case MouseButtonInfo.LEFT -> leftPressed = down;
            case MouseButtonInfo.MIDDLE -> middlePressed = down;
            case MouseButtonInfo.RIGHT -> rightPressed = down;
            default -> {
            }
        }
        minecraft.setLastInputType(InputType.MOUSE);
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            MouseButtonEvent event = new MouseButtonEvent(getScaledXPos(), getScaledYPos(), info);
            if (down) {
                heldButton = info;
                screen.mouseClicked(event, false);
            } else {
                heldButton = null;
                screen.mouseReleased(event);
            }
            return;
        }
        heldButton = down ? info : null;
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(info.button());
        if (down) {
            KeyMapping.click(key);
        }
        KeyMapping.set(key, down);
    }

    /** The wheel turned by (xOffset, yOffset) notches. */
    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.mouseScrolled(getScaledXPos(), getScaledYPos(), xOffset, yOffset);
        } else {
            // With no screen open, the scroll only adds to accumulatedScroll, which nothing here
            // reads; Minecraft instead moves the selected hotbar slot.
            accumulatedScroll += yOffset;
        }
    }

    /** The pointer moved to (x, y) in window pixels. */
    public void onMove(long window, double x, double y) {
        Window w = minecraft.getWindow();
        double scale = w.getGuiScale();
        double dx = (x - xpos) / scale;
        double dy = (y - ypos) / scale;
        double turnX = x - xpos;
        double turnY = y - ypos;
        this.xpos = x;
        this.ypos = y;
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.mouseMoved(getScaledXPos(), getScaledYPos());
            if (heldButton != null) {
                screen.mouseDragged(new MouseButtonEvent(getScaledXPos(), getScaledYPos(), heldButton), dx, dy);
            }
        } else if (mouseGrabbed && minecraft.player != null && minecraft.isWindowActive()) {
            // The raw pixel delta turns the player at once and ignores the sensitivity and
            // smoothCamera options; Minecraft scales it by mouse sensitivity and applies it once
            // per frame.
            minecraft.player.turn(turnX, turnY);
        }
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** The pointer in GUI coordinates. */
    public double getScaledXPos() {
        return xpos / minecraft.getWindow().getGuiScale();
    }

    public double getScaledYPos() {
        return ypos / minecraft.getWindow().getGuiScale();
    }

    public boolean isLeftPressed() {
        return leftPressed;
    }

    public boolean isMiddlePressed() {
        return middlePressed;
    }

    public boolean isRightPressed() {
        return rightPressed;
    }

    /**
     * Captures the pointer for looking around, in the middle of the window (closes nothing; the
     * caller closes the screen). Gui.setScreen calls it when the game is back in the world.
     */
    public void grabMouse() {
        if (mouseGrabbed) {
            return;
        }
        // Only a flag changes here; Minecraft also requires an active window and puts the real
        // cursor into disabled mode.
        mouseGrabbed = true;
        KeyMapping.releaseAll();
        center();
    }

    /** Frees the pointer, in the middle of the window; Gui.setScreen calls it when a screen opens. */
    public void releaseMouse() {
        if (!mouseGrabbed) {
            return;
        }
        mouseGrabbed = false;
        center();
    }

    private void center() {
        xpos = minecraft.getWindow().getWidth() / 2.0;
        ypos = minecraft.getWindow().getHeight() / 2.0;
    }
}
