// Stand-in for CC: Tweaked: work a Lua call hands to the server's main thread, written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

@FunctionalInterface
public interface ILuaTask {
    Object[] execute() throws LuaException;
}
