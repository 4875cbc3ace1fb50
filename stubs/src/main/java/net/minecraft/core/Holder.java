// Stand-in for Minecraft's Holder: only what PrideRix uses; plain bodies.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    static <T> Holder<T> of(ResourceKey<T> key, T value) { return new Reference<>(key, value); }

    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
    }
}
