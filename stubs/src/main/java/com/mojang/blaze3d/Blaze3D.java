// Stand-in for Minecraft's Blaze3D: only what PrideRix uses; plain bodies.
package com.mojang.blaze3d;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Platform helpers. Opening a link or folder hands it to the desktop; the stand-in has none, so it
 * logs the request and keeps it in {@link #opened()}.
 */
public final class Blaze3D {
    private static final Logger LOGGER = LoggerFactory.getLogger("Blaze3D");
    private static final List<String> OPENED = new CopyOnWriteArrayList<>();

    private Blaze3D() {
    }

    public static void openUri(URI uri) {
        OPENED.add(uri.toString());
        LOGGER.info("open uri {}", uri);
    }

    public static void openPath(Path path) {
        OPENED.add(path.toUri().toString());
        LOGGER.info("open path {}", path);
    }

    /** Everything opened so far, in order, as URI strings. */
    public static List<String> opened() {
        return List.copyOf(OPENED);
    }

    /** Seconds since the JVM started. */
    public static double getTime() {
        return System.nanoTime() / 1.0E9;
    }
}
