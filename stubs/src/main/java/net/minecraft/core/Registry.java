// Stand-in for Minecraft: a registry of named values, written from this project's calls; not the real API.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    ResourceKey<? extends Registry<T>> key();

    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    Optional<ResourceKey<T>> getResourceKey(T value);

    /** Adds a value under its id; the host does this while a register event runs. */
    void register(ResourceLocation id, T value);

    default Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    default T get(ResourceKey<T> key) {
        return get(key.location());
    }

    default Stream<T> stream() {
        return java.util.stream.StreamSupport.stream(spliterator(), false);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    /** Reads an old id as another (NeoForge). */
    default void addAlias(ResourceLocation from, ResourceLocation to) {
        throw new UnsupportedOperationException("no aliases in " + key());
    }


    /** This registry as a holder lookup. */
    default HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> registry = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
                return Optional.ofNullable(registry.get(key.location())).map(value -> new Holder.Reference<>(key, value));
            }

            @Override
            @SuppressWarnings("unchecked")
            public java.util.stream.Stream<Holder.Reference<T>> listElements() {
                return registry.keySet().stream().map(id -> new Holder.Reference<>(
                    ResourceKey.create((ResourceKey<? extends Registry<T>>) registry.key(), id), registry.get(id)));
            }
        };
    }

    /** The holder of the value registered under the id, if any. */
    @SuppressWarnings("unchecked")
    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return getHolder(ResourceKey.create((ResourceKey<? extends Registry<T>>) key(), id));
    }

    /** The values of a tag (read from the data on the class path), if the tag holds any. */
    @SuppressWarnings("unchecked")
    default Optional<HolderSet.Named<T>> getTag(net.minecraft.tags.TagKey<T> tag) {
        java.util.List<Holder<T>> holders = new java.util.ArrayList<>();
        for (ResourceLocation id : tag.values()) {
            T value = get(id);
            if (value != null) holders.add(new Holder.Reference<>(ResourceKey.create((ResourceKey<? extends Registry<T>>) key(), id), value));
        }
        return holders.isEmpty() ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, holders));
    }
    default java.util.Optional<Holder.Reference<T>> getHolder(net.minecraft.resources.ResourceKey<T> key) {
        return java.util.Optional.ofNullable(get(key.location())).map(value -> new Holder.Reference<>(key, value));
    }
}
