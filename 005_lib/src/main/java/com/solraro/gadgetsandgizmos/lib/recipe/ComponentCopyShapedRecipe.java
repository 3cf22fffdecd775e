/*
 * Wraps a vanilla shaped recipe so that crafting also copies the data-component patch of the
 * middle grid slot onto the result. The nested Serializer reuses the vanilla shaped codecs for
 * both data and network forms. On decode it wraps each ShapedRecipe in this class; on encode it
 * hands the recipe back unchanged, since this class is itself a ShapedRecipe.
 */
package com.solraro.gadgetsandgizmos.lib.recipe;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;

/** Applies the center ingredient's component patch to vanilla shaped outputs. */
public final class ComponentCopyShapedRecipe extends ShapedRecipe {

    /**
     * Returned by getSerializer in place of the vanilla shaped serializer, so the recipe reports
     * the wrapping serializer as its own.
     */
    private final RecipeSerializer<?> serializer;

    public ComponentCopyShapedRecipe(ShapedRecipe recipe, RecipeSerializer<?> serializer) {
        super(
            recipe.getGroup(),
            recipe.category(),
            recipe.pattern,
            recipe.getResultItem(null),
            recipe.showNotification()
        );
        this.serializer = serializer;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return serializer;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack result = super.assemble(input, registries);
        // The middle slot index is width/2 + (height/2) * width. A 3x3 input gives 1 + 1*3 = 4,
        // the true center. A 2x2 input gives 1 + 1*2 = 3, the bottom-right cell. The result is
        // built by the vanilla assemble first, and the copied patch is then applied over it.
        result.applyComponents(input.getItem(input.width() / 2 + input.height() / 2 * input.width()).getComponentsPatch());
        return result;
    }

    public static final class Serializer implements RecipeSerializer<ComponentCopyShapedRecipe> {

        /**
         * The lambdas capture this while the field is being set up, but they run only at decode
         * time, so every decoded recipe points back to this serializer.
         */
        private final MapCodec<ComponentCopyShapedRecipe> codec = RecipeSerializer.SHAPED_RECIPE
            .codec()
            .xmap(recipe -> new ComponentCopyShapedRecipe(recipe, this), recipe -> recipe);
        private final StreamCodec<RegistryFriendlyByteBuf, ComponentCopyShapedRecipe> stream = RecipeSerializer.SHAPED_RECIPE
            .streamCodec()
            .map(recipe -> new ComponentCopyShapedRecipe(recipe, this), recipe -> recipe);

        @Override
        public MapCodec<ComponentCopyShapedRecipe> codec() {
            return codec;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ComponentCopyShapedRecipe> streamCodec() {
            return stream;
        }
    }
}
