// Stand-in for CC: Tweaked: the error a Lua-callable method raises, shown to the script, written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
