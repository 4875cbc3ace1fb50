// Stand-in for Minecraft's HttpUtil: only what PrideRix uses; plain bodies.
package net.minecraft.util;

import java.io.IOException;
import java.net.ServerSocket;

public final class HttpUtil {
    private HttpUtil() {}

    /** A currently free TCP port, or 25564 when none can be found. */
    public static int getAvailablePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 25564;
        }
    }
}
