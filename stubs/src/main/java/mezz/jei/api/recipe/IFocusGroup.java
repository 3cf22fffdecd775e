// Stand-in for JEI: the ingredients the player is looking up, written from this project's calls; not the real API.
package mezz.jei.api.recipe;

public interface IFocusGroup {
    boolean isEmpty();
}
