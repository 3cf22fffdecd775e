// Stand-in for CC: Tweaked: a generated method callable on a Lua object, written from this project's calls; not the real API.
package dan200.computercraft.core.methods;

@FunctionalInterface
public interface LuaMethod {
    dan200.computercraft.api.lua.MethodResult apply(Object target, dan200.computercraft.api.lua.ILuaContext context,
            dan200.computercraft.api.lua.IArguments args) throws dan200.computercraft.api.lua.LuaException;
}
