package dev.priderix.ui;

import dev.priderix.hud.Notifications;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

/**
 * Replaces vanilla's {@code UNSECURE_SERVER_WARNING} system toast with a Heldix
 * notification.
 */
public final class SecureChatNotice {
    /**
     * Weak, so remembering the last replaced toast never keeps it alive.
     */
    private static WeakReference<SystemToast> replaced = new WeakReference<>(null);

    private SecureChatNotice() {}

    /**
     * Looks for the vanilla warning toast, hides it and shows the same text as a
     * notification. Identity-checking the toast we already replaced keeps this from
     * re-firing for the toast we hid ourselves.
     */
    public static void tick(Minecraft mc) {
        // With the style off the vanilla toast is left as is.
        if (!WidgetStyle.enabled()) return;
        SystemToast toast = mc.gui.toastManager().getToast(
                SystemToast.class, SystemToast.SystemToastId.UNSECURE_SERVER_WARNING);
        if (toast == null || toast == replaced.get()) return;

        // Recorded before hiding so later ticks that still find this toast skip it.
        replaced = new WeakReference<>(toast);
        toast.forceHide();
        // Vanilla's own translation keys, so the text matches the hidden toast.
        Notifications.show("sicherer-chat",
                Component.translatable("multiplayer.unsecureserver.toast.title").getString(),
                Component.translatable("multiplayer.unsecureserver.toast").getString(),
                null);
    }
}
