// Stand-in for Minecraft's Component: only what PrideRix uses; plain bodies.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.FormattedCharSequence;

/** Chat/GUI text: a literal or translatable content with a style and appended siblings. */
public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text == null ? "null" : text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** There are no language files here: a translatable reads as its key (with its arguments, if any). */
    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args.clone());
    }

    Style getStyle();

    List<Component> getSiblings();

    /** The text of this node alone, without siblings. */
    String contentText();

    /** Whole text: this node's content followed by the siblings' text. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(contentText());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    MutableComponent copy();

    MutableComponent plainCopy();

    /** The text as a sequence of styled code points (styles are resolved along the tree). */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        collect(this, Style.EMPTY, parts);
        return parts.size() == 1 ? parts.getFirst() : FormattedCharSequence.composite(parts);
    }

    /** Adds this node's text (legacy section-sign codes applied and removed) and then its siblings'. */
    private static void collect(Component node, Style parent, List<FormattedCharSequence> out) {
        Style base = node.getStyle().applyTo(parent);
        String text = node.contentText();
        Style style = base;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A lone section sign at the end stays in the text here, while Minecraft's
            // formatted-text decoder stops there and drops it.
            if (c == '\u00a7' && i + 1 < text.length()) {
                if (!run.isEmpty()) {
                    out.add(FormattedCharSequence.forward(run.toString(), style));
                    run.setLength(0);
                }
                char code = Character.toLowerCase(text.charAt(++i));
                Integer rgb = Style.colorOfCode(code);
                style = switch (code) {
                    case 'l' -> style.withBold(true);
                    case 'o' -> style.withItalic(true);
                    case 'n' -> style.withUnderlined(true);
                    case 'm' -> style.withStrikethrough(true);
                    case 'k' -> style.withObfuscated(true);
                    case 'r' -> base;
                    default -> rgb == null ? style : base.withColor(TextColor.fromRgb(rgb));
                };
            } else {
                run.append(c);
            }
        }
        if (!run.isEmpty()) out.add(FormattedCharSequence.forward(run.toString(), style));
        for (Component sibling : node.getSiblings()) collect(sibling, base, out);
    }
}
