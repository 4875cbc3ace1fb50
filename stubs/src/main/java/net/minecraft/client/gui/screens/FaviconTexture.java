// Stand-in for Minecraft's FaviconTexture: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Locale;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/** The 64x64 icon of a world or server, registered with the texture manager under a fixed id. */
public class FaviconTexture implements AutoCloseable {
    private static final Identifier MISSING_LOCATION = Identifier.withDefaultNamespace("textures/misc/unknown_server.png");

    private final TextureManager textureManager;
    private final Identifier textureLocation;
    private DynamicTexture texture;
    private boolean closed;

    private FaviconTexture(TextureManager textureManager, Identifier textureLocation) {
        this.textureManager = textureManager;
        this.textureLocation = textureLocation;
    }

    public static FaviconTexture forWorld(TextureManager textureManager, String worldId) {
        // Both factories put the name's String.hashCode in hex into the id; Minecraft's
        // FaviconTexture uses a SHA-1 hash there, so these ids differ from the game's.
        return new FaviconTexture(textureManager, Identifier.withDefaultNamespace(
                "worlds/" + clean(worldId) + "/" + Integer.toHexString(worldId.hashCode()) + "/icon"));
    }

    public static FaviconTexture forServer(TextureManager textureManager, String address) {
        return new FaviconTexture(textureManager, Identifier.withDefaultNamespace(
                "servers/" + Integer.toHexString(address.hashCode()) + "/icon"));
    }

    /** Replaces the icon; it must be 64x64. */
    public void upload(NativeImage image) {
        if (image.getWidth() != 64 || image.getHeight() != 64) {
            image.close();
            throw new IllegalArgumentException("Icon must be 64x64, but was " + image.getWidth() + "x" + image.getHeight());
        }
        checkOpen();
        if (texture == null) {
            texture = new DynamicTexture(() -> "Favicon " + textureLocation, image);
        } else {
            texture.setPixels(image);
            texture.upload();
        }
        textureManager.register(textureLocation, texture);
    }

    public void clear() {
        checkOpen();
        if (texture != null) {
            textureManager.release(textureLocation);
            texture.close();
            texture = null;
        }
    }

    /** The icon's id, or the "unknown server" image while none is uploaded. */
    public Identifier textureLocation() {
        return texture != null ? textureLocation : MISSING_LOCATION;
    }

    @Override
    public void close() {
        clear();
        closed = true;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("Icon already closed");
    }

    private static String clean(String id) {
        return id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");
    }
}
