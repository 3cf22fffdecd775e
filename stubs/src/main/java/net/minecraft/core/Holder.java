// Stand-in for Minecraft: a reference to a registered value, written from this project's calls; not the real API.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    /** A holder of a value registered under a key. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.ofNullable(key);
        }

        /** The tags read so far (TagKey.loaded()) of this key's registry that hold its id. */
        @Override
        @SuppressWarnings("unchecked")
        public java.util.stream.Stream<net.minecraft.tags.TagKey<T>> tags() {
            if (key == null) return java.util.stream.Stream.empty();
            return net.minecraft.tags.TagKey.loaded().stream()
                .filter(tag -> tag.registry().location().equals(key.registry()) && tag.values().contains(key.location()))
                .map(tag -> (net.minecraft.tags.TagKey<T>) tag);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "}";
        }
    }

    static <T> Holder<T> direct(T value) {
        return new Holder<>() {
            @Override
            public T value() {
                return value;
            }

            @Override
            public Optional<ResourceKey<T>> unwrapKey() {
                return Optional.empty();
            }
        };
    }

    /** The tags the value is in (the stand-in's holders carry none). */
    default java.util.stream.Stream<net.minecraft.tags.TagKey<T>> tags() {
        return java.util.stream.Stream.empty();
    }

    /** Whether the holder's value is registered under this key. */
    default boolean is(net.minecraft.resources.ResourceKey<T> key) {
        return unwrapKey().map(key::equals).orElse(false);
    }


    /** The data map value attached to this holder's entry, or null (NeoForge). */
    default <A> A getData(net.neoforged.neoforge.registries.datamaps.DataMapType<T, A> type) {
        return unwrapKey().map(key -> type.get(key.location())).orElse(null);
    }
}
