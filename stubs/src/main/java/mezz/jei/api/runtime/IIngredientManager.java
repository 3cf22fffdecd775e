// Stand-in for JEI: the registered ingredients, written from this project's calls; not the real API.
package mezz.jei.api.runtime;

public interface IIngredientManager {
}
