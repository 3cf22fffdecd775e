/*
 * Creates every API from ComputerCraft's registered addon factories and adds each one to the given
 * computer. Each factory receives its own Access object. Access works as the API's system view,
 * returning the level, position, label and metrics. It also works as the API's lifecycle, so
 * shutdown unmounts whatever the API mounted. The API names come back de-duplicated in first-seen
 * order, and each module name is passed to the consumer.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import dan200.computercraft.api.component.ComputerComponent;
import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.ILuaAPIFactory;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.core.apis.ComputerAccess;
import dan200.computercraft.core.apis.IAPIEnvironment;
import dan200.computercraft.core.computer.ApiLifecycle;
import dan200.computercraft.core.computer.Computer;
import dan200.computercraft.impl.ApiFactories;
import dan200.computercraft.shared.computer.core.ServerComputer;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Installs every registered ComputerCraft addon API onto a computer. */
public final class ComputerCraftAddonApis {
    private ComputerCraftAddonApis() {}

    public static List<String> install(Computer computer, Supplier<ServerLevel> level,
            Supplier<BlockPos> position) {
        // Installs without reporting module names.
        return install(computer, level, position, name -> {});
    }

    public static List<String> install(Computer computer, Supplier<ServerLevel> level,
            Supplier<BlockPos> position, Consumer<String> modules) {
        Objects.requireNonNull(computer, "computer");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(position, "position");
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (ILuaAPIFactory factory : ApiFactories.getAll()) {
            // Each factory gets a fresh Access, so lifecycle and mounts are kept separate per API.
            Access access = new Access(computer.getAPIEnvironment(), level, position);
            // active is still false here, so a factory that reads the level or position while
            // constructing gets an IllegalStateException.
            ILuaAPI api = factory.create(access);
            // A factory that returns null contributes nothing and its access is discarded.
            if (api == null) continue;
            access.active = true;
            // The access object doubles as the API's lifecycle hook.
            computer.addApi(api, access);
            // The set drops names already added by an earlier API.
            Collections.addAll(names, api.getNames());
            if (api.getModuleName() != null) modules.accept(api.getModuleName());
        }
        // Returned as an unmodifiable copy.
        return List.copyOf(names);
    }

    private static final class Access extends ComputerAccess implements IComputerSystem, ApiLifecycle {
        private final IAPIEnvironment environment;
        private final Supplier<ServerLevel> level;
        private final Supplier<BlockPos> position;
        /**
         * False until the factory has returned a non-null API; it gates getLevel and getPosition.
         */
        private boolean active;

        private Access(IAPIEnvironment environment, Supplier<ServerLevel> level,
                Supplier<BlockPos> position) {
            super(environment);
            this.environment = environment;
            this.level = level;
            this.position = position;
        }

        @Override public ServerLevel getLevel() {
            if (!active) throw new IllegalStateException("Cannot access level when constructing the API");
            // The suppliers are read on every call, so the current level and position are returned
            // rather than those at install time.
            return level.get();
        }

        @Override public BlockPos getPosition() {
            if (!active) throw new IllegalStateException("Cannot access position when constructing the API");
            return position.get();
        }

        @Override public String getLabel() {
            return environment.getLabel();
        }

        @Override public String getAttachmentName() {
            return "computer";
        }

        @Override public Map<String, IPeripheral> getAvailablePeripherals() {
            // No peripherals are visible through this access.
            return Map.of();
        }

        @Override public IPeripheral getAvailablePeripheral(String name) {
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override public <T> T getComponent(ComputerComponent<T> component) {
            // Only the metrics component is supplied; any other component yields null.
            return component == ServerComputer.METRICS ? (T) environment.metrics() : null;
        }

        @Override public void shutdown() {
            // Runs on computer shutdown and unmounts everything mounted through this access.
            unmountAll();
        }
    }
}
