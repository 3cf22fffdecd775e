// Stand-in for JEI: what a recipe slot is for, written from this project's calls; not the real API.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT, OUTPUT, CATALYST, RENDER_ONLY
}
