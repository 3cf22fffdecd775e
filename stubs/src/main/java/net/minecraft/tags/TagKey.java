// Stand-in for Minecraft: the name of a tag of registered values, written from this project's calls; not the real API.
package net.minecraft.tags;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<ResourceLocation>> LOADED = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /**
     * The ids the tag holds, read (once) from every data/NS/tags/REGISTRY/PATH.json on the class
     * path, following "#tag" entries.
     */
    public Set<ResourceLocation> values() {
        Set<ResourceLocation> cached = LOADED.get(this);
        if (cached != null) {
            return cached;
        }
        Set<ResourceLocation> out = new HashSet<>();
        LOADED.put(this, out);
        String folder = registry.location().getPath();
        String file = "data/" + location.getNamespace() + "/tags/" + folder + "/" + location.getPath() + ".json";
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (java.net.URL url : java.util.Collections.list(loader.getResources(file))) {
                try (InputStream in = url.openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    JsonArray list = json.getAsJsonArray("values");
                    for (JsonElement e : list) {
                        String id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (id.startsWith("#")) {
                            out.addAll(new TagKey<T>(registry, ResourceLocation.parse(id.substring(1))).values());
                        } else {
                            out.add(ResourceLocation.parse(id));
                        }
                    }
                }
            }
        } catch (java.io.IOException | RuntimeException e) {
            // An unreadable tag holds nothing.
        }
        return out;
    }

    /** The tags read so far (by values()), for lookups that go from a value to its tags. */
    public static Set<TagKey<?>> loaded() {
        return java.util.Collections.unmodifiableSet(LOADED.keySet());
    }
}
