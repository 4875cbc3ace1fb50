// Stand-in for Minecraft's RenderTypes: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<RenderType, RenderType> CACHE = new ConcurrentHashMap<>();

    private RenderTypes() {}

    public static RenderType entityCutout(Identifier texture) { return get("entity_cutout", texture); }
    public static RenderType entityCutoutCull(Identifier texture) { return get("entity_cutout_cull", texture); }
    public static RenderType entityTranslucent(Identifier texture) { return get("entity_translucent", texture); }
    public static RenderType eyes(Identifier texture) { return get("eyes", texture); }
    public static RenderType itemEntityTranslucentCull(Identifier texture) { return get("item_entity_translucent_cull", texture); }

    private static RenderType get(String name, Identifier texture) {
        RenderType type = new RenderType(name, texture);
        return CACHE.computeIfAbsent(type, t -> t);
    }
}
