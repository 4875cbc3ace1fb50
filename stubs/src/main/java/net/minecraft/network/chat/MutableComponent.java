// Stand-in for Minecraft's MutableComponent: only what PrideRix uses; plain bodies.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;

/** The one Component implementation: literal text or a translation key, a style and siblings. */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** Literal text, or the translation of the key (client I18n; a missing key reads as itself plus its arguments). */
    @Override
    public String contentText() {
        if (literal != null) return literal;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof FormattedText t ? t.getString() : String.valueOf(args[i]);
        }
        if (I18n.exists(key)) return I18n.get(key, plain);
        if (plain.length == 0) return key;
        // A missing translation shows the key with its arguments appended here, while Minecraft
        // shows only the key.
        return key + " " + String.join(" ", Arrays.stream(plain).map(String::valueOf).toList());
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = plainCopy();
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(literal, key, args);
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent setStyle(Style style) {
        this.style = style == null ? Style.EMPTY : style;
        return this;
    }

    public MutableComponent withStyle(Style style) {
        return setStyle(style.applyTo(this.style));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent c && java.util.Objects.equals(literal, c.literal)
                && java.util.Objects.equals(key, c.key) && Arrays.equals(args, c.args)
                && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(literal, key, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
