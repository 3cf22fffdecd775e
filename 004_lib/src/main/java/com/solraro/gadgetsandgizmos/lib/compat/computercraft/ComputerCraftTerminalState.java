/*
 * Declares byte-array access to terminal colours and native contents.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

public interface ComputerCraftTerminalState {
    byte[] terminalColors();
    void terminalColors(byte[] colors);
    byte[] nativeContents();
}
