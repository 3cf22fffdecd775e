// Stand-in for JEI: the helpers JEI hands plugins, written from this project's calls; not the real API.
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
