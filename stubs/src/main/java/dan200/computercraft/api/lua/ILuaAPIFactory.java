// Stand-in for CC: Tweaked: makes an addon's Lua API for each computer, written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

public interface ILuaAPIFactory {
    /** The API for the computer, or null to add none. */
    ILuaAPI create(IComputerSystem computer);
}
