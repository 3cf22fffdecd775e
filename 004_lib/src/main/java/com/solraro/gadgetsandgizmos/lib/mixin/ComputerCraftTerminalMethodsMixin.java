/*
 * Adds a blitHex Lua function to every TermMethods object. It gets the terminal through the
 * shadowed getTerminal and passes it, with the raw Lua arguments, to
 * ComputerCraftTerminalColors.blit.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ComputerCraftTerminalColors;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.core.apis.TermMethods;
import dan200.computercraft.core.terminal.Terminal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = TermMethods.class, remap = false)
public abstract class ComputerCraftTerminalMethodsMixin {
    @Shadow
    public abstract Terminal getTerminal() throws LuaException;

    /**
     * A LuaException from getTerminal reaches the Lua caller before blit runs.
     */
    @LuaFunction
    public final void blitHex(IArguments args) throws LuaException {
        ComputerCraftTerminalColors.blit(getTerminal(), args);
    }
}
