// Stand-in for Minecraft's EntityType: only what PrideRix uses; plain bodies.
package net.minecraft.world.entity;

public final class EntityType<T extends Entity> {
    private final String name;

    public EntityType(String name) { this.name = name; }

    @Override public String toString() { return "minecraft:" + name; }
}
