// Stand-in for Minecraft's Util: only what PrideRix uses; plain bodies.
package net.minecraft.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService NON_CRITICAL_IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker");
        t.setDaemon(true);
        return t;
    });

    private Util() {}

    public static Executor nonCriticalIoPool() { return NON_CRITICAL_IO; }
}
