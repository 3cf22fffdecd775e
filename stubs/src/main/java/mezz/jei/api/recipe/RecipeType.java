// Stand-in for JEI: a recipe category's type (its id and recipe class), written from this project's calls; not the real API.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

public record RecipeType<T>(ResourceLocation uid, Class<? extends T> recipeClass) {
    public ResourceLocation getUid() {
        return uid;
    }
}
