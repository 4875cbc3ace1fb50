// Stand-in for Minecraft's ToastManager: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

/** Minecraft.gui.toastManager(): the toasts being shown. */
public class ToastManager {
    private final List<Toast> toasts = new ArrayList<>();

    public void addToast(Toast toast) {
        // This stub shows every added toast at once, whereas Minecraft puts toasts into a queue
        // when no free slot on screen is left.
        toasts.add(toast);
    }

    /** The shown toast of that class with that token, or null. */
    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast toast : toasts) {
            if (type.isInstance(toast) && token.equals(toast.getToken())) {
                return type.cast(toast);
            }
        }
        return null;
    }

    public void clear() {
        toasts.clear();
    }

    public void tick() {
        toasts.removeIf(toast -> !toast.tick());
    }
}
