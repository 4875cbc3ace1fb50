// Stand-in for Minecraft's OptionInstance: only what PrideRix uses; plain bodies.
package net.minecraft.client;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

/** One game setting: its key in options.txt, its value, and how to read it back from text. */
public class OptionInstance<T> {
    private final String key;
    private final T defaultValue;
    private final Function<String, T> parser;
    private final Consumer<T> onChange;
    private T value;

    public OptionInstance(String key, T defaultValue, Function<String, T> parser, Consumer<T> onChange) {
        this.key = key;
        this.defaultValue = Objects.requireNonNull(defaultValue);
        this.parser = parser;
        this.onChange = onChange;
        this.value = defaultValue;
    }

    public OptionInstance(String key, T defaultValue, Function<String, T> parser) {
        this(key, defaultValue, parser, v -> {
        });
    }

    public String key() {
        return key;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        // Any non-null value is taken as it is here; Minecraft's OptionInstance first checks it
        // against the option's allowed values and falls back to the default for an illegal one.
        T next = value == null ? defaultValue : value;
        if (!next.equals(this.value)) {
            this.value = next;
            onChange.accept(next);
        }
    }

    /** The value as written to options.txt. */
    public String serialize() {
        return value instanceof Enum<?> e ? e.name() : String.valueOf(value);
    }

    /** Reads a value from options.txt; broken text leaves the value unchanged. */
    public void deserialize(String text) {
        try {
            set(parser.apply(text));
        } catch (RuntimeException ignored) {
            // keep the current value
        }
    }

    @Override
    public String toString() {
        return key + "=" + serialize();
    }
}
