// Stand-in for the Heldix Loader's ClientEvents: client tick end and shutdown.
package dev.priderix.loader.api.event;

import net.minecraft.client.Minecraft;

public final class ClientEvents {
    /** Once per client tick, at its end. */
    public static final Event<Tick> TICK_END = new Event<>(list -> mc -> {
        for (Tick l : list) l.onTick(mc);
    });
    /** When the client shuts down. */
    public static final Event<Stopping> STOPPING = new Event<>(list -> mc -> {
        for (Stopping l : list) l.onStopping(mc);
    });

    private ClientEvents() {
    }

    @FunctionalInterface
    public interface Tick {
        void onTick(Minecraft client);
    }

    @FunctionalInterface
    public interface Stopping {
        void onStopping(Minecraft client);
    }
}
