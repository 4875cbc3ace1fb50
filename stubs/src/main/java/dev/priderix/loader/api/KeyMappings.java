// Stand-in for the Heldix Loader's KeyMappings: collects key mappings for the game options.
package dev.priderix.loader.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.KeyMapping;

/**
 * Registration of extra keys. The start hands {@link #all()} to Options when those are built, so a
 * key must be registered before that.
 */
public final class KeyMappings {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    private KeyMappings() {
    }

    /** Remembers the mapping and returns it. */
    public static KeyMapping register(KeyMapping mapping) {
        Objects.requireNonNull(mapping, "mapping");
        synchronized (MAPPINGS) {
            MAPPINGS.add(mapping);
        }
        return mapping;
    }

    /** Every registered mapping, in registration order (a copy). */
    public static List<KeyMapping> all() {
        synchronized (MAPPINGS) {
            return List.copyOf(MAPPINGS);
        }
    }
}
