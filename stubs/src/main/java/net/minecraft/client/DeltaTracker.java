// Stand-in for Minecraft's DeltaTracker: only what PrideRix uses; plain bodies.
package net.minecraft.client;

/** Time since the last tick, handed to frame code. */
public interface DeltaTracker {
    /** A frame exactly on a tick. */
    DeltaTracker ONE = fixed(1.0F);
    /** A frame at the start of a tick. */
    DeltaTracker ZERO = fixed(0.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    static DeltaTracker fixed(float partialTick) {
        return new DeltaTracker() {
            @Override
            public float getGameTimeDeltaTicks() {
                return partialTick;
            }

            @Override
            public float getGameTimeDeltaPartialTick(boolean runsNormally) {
                return partialTick;
            }

            @Override
            public float getRealtimeDeltaTicks() {
                return partialTick;
            }
        };
    }
}
