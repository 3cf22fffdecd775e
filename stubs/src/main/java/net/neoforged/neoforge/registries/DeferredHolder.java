// Stand-in for NeoForge: a reference to a registry entry by id, resolved from the registry once it is filled, written from this project's calls; not the real API.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only a Supplier in this stub; NeoForge's DeferredHolder is also a Holder of the registry entry,
 * so it can be passed where vanilla code wants a Holder.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = Objects.requireNonNull(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return create(ResourceKey.create(registryKey, id));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    /** The entry; throws if its registry does not hold it (yet). */
    @Override
    public T get() {
        bind();
        if (value == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return value;
    }

    public T value() {
        return get();
    }

    public boolean isBound() {
        bind();
        return value != null;
    }

    @SuppressWarnings("unchecked")
    private void bind() {
        if (value != null) {
            return;
        }
        for (Registry<?> registry : BuiltInRegistries.all()) {
            if (registry.key().location().equals(key.registry())) {
                value = (T) registry.get(key.location());
                return;
            }
        }
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeferredHolder<?, ?> other && other.key == key;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
