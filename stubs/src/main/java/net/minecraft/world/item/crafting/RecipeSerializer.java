// Stand-in for Minecraft: reads and writes a recipe type (data and network forms), written from this project's calls; not the real API.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = new RecipeSerializer<>() {
        private final MapCodec<ShapedRecipe> codec = new MapCodec<>((com.mojang.datafixers.kinds.App<?, ShapedRecipe>) null);
        private final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> stream = StreamCodec.of((buf, recipe) -> {
            throw new UnsupportedOperationException("The stand-in does not send recipes");
        }, buf -> {
            throw new UnsupportedOperationException("The stand-in does not send recipes");
        });

        @Override
        public MapCodec<ShapedRecipe> codec() {
            return codec;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> streamCodec() {
            return stream;
        }
    };

    MapCodec<T> codec();

    StreamCodec<RegistryFriendlyByteBuf, T> streamCodec();
}
