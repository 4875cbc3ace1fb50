// Stand-in for Minecraft's TextureManager: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** Textures by id; registering over an id closes the texture it replaces. */
public class TextureManager implements AutoCloseable {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byPath.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /**
     * An id that was never registered gives null here, unlike Minecraft, which loads that texture
     * from its resources and registers it.
     */
    public AbstractTexture getTexture(Identifier id) { return byPath.get(id); }

    public void release(Identifier id) {
        AbstractTexture old = byPath.remove(id);
        if (old != null) old.close();
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
