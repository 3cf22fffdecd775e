// Stand-in for JEI: where an ingredient's unique id is asked for, written from this project's calls; not the real API.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient, Recipe
}
