/*
 * Implemented by terminals so ComputerCraftTerminalColors can reach their hex colour overlay.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.script.TerminalColors;

public interface ComputerCraftTerminalAccess {TerminalColors terminalColors();}
