// Stand-in for Minecraft's ResourceManager: only what PrideRix uses; plain bodies.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.minecraft.resources.Identifier;

/**
 * Game assets by identifier: "ns:path" is the class-path resource assets/ns/path, looked up in
 * the game's class loader (which sees the mod jars) and then the thread's context loader.
 */
public class ResourceManager {
    private final ClassLoader classLoader;

    public ResourceManager(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    private static String path(Identifier id) {
        return "assets/" + id.getNamespace() + "/" + id.getPath();
    }

    private URL find(Identifier id) {
        String path = path(id);
        URL url = classLoader == null ? null : classLoader.getResource(path);
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (url == null && context != null && context != classLoader) {
            url = context.getResource(path);
        }
        return url;
    }

    /** Opens the asset; FileNotFoundException when there is none. */
    public InputStream open(Identifier id) throws IOException {
        // The game's open also throws FileNotFoundException for a missing asset, but it searches
        // the loaded resource packs rather than the class path.
        URL url = find(id);
        if (url == null) {
            throw new FileNotFoundException(id.toString());
        }
        return url.openStream();
    }
}
