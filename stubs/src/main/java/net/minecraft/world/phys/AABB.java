// Stand-in for Minecraft's AABB: only what PrideRix uses; plain bodies.
package net.minecraft.world.phys;

import java.util.Optional;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public double getZsize() { return maxZ - minZ; }

    /** Where the segment from → to enters the box (from itself when it starts inside), if it meets it. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[][] axes = {{minX, maxX, from.x, to.x - from.x}, {minY, maxY, from.y, to.y - from.y},
                {minZ, maxZ, from.z, to.z - from.z}};
        // Because enter starts at 0, a segment that begins inside the box returns from; the game's
        // clip only reports entry through a face and gives empty there.
        double enter = 0.0, leave = 1.0;
        for (double[] a : axes) {
            if (a[3] == 0.0) {
                if (a[2] < a[0] || a[2] > a[1]) return Optional.empty();
                continue;
            }
            double t1 = (a[0] - a[2]) / a[3], t2 = (a[1] - a[2]) / a[3];
            enter = Math.max(enter, Math.min(t1, t2));
            leave = Math.min(leave, Math.max(t1, t2));
        }
        if (enter > leave) return Optional.empty();
        return Optional.of(new Vec3(axes[0][2] + axes[0][3] * enter, axes[1][2] + axes[1][3] * enter,
                axes[2][2] + axes[2][3] * enter));
    }
}
