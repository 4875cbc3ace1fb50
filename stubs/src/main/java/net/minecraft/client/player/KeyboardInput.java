// Stand-in for Minecraft's KeyboardInput: only what PrideRix uses; plain bodies.
package net.minecraft.client.player;

import net.minecraft.client.Options;

/**
 * Turns the movement keys into the player's input each tick. tick() reads the keys in a fixed
 * order (forward, back, left, right, jump, sneak, sprint) through KeyMapping.isDown; PrideRix
 * replaces the sixth and seventh of those calls (sneak and sprint).
 */
public class KeyboardInput {
    private final Options options;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;
    public boolean sprinting;
    public float forwardImpulse;
    public float leftImpulse;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    public void tick() {
        this.up = options.keyUp.isDown();
        this.down = options.keyDown.isDown();
        this.left = options.keyLeft.isDown();
        this.right = options.keyRight.isDown();
        this.jumping = options.keyJump.isDown();
        this.shiftKeyDown = options.keyShift.isDown();
        this.sprinting = options.keySprint.isDown();
        this.forwardImpulse = impulse(up, down);
        this.leftImpulse = impulse(left, right);
    }

    private static float impulse(boolean positive, boolean negative) {
        if (positive == negative) {
            return 0.0F;
        }
        return positive ? 1.0F : -1.0F;
    }

    public boolean hasForwardImpulse() {
        return forwardImpulse > 1.0E-5F;
    }
}
