// Stand-in for CC: Tweaked: what a Lua method does with the event it waited for, written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

@FunctionalInterface
public interface ILuaCallback {
    MethodResult resume(Object[] args) throws LuaException;
}
