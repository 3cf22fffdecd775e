// Stand-in for CC: Tweaked: a global Lua API a computer loads (its names and lifecycle), written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

public interface ILuaAPI {
    String[] getNames();

    default String getModuleName() {
        return null;
    }

    default void startup() {
    }

    default void update() {
    }

    default void shutdown() {
    }
}
