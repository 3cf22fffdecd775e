// Stand-in for Minecraft client: the registered textures by location, written from this project's calls; not the real API.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** The registered texture; the stand-in loads nothing from resources, so an unknown id gives null. */
    public AbstractTexture getTexture(ResourceLocation id) {
        return textures.get(id);
    }

    public void release(ResourceLocation id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    private final Map<String, Integer> dynamicCounts = new HashMap<>();

    /** Registers a dynamic texture under a fresh "minecraft:dynamic/<prefix>_<n>" location and returns it. */
    public ResourceLocation register(String prefix, DynamicTexture texture) {
        int count = dynamicCounts.merge(prefix, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.withDefaultNamespace(String.format(java.util.Locale.ROOT, "dynamic/%s_%d", prefix, count));
        register(id, texture);
        return id;
    }
}
