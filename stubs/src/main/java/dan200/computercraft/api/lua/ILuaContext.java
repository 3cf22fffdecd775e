// Stand-in for CC: Tweaked: the context a Lua call runs in, written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

public interface ILuaContext {
}
