// Stand-in for Minecraft's CommonComponents: only what PrideRix uses; plain bodies.
package net.minecraft.network.chat;

/** Frequently used texts. */
public final class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_BACK = Component.translatable("gui.back");

    private CommonComponents() {
    }
}
