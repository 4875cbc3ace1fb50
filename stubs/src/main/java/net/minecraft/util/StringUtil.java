// Stand-in for Minecraft's StringUtil: only what PrideRix uses; plain bodies.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {}

    /** Drops characters that may not be typed into chat (section sign, control characters, DEL). */
    public static String filterText(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\u00A7' && c >= ' ' && c != 127) sb.append(c);
        }
        return sb.toString();
    }

    /** Cuts a chat message to 256 characters. */
    public static String trimChatMessage(String message) {
        return message.length() <= 256 ? message : message.substring(0, 256);
    }
}
