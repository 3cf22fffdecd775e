// Stand-in for JEI: the slots of a shown recipe, written from this project's calls; not the real API.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
