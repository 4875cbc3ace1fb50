// Stand-in for the Heldix Loader's WorldEvents: joining and leaving a world.
package dev.priderix.loader.api.event;

import net.minecraft.client.Minecraft;

public final class WorldEvents {
    /** After a world was joined (level and server data are set). */
    public static final Event<Join> JOIN = new Event<>(list -> mc -> {
        for (Join l : list) l.onJoin(mc);
    });
    /** On leaving or disconnecting from a world. */
    public static final Event<Leave> LEAVE = new Event<>(list -> mc -> {
        for (Leave l : list) l.onLeave(mc);
    });

    private WorldEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onJoin(Minecraft client);
    }

    @FunctionalInterface
    public interface Leave {
        void onLeave(Minecraft client);
    }
}
