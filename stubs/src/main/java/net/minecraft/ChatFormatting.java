// Stand-in for Minecraft's ChatFormatting: only what PrideRix uses; plain bodies.
package net.minecraft;

import java.util.Locale;

/** The legacy formatting codes; toString() gives the "§x" sequence. */
public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_BLUE('1', 0x0000AA),
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k'),
    BOLD('l'),
    STRIKETHROUGH('m'),
    UNDERLINE('n'),
    ITALIC('o'),
    RESET('r');

    public static final char PREFIX_CODE = '\u00a7';

    private final char code;
    private final boolean isFormat;
    private final Integer color;

    ChatFormatting(char code, int color) {
        this.code = code;
        this.isFormat = false;
        this.color = color;
    }

    ChatFormatting(char code) {
        this.code = code;
        this.isFormat = this.code != 'r';
        this.color = null;
    }

    public char getChar() {
        return code;
    }

    /** Bold, italic and the like; false for colours and RESET. */
    public boolean isFormat() {
        return isFormat;
    }

    public boolean isColor() {
        return !isFormat && this != RESET;
    }

    /** The RGB colour, or null for formats and RESET. */
    public Integer getColor() {
        return color;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The constant for a code character, or null. */
    public static ChatFormatting getByCode(char code) {
        char lower = Character.toLowerCase(code);
        for (ChatFormatting formatting : values()) {
            if (formatting.code == lower) {
                return formatting;
            }
        }
        return null;
    }

    /** The text without any "§x" sequences; null stays null. */
    public static String stripFormatting(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
    }

    @Override
    public String toString() {
        return "" + PREFIX_CODE + code;
    }
}
