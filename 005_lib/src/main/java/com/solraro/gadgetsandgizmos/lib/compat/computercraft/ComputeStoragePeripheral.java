/*
 * Serves one "compute_module" peripheral per block entity and mounts each media volume as a
 * writable disk on every attached computer. Instances are cached in LIVE, and two event-bus
 * listeners manage them. The server tick refreshes peripherals that have computers attached and
 * closes those whose owner was removed, and server stop closes all of that server's peripherals.
 * attach and detach record intent in requested at once, then change mounts on the server thread.
 * refresh reconciles the volumes from the media cache against each computer's mounts and queues
 * "compute_storage_changed" when they differ. Lua calls run on the main thread.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.control.ComputeResources;
import com.solraro.gadgetsandgizmos.lib.control.ComputeVolumeCache;
import com.solraro.gadgetsandgizmos.lib.control.UpgradeModule;
import com.solraro.gadgetsandgizmos.lib.script.ScriptMethods;
import com.solraro.gadgetsandgizmos.lib.script.ScriptStorageCapacity;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** One stable compute module peripheral that presents media as disk children. */
public final class ComputeStoragePeripheral implements IDynamicPeripheral {
    /**
     * Keyed by identity, so each block entity instance has exactly one peripheral; entries leave
     * only through tick or stop.
     */
    private static final Map<BlockEntity, ComputeStoragePeripheral> LIVE = new IdentityHashMap<>();
    /**
     * Ensures the tick and stop listeners are added to the event bus once.
     */
    private static boolean installed;
    /**
     * path is what mountWritable returned; active is read by the mount's connection check, so a
     * mount stops working once it is dropped.
     */
    private record Mounted(String path, AtomicBoolean active) {}
    /**
     * callMethod receives an index into this array, so its order defines the Lua method ids.
     */
    private static final String[] METHODS = {
            "getDisks", "getMountPath", "getFreeSpace", "getCapacity", "getDiskLabel", "setDiskLabel"
    };
    private final BlockEntity owner;
    private final Supplier<List<UpgradeModule>> modules;
    private final ComputeVolumeCache media = new ComputeVolumeCache();
    /**
     * Per computer, maps volume id to its mount; only changed on the server thread.
     */
    private final Map<IComputerAccess, Map<UUID, Mounted>> attached = new IdentityHashMap<>();
    /**
     * Concurrent because attach and detach arrive from computer threads; queued server tasks
     * re-check it, so a detach that lands before a pending attach runs cancels that attach.
     */
    private final Set<IComputerAccess> requested = ConcurrentHashMap.newKeySet();
    /**
     * Snapshot from the last refresh, read by call and select.
     */
    private List<ComputeResources.Volume> volumes = List.of();
    private ComputeStoragePeripheral(BlockEntity owner, Supplier<List<UpgradeModule>> modules) {
        this.owner = owner;
        this.modules = modules;
    }

    public static ComputeStoragePeripheral of(BlockEntity owner, Supplier<List<UpgradeModule>> modules) {
        // Returns null on the client or when the block entity has no level yet.
        if (owner.getLevel() == null || owner.getLevel().isClientSide) return null;
        if (!installed) {
            installed = true;
            NeoForge.EVENT_BUS.addListener(ComputeStoragePeripheral::tick);
            NeoForge.EVENT_BUS.addListener(ComputeStoragePeripheral::stop);
        }
        // A later call for the same owner returns the existing instance and ignores the new
        // modules supplier.
        return LIVE.computeIfAbsent(owner, ignored -> new ComputeStoragePeripheral(owner, modules));
    }

    private static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because entries are removed from LIVE inside the loop.
        for (ComputeStoragePeripheral peripheral : List.copyOf(LIVE.values())) {
            // Skips peripherals whose level belongs to a different server from the one ticking.
            if (peripheral.owner.getLevel() == null
                    || peripheral.owner.getLevel().getServer() != event.getServer()) continue;
            // A removed owner is closed and dropped; otherwise media is only re-read while at
            // least one computer is attached.
            if (peripheral.owner.isRemoved()) {
                peripheral.close();
                LIVE.remove(peripheral.owner);
            } else if (!peripheral.attached.isEmpty()) peripheral.refresh();
        }
    }

    private static void stop(ServerStoppedEvent event) {
        for (ComputeStoragePeripheral peripheral : List.copyOf(LIVE.values())) {
            if (peripheral.owner.getLevel() != null
                    && peripheral.owner.getLevel().getServer() == event.getServer()) {
                peripheral.close();
                LIVE.remove(peripheral.owner);
            }
        }
    }

    @Override
    public String getType() {
        return "compute_module";
    }

    @Override
    public Object getTarget() {
        return owner;
    }

    @Override
    public boolean equals(IPeripheral other) {
        // Equal when both wrap the same block entity instance.
        return other instanceof ComputeStoragePeripheral peripheral && peripheral.owner == owner;
    }

    @Override
    public String[] getMethodNames() {
        // Returns a copy so callers cannot reorder the shared array.
        return METHODS.clone();
    }

    @Override
    public void attach(IComputerAccess computer) {
        // Recorded before scheduling; the server task bails out if a detach removed it in the
        // meantime.
        requested.add(computer);
        server(() -> {
            if (!requested.contains(computer) || owner.isRemoved()) return;
            attached.computeIfAbsent(computer, ignored -> new LinkedHashMap<>());
            refresh();
        });
    }

    @Override
    public void detach(IComputerAccess computer) {
        // Removed at once so that connection checks on this computer's mounts fail even before the
        // server task unmounts them.
        requested.remove(computer);
        server(() -> {
            Map<UUID, Mounted> mounts = attached.remove(computer);
            if (mounts == null) return;
            mounts.values().forEach(mounted -> {
                // Deactivated first so the mount is dead even if the unmount call throws.
                mounted.active().set(false);
                unmount(computer, mounted.path());
            });
        });
    }

    private void server(Runnable action) {
        MinecraftServer server = owner.getLevel() == null ? null : owner.getLevel().getServer();
        // Runs inline when already on the server thread or when there is no server; otherwise it
        // is queued.
        if (server != null && !server.isSameThread()) server.execute(action);
        else action.run();
    }

    /**
     * Runtime failures are swallowed so that one failing unmount does not stop the loops that call
     * this.
     */
    private static void unmount(IComputerAccess computer, String path) {
        try {
            computer.unmount(path);
        } catch (RuntimeException ignored) {
        }
    }

    private void close() {
        // Iterates a copy because detach removes entries from attached when it runs inline.
        for (IComputerAccess computer : List.copyOf(attached.keySet())) detach(computer);
        volumes = List.of();
        media.invalidate();
    }

    /** Reconcile changed media without making insertion depend on Lua polling. */
    public void refresh() {
        // An empty list, whether from a missing owner or server or from an IOException, makes the
        // loop below unmount every disk.
        try {
            volumes = owner.isRemoved() || owner.getLevel() == null || owner.getLevel().getServer() == null
                    ? List.of() : media.get(owner.getLevel().getServer(), modules);
        } catch (IOException ex) {
            volumes = List.of();
        }
        Set<UUID> desired = new HashSet<>();
        volumes.forEach(volume -> desired.add(volume.id()));
        for (Map.Entry<IComputerAccess, Map<UUID, Mounted>> entry : attached.entrySet()) {
            IComputerAccess computer = entry.getKey();
            Map<UUID, Mounted> mounts = entry.getValue();
            boolean changed = false;
            // Computers whose detach is pending are left alone.
            if (!requested.contains(computer)) continue;
            // Iterates a copy of the keys, since vanished volumes are removed from mounts inside
            // the loop.
            for (UUID id : List.copyOf(mounts.keySet())) if (!desired.contains(id)) {
                Mounted removed = mounts.remove(id);
                removed.active().set(false);
                unmount(computer, removed.path());
                changed = true;
            }
            for (ComputeResources.Volume volume : volumes) {
                if (mounts.containsKey(volume.id())) continue;
                try {
                    AtomicBoolean active = new AtomicBoolean(true);
                    // The requested name is "compute_", the block position as unsigned hex, "_",
                    // and the volume's mount path; the stored path is whatever mountWritable
                    // returns.
                    String base = "compute_" + Long.toUnsignedString(owner.getBlockPos().asLong(), 16) + "_"
                            + ComputeResources.mountPath(volumes, volume);
                    String path = computer.mountWritable(base,
                            PortableMediaMount.connected(volume.storage(),
                                    () -> active.get() && requested.contains(computer)));
                    // A null result records nothing, so the volume is tried again on the next
                    // refresh.
                    if (path != null) {
                        mounts.put(volume.id(), new Mounted(path, active));
                        changed = true;
                    }
                } catch (IOException | RuntimeException ignored) {
                }
            }
            // At most one event per computer per refresh, carrying the computer's attachment name
            // for this peripheral.
            if (changed && requested.contains(computer)) try {
                computer.queueEvent("compute_storage_changed", computer.getAttachmentName());
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public MethodResult callMethod(IComputerAccess computer, ILuaContext context, int method,
            IArguments arguments) throws LuaException {
        // Arguments are copied before the hop to the main thread.
        Object[] args = arguments.getAll();
        return context.executeMainThreadTask(() -> {
            try {
                return call(computer, METHODS[method], args);
            } catch (Exception ex) {
                // Exceptions become LuaException; a null message is replaced with a generic one.
                throw new LuaException(ex.getMessage() == null ? "Storage is unavailable" : ex.getMessage());
            }
        });
    }

    private Object[] call(IComputerAccess computer, String method, Object[] args) throws Exception {
        // Re-reads the media first, so answers reflect the current disks and mounts.
        refresh();
        if (method.equals("getDisks")) {
            List<Map<String, Object>> disks = new ArrayList<>();
            for (ComputeResources.Volume volume : volumes) {
                LinkedHashMap<String, Object> data = new LinkedHashMap<>();
                data.put("id", volume.id().toString());
                data.put("label", volume.label());
                data.put("removable", volume.removable());
                data.put("capacity", volume.capacity());
                data.put("freeSpace", ScriptStorageCapacity.of(volume.storage(), "").freeSpace());
                String path = path(computer, volume);
                // "path" appears only when the volume is mounted on this calling computer.
                if (path != null) data.put("path", path);
                disks.add(data);
            }
            return new Object[] {disks};
        }
        // With no disk argument, or nil, the result is summed over all volumes: free space of 100
        // and 250 gives 350. The capacity comes from ScriptStorageCapacity, not from
        // volume.capacity().
        if ((method.equals("getFreeSpace") || method.equals("getCapacity"))
                && (args.length == 0 || args[0] == null)) {
            long total = 0;
            for (ComputeResources.Volume volume : volumes) {
                ScriptStorageCapacity disk = ScriptStorageCapacity.of(volume.storage(), "");
                total += method.equals("getFreeSpace") ? disk.freeSpace() : disk.capacity();
            }
            return new Object[] {total};
        }
        // Otherwise the first argument picks one disk; a failed match throws, and the caller turns
        // it into a LuaException.
        ComputeResources.Volume volume = select(computer, args.length == 0 ? null : args[0]);
        if (method.equals("getMountPath")) return new Object[] {path(computer, volume)};
        ScriptMethods bindings = ComputeResources.driveMethods(volume, path(computer, volume));
        // setDiskLabel passes the second argument, or null, as the label; every other method gets
        // no arguments.
        return bindings.call(method, method.equals("setDiskLabel")
                ? Arrays.asList(args.length > 1 ? args[1] : null) : List.of());
    }

    /**
     * Numbers are 1-based positions, so 2 or 2.0 selects volumes.get(1). Strings match the volume
     * UUID or this computer's mount path, and the first match in list order wins.
     */
    private ComputeResources.Volume select(IComputerAccess computer, Object key) throws IOException {
        for (int idx = 0; idx < volumes.size(); idx++) {
            ComputeResources.Volume volume = volumes.get(idx);
            if (key instanceof Number number && number.doubleValue() == idx + 1) return volume;
            if (key instanceof String text && (text.equals(volume.id().toString())
                    || text.equals(path(computer, volume)))) return volume;
        }
        throw new IOException("Choose a disk by its index, media ID, or mount path");
    }

    private String path(IComputerAccess computer, ComputeResources.Volume volume) {
        Map<UUID, Mounted> mounts = attached.get(computer);
        Mounted mounted = mounts == null ? null : mounts.get(volume.id());
        // Null when the computer is not attached or the volume is not mounted on it.
        return mounted == null ? null : mounted.path();
    }
}
