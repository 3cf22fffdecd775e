// Stand-in for CC: Tweaked: the term API methods shared by terminals and monitors, written from this project's calls; not the real API.
package dan200.computercraft.core.apis;

public abstract class TermMethods {
    public abstract dan200.computercraft.core.terminal.Terminal getTerminal() throws dan200.computercraft.api.lua.LuaException;

    /** The palette index (0-15) of a colour bit (1, 2, 4 ... 32768). */
    public static int parseColour(int colour) throws dan200.computercraft.api.lua.LuaException {
        if (colour <= 0) throw new dan200.computercraft.api.lua.LuaException("Colour out of range");
        int index = 31 - Integer.numberOfLeadingZeros(colour);
        if (index > 15) throw new dan200.computercraft.api.lua.LuaException("Colour out of range");
        return index;
    }
}
