// Stand-in for Minecraft's LevelBasedPermissionSet: only what PrideRix uses; plain bodies.
package net.minecraft.server.permissions;

/** A player's permission level, from none (0) to owner (4). */
public enum LevelBasedPermissionSet {
    ALL(0),
    MODERATOR(1),
    GAMEMASTER(2),
    ADMIN(3),
    OWNER(4);

    private final int level;

    LevelBasedPermissionSet(int level) {
        this.level = level;
    }

    public int level() {
        return level;
    }
}
