// Stand-in for Minecraft's Blaze3D: only what PrideRix uses; plain bodies.
package com.mojang.blaze3d;

import java.net.URI;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Platform helpers. Opening a link or folder hands it to the desktop; the stand-in has none, so it
 * logs the request.
 */
public final class Blaze3D {
    private static final Logger LOGGER = LoggerFactory.getLogger("Blaze3D");

    private Blaze3D() {
    }

    public static void openUri(URI uri) {
        LOGGER.info("open uri {}", uri);
    }

    public static void openPath(Path path) {
        LOGGER.info("open path {}", path);
    }
}
