/*
 * Exposes container contents to ComputerCraft as a generic source whose Lua functions run on the
 * main thread; each call captures a fresh ContainerData snapshot of the given source and returns
 * one part of it.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.inventory.ContainerDataSource;
import com.solraro.gadgetsandgizmos.lib.probe.ContainerData;

import dan200.computercraft.api.lua.GenericSource;
import dan200.computercraft.api.lua.LuaFunction;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class ContainerDataPeripheral implements GenericSource {
    private final String id;

    public ContainerDataPeripheral(ResourceLocation id) {
        this.id = id.toString();
    }

    @Override
    public String id() {
        return id;
    }

    @LuaFunction(mainThread = true)
    public Map<String, Object> getData(ContainerDataSource source) {
        return ContainerData.capture(source).values();
    }

    @LuaFunction(mainThread = true)
    public Map<String, Long> getItems(ContainerDataSource source) {
        return ContainerData.capture(source).items();
    }

    /**
     * Every function captures on its own, so calling getItemCount and then getItemCapacity can
     * read two different states.
     */
    @LuaFunction(mainThread = true)
    public long getItemCount(ContainerDataSource source) {
        return ContainerData.capture(source).itemCount();
    }

    @LuaFunction(mainThread = true)
    public long getItemCapacity(ContainerDataSource source) {
        return ContainerData.capture(source).itemCapacity();
    }
}
