// Stand-in for the Heldix Loader's ChatEvents: incoming chat messages.
package dev.priderix.loader.api.event;

import net.minecraft.network.chat.Component;

public final class ChatEvents {
    /** Each incoming chat message; fromPlayer is false for system and game messages. */
    public static final Event<Receive> RECEIVE = new Event<>(list -> (message, fromPlayer) -> {
        for (Receive l : list) l.onReceive(message, fromPlayer);
    });

    private ChatEvents() {
    }

    @FunctionalInterface
    public interface Receive {
        void onReceive(Component message, boolean fromPlayer);
    }
}
