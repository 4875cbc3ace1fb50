// Stand-in for Minecraft's GuiMessageTag: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer.chat;

/** The marker shown beside a chat line: its colour and a word for the log. */
public record GuiMessageTag(int indicatorColor, String logTag) {
    private static final GuiMessageTag SYSTEM = new GuiMessageTag(0xFFA0A0A0, null);
    private static final GuiMessageTag SYSTEM_SINGLE_PLAYER = new GuiMessageTag(0xFFA0A0A0, null);
    /**
     * This stub has no icon or hover text. Minecraft's not-secure tag carries both.
     */
    private static final GuiMessageTag CHAT_NOT_SECURE = new GuiMessageTag(0xFFD0D0D0, "Not Secure");

    public static GuiMessageTag system() {
        return SYSTEM;
    }

    public static GuiMessageTag chatNotSecure() {
        return CHAT_NOT_SECURE;
    }
}
