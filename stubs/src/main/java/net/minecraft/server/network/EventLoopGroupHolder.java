// Stand-in for Minecraft's EventLoopGroupHolder: only what PrideRix uses; plain bodies.
package net.minecraft.server.network;

/** The network threads to use for outgoing connections. The stand-in connects with plain sockets. */
public final class EventLoopGroupHolder {
    private static final EventLoopGroupHolder NIO = new EventLoopGroupHolder("NIO");
    private static final EventLoopGroupHolder NATIVE = new EventLoopGroupHolder("Native");

    private final String name;

    private EventLoopGroupHolder(String name) {
        this.name = name;
    }

    public static EventLoopGroupHolder remote(boolean useNativeTransport) {
        return useNativeTransport ? NATIVE : NIO;
    }

    public String name() {
        return name;
    }
}
