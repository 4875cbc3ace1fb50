// Stand-in for Minecraft's Style: only what PrideRix uses; plain bodies.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/** Immutable text style: colour, emphasis flags, hover event and font. Null fields mean "inherit". */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);

    /**
     * There is no click event, insertion text or shadow colour here, so applyTo and equals ignore
     * them, unlike Minecraft's Style.
     */
    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final HoverEvent hoverEvent;
    private final FontDescription font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, HoverEvent hoverEvent, FontDescription font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    public Style withColor(TextColor color) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, hoverEvent, font);
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(Boolean v) { return new Style(color, v, italic, underlined, strikethrough, obfuscated, hoverEvent, font); }
    public Style withItalic(Boolean v) { return new Style(color, bold, v, underlined, strikethrough, obfuscated, hoverEvent, font); }
    public Style withUnderlined(Boolean v) { return new Style(color, bold, italic, v, strikethrough, obfuscated, hoverEvent, font); }
    public Style withStrikethrough(Boolean v) { return new Style(color, bold, italic, underlined, v, obfuscated, hoverEvent, font); }
    public Style withObfuscated(Boolean v) { return new Style(color, bold, italic, underlined, strikethrough, v, hoverEvent, font); }
    public Style withHoverEvent(HoverEvent v) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, v, font); }
    public Style withFont(FontDescription v) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, hoverEvent, v); }

    /** Applies a formatting code: a colour sets the colour, a flag sets the flag, RESET clears everything. */
    public Style applyFormat(ChatFormatting format) {
        if (format == null) return this;
        char code = codeOf(format);
        return switch (code) {
            case 'l' -> withBold(true);
            case 'o' -> withItalic(true);
            case 'n' -> withUnderlined(true);
            case 'm' -> withStrikethrough(true);
            case 'k' -> withObfuscated(true);
            case 'r' -> EMPTY;
            default -> {
                Integer rgb = colorOf(format);
                yield rgb == null ? this : withColor(TextColor.fromRgb(rgb));
            }
        };
    }

    /** This style on top of parent: fields set here win, the rest come from parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                hoverEvent != null ? hoverEvent : parent.hoverEvent, font != null ? font : parent.font);
    }

    /** The legacy code letter of a formatting ("§b".toString() gives 'b'); '\0' if unknown. */
    static char codeOf(ChatFormatting format) {
        String s = String.valueOf(format);
        if (s.length() == 2 && s.charAt(0) == '\u00a7') return Character.toLowerCase(s.charAt(1));
        int i = NAMES.indexOf(" " + s + " ");
        return i < 0 ? '\0' : CODES.charAt(NAMES.substring(0, i).split(" ", -1).length - 1);
    }

    private static final String NAMES = " BLACK DARK_BLUE DARK_GREEN DARK_AQUA DARK_RED DARK_PURPLE GOLD GRAY DARK_GRAY"
            + " BLUE GREEN AQUA RED LIGHT_PURPLE YELLOW WHITE OBFUSCATED BOLD STRIKETHROUGH UNDERLINE ITALIC RESET ";
    private static final String CODES = "0123456789abcdefklmnor";

    /** RGB of a colour code 0-9/a-f, or null for non-colour codes. */
    static Integer colorOf(ChatFormatting format) {
        return colorOfCode(codeOf(format));
    }

    static Integer colorOfCode(char code) {
        int i = "0123456789abcdef".indexOf(code);
        if (i < 0) return null;
        int[] rgb = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
                0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
        return rgb[i];
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(hoverEvent, s.hoverEvent) && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, hoverEvent, font);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", font=" + font + "}";
    }
}
