// Stand-in for Minecraft's FramerateLimitTracker: only what PrideRix uses; plain bodies.
package com.mojang.blaze3d.platform;

/** The frame rate the game aims for. PrideRix patches getFramerateLimit (return value). */
public class FramerateLimitTracker {
    private int framerateLimit;

    public FramerateLimitTracker(int framerateLimit) {
        this.framerateLimit = framerateLimit;
    }

    public int getFramerateLimit() {
        // This always returns the value given at construction, unlike the game's tracker, which
        // lowers the limit while the window is minimized or the player is idle.
        return framerateLimit;
    }
}
