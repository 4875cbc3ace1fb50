// Stand-in for Minecraft's ChatFormatting: only what PrideRix uses; plain bodies.
package net.minecraft;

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

    /**
     * Minecraft's ChatFormatting reads these fields through getChar(), isFormat() and getColor();
     * this stub stores them but offers no getters.
     */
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

    @Override
    public String toString() {
        return "" + PREFIX_CODE + code;
    }
}
