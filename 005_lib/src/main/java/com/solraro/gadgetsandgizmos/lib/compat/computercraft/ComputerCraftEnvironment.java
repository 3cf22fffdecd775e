/*
 * Extends GlobalEnvironment so that the ROM mount and the Lua bios are always loaded from the
 * "computercraft" namespace through two resource hooks. Implementors supply only those hooks.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.core.computer.GlobalEnvironment;

import java.io.InputStream;

/** Supplies the ROM and bios resources used by ComputerCraft runtimes. */

public interface ComputerCraftEnvironment extends GlobalEnvironment {
    Mount createResourceMount(String namespace, String path);

    InputStream createResourceFile(String namespace, String path);

    default Mount getRomMount() {
        return createResourceMount("computercraft", "lua/rom");
    }

    default InputStream getLuaBios() {
        return createResourceFile("computercraft", "lua/bios.lua");
    }
}
