// Stand-in for NeoForge: a data map (values attached to registry entries by data packs), written from this project's calls; not the real API.
package net.neoforged.neoforge.registries.datamaps;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DataMapType<R, T> {
    private final ResourceLocation id;
    private final ResourceKey<? extends Registry<R>> registryKey;
    /** The loaded values by entry id (the stand-in's data: what a data pack would have given). */
    private final Map<ResourceLocation, T> values = new HashMap<>();

    public DataMapType(ResourceLocation id, ResourceKey<? extends Registry<R>> registryKey) {
        this.id = id;
        this.registryKey = registryKey;
    }

    public ResourceLocation id() {
        return id;
    }

    public ResourceKey<? extends Registry<R>> registryKey() {
        return registryKey;
    }

    /** The value attached to an entry, or null. */
    public T get(ResourceLocation entry) {
        return values.get(entry);
    }

    /** Attaches a value to an entry, as loading a data pack does. */
    public void put(ResourceLocation entry, T value) {
        values.put(entry, value);
    }
}
