// Stand-in for CC: Tweaked: a source of Lua methods added to every peripheral or object of a matching type, written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

public interface GenericSource {
    /** A unique id of the source (a resource location in string form). */
    String id();
}
