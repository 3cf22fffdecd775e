// Stand-in for CC: Tweaked: a Lua table as Java sees it (a map of keys to values), written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

public interface LuaTable<K, V> extends java.util.Map<K, V> {
}
