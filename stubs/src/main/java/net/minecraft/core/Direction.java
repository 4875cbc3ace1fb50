// Stand-in for Minecraft's Direction: only what PrideRix uses; plain bodies.
package net.minecraft.core;

public enum Direction {
    DOWN("down"), UP("up"), NORTH("north"), SOUTH("south"), WEST("west"), EAST("east");

    private final String name;

    Direction(String name) { this.name = name; }

    public String getName() { return name; }

    /** The horizontal direction a yaw (degrees, 0 = south) faces. */
    public static Direction fromYRot(double yRot) {
        int index = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return switch (index) { case 0 -> SOUTH; case 1 -> WEST; case 2 -> NORTH; default -> EAST; };
    }

    @Override public String toString() { return name; }
}
