// Stand-in for Minecraft's SystemToast: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/** A plain title+message toast, identified by its {@link SystemToastId}. */
public class SystemToast implements Toast {
    private final SystemToastId id;
    private Component title;
    private Component message;
    private int ticksLeft;
    private boolean forceHide;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.ticksLeft = (int) (id.displayTime / 50L);
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.addToast(new SystemToast(id, title, message));
    }

    /** Updates the shown toast with that id, or adds a new one. */
    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        SystemToast toast = manager.getToast(SystemToast.class, id);
        if (toast == null) {
            add(manager, id, title, message);
        } else {
            toast.reset(title, message);
        }
    }

    public void reset(Component title, Component message) {
        this.title = title;
        this.message = message;
        this.ticksLeft = (int) (id.displayTime / 50L);
        this.forceHide = false;
    }

    public void forceHide() {
        forceHide = true;
    }

    @Override
    public SystemToastId getToken() {
        return id;
    }

    @Override
    public boolean tick() {
        // This stub counts the display time down in game ticks of 50 ms, so 5000 ms gives 100
        // ticks, unlike Minecraft, which compares the milliseconds the toast has been visible with
        // its display time.
        return !forceHide && --ticksLeft > 0;
    }

    /** Which toast it is; how long it shows (ms). */
    public static class SystemToastId {
        public static final SystemToastId NARRATOR_TOGGLE = new SystemToastId();
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();
        public static final SystemToastId UNSECURE_SERVER_WARNING = new SystemToastId(10000L);

        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }

        public SystemToastId() {
            this(5000L);
        }
    }
}
