/*
 * Turns the ComputerCraft method registry entries for one peripheral into named hub Methods.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.computer.core.ServerContext;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/** Binds a peripheral's ComputerCraft methods so the hub can call them by name. */
public final class ComputerCraftPeripheralMethods {
    private ComputerCraftPeripheralMethods() {}

    public static Map<String, ComputerCraftPeripheralHub.Method> bind(MinecraftServer server, IPeripheral target) {
        Map<String, ComputerCraftPeripheralHub.Method> methods = new LinkedHashMap<>();
        // Each wrapped method calls the registry's receiver, ignoring the peripheral passed by the
        // hub, and passes the context before the computer as the registry call expects; the linked
        // map keeps registry order, and a repeated name keeps the later method.
        ServerContext.get(server).peripheralMethods().forEachMethod(target, (receiver, name, method, info) ->
                methods.put(name, (resolved, computer, ctx, args) ->
                        method.apply(receiver, ctx, computer, args)));
        return methods;
    }
}
