/*
 * Exposes one compute-resource volume as a ComputerCraft "drive" peripheral target for
 * ComputerCraftPeripheralHub. The target id is "compute_" plus the volume UUID with its dashes
 * removed, and peripheral equality follows the volume id. Each name from
 * ComputeResources.driveMethods becomes a hub method that runs its binding on the main thread. Any
 * binding exception is turned into a LuaException.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.control.ComputeResources;
import com.solraro.gadgetsandgizmos.lib.script.ScriptMethods;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Compute-resource volume bound as one explicit drive peripheral. */
public final class ComputeDriveTarget {
    private ComputeDriveTarget() {}

    public static ComputerCraftPeripheralHub.Target of(ComputeResources.Volume volume, String path) {
        String id = "compute_" + volume.id().toString().replace("-", "");
        IPeripheral peripheral = new IPeripheral() {
            @Override
            public String getType() {
                return "drive";
            }

            @Override
            public Object getTarget() {
                return volume.id();
            }

            @Override
            public boolean equals(IPeripheral other) {
                // Compares against the other peripheral's target, so two adapters for the same
                // volume are equal.
                return other != null && volume.id().equals(other.getTarget());
            }
        };
        ScriptMethods bindings = ComputeResources.driveMethods(volume, path);
        Map<String, ComputerCraftPeripheralHub.Method> methods = new LinkedHashMap<>();
        for (String name : bindings.names()) {
            methods.put(name, (target, computer, context, args) -> {
                // Arguments are copied on the calling thread, before the hop to the main thread.
                Object[] values = args.getAll();
                return context.executeMainThreadTask(() -> {
                    try {
                        return bindings.call(name, Arrays.asList(values));
                    } catch (Exception ex) {
                        throw new LuaException(ex.getMessage());
                    }
                });
            });
        }
        return new ComputerCraftPeripheralHub.Target(id, peripheral, methods, Set.of(id, path), Set.of(id));
    }
}
