// Stand-in for Minecraft: access to the game's registries (for buffers and saves), written from this project's calls; not the real API.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** Access that knows no registries. */
    RegistryAccess EMPTY = new RegistryAccess() {
    };
    /** The registry with this key; the stand-in's access sees the built-in registries. */
    @SuppressWarnings("unchecked")
    default <E> Registry<E> registryOrThrow(net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> key) {
        for (Registry<?> registry : net.minecraft.core.registries.BuiltInRegistries.all()) {
            if (registry.key().equals(key)) return (Registry<E>) registry;
        }
        if (key.equals(net.minecraft.core.registries.Registries.DIMENSION_TYPE)) return (Registry<E>) DimensionTypes.REGISTRY;
        throw new IllegalStateException("Missing registry: " + key);
    }

    /** The dimension types every server sends, one per vanilla dimension (the stand-in has one type value). */
    final class DimensionTypes {
        static final MappedRegistry<net.minecraft.world.level.dimension.DimensionType> REGISTRY =
            new MappedRegistry<>(net.minecraft.core.registries.Registries.DIMENSION_TYPE);

        static {
            for (String name : new String[] {"overworld", "the_nether", "the_end"}) {
                REGISTRY.register(net.minecraft.resources.ResourceLocation.withDefaultNamespace(name),
                    net.minecraft.world.level.dimension.DimensionType.OVERWORLD);
            }
        }

        private DimensionTypes() {
        }
    }
}
