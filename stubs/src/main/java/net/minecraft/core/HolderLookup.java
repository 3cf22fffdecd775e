// Stand-in for Minecraft: lookup of registry holders, written from this project's calls; not the real API.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    /** The registries a save or packet is read and written with. */
    interface Provider {
        /** The lookup of a registry; the stand-in's providers all see the built-in registries. */
        @SuppressWarnings("unchecked")
        default <T> RegistryLookup<T> lookupOrThrow(net.minecraft.resources.ResourceKey<? extends Registry<? extends T>> key) {
            for (Registry<?> registry : net.minecraft.core.registries.BuiltInRegistries.all()) {
                if (registry.key().equals(key)) return ((Registry<T>) registry).asLookup();
            }
            throw new IllegalStateException("Missing registry: " + key);
        }

        /** The lookup of a registry, if the provider knows it. */
        @SuppressWarnings("unchecked")
        default <T> java.util.Optional<RegistryLookup<T>> lookup(net.minecraft.resources.ResourceKey<? extends Registry<? extends T>> key) {
            for (Registry<?> registry : net.minecraft.core.registries.BuiltInRegistries.all()) {
                if (registry.key().equals(key)) return java.util.Optional.of(((Registry<T>) registry).asLookup());
            }
            return java.util.Optional.empty();
        }
    }

    /** The lookup of one registry. */
    interface RegistryLookup<T> extends HolderLookup<T> {
        /** Every registered value with its key. */
        default java.util.stream.Stream<Holder.Reference<T>> listElements() {
            return java.util.stream.Stream.empty();
        }
    }
}
