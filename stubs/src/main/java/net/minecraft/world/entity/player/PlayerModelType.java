// Stand-in for Minecraft's PlayerModelType: only what PrideRix uses; plain bodies.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM("slim"), WIDE("default");

    private final String id;

    PlayerModelType(String id) { this.id = id; }

    public String id() { return id; }
}
