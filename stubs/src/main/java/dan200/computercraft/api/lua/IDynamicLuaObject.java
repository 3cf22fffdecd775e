// Stand-in for CC: Tweaked: a Lua object whose methods are listed at runtime, written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

public interface IDynamicLuaObject {
    String[] getMethodNames();

    MethodResult callMethod(ILuaContext context, int method, IArguments arguments) throws LuaException;
}
