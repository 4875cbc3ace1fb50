// Stand-in for Minecraft's Mth: only what PrideRix uses; plain bodies.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static float clamp(float value, float min, float max) { return value < min ? min : Math.min(value, max); }
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
}
