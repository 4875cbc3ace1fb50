// Stand-in for Minecraft's Toast: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components.toasts;

/** A popup in the top right corner. Toasts with equal tokens replace each other. */
public interface Toast {
    Object NO_TOKEN = new Object();

    default Object getToken() {
        return NO_TOKEN;
    }

    /** Advances one tick; false once the toast is done and can go. */
    boolean tick();
}
