// Stand-in for Minecraft's DeltaTracker: only what PrideRix uses; plain bodies.
package net.minecraft.client;

/** Time since the last tick, handed to frame code. */
public interface DeltaTracker {
    /** A frame exactly on a tick. */
    DeltaTracker ONE = new DeltaTracker() {
    };
}
