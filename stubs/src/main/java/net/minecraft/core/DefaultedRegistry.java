// Stand-in for Minecraft's DefaultedRegistry: only what PrideRix uses; plain bodies.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public class DefaultedRegistry<T> {
    private final Identifier defaultKey;
    private final Map<Identifier, T> byKey = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new LinkedHashMap<>();

    public DefaultedRegistry(Identifier defaultKey) { this.defaultKey = defaultKey; }

    public <V extends T> V register(Identifier key, V value) {
        // A key registered twice is overwritten here, while Minecraft's registries throw on a
        // duplicate key.
        byKey.put(key, value);
        keys.put(value, key);
        return value;
    }

    /** The key of a registered value; unknown values give the default key. */
    public Identifier getKey(T value) { return keys.getOrDefault(value, defaultKey); }

    public Optional<T> getOptional(Identifier key) { return Optional.ofNullable(key == null ? null : byKey.get(key)); }

    public T getValue(Identifier key) { T v = key == null ? null : byKey.get(key); return v != null ? v : byKey.get(defaultKey); }
}
