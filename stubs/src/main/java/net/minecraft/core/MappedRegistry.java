// Stand-in for Minecraft: a registry kept in an ordered map, written from this project's calls; not the real API.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new java.util.IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T get(ResourceLocation id) {
        T value = byId.get(id);
        return value != null || id == null ? value : byId.get(aliases.get(id));
    }

    @Override
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id) || aliases.containsKey(id) && byId.containsKey(aliases.get(id));
    }

    private final Map<ResourceLocation, ResourceLocation> aliases = new java.util.HashMap<>();

    /** An old id that is read as another: get(from) answers what get(to) does. */
    @Override
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.put(from, to);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(key, id));
    }

    @Override
    public void register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        // This stub refuses only duplicate ids. A value that is already registered under another
        // id is accepted, and getKey then gives its latest id, whereas the game's registry also
        // refuses a duplicate value.
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
