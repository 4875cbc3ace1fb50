// Stand-in for Minecraft's ResourceKey: only what PrideRix uses; plain bodies.
package net.minecraft.resources;

import java.util.Objects;

public final class ResourceKey<T> {
    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    /**
     * Each call makes a new key here, while Minecraft interns keys, so equal keys there are the
     * same object.
     */
    public static <T> ResourceKey<T> create(Identifier registry, Identifier identifier) { return new ResourceKey<>(registry, identifier); }

    public Identifier identifier() { return identifier; }

    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
    @Override public boolean equals(Object o) {
        return this == o || o instanceof ResourceKey<?> k && registry.equals(k.registry) && identifier.equals(k.identifier);
    }
    @Override public int hashCode() { return Objects.hash(registry, identifier); }
}
