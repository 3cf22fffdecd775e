/*
 * Poses as a temporary computer so a peripheral will hand over its mounts, and collects each one
 * as a ComputerCraftMountStorage keyed by mount path. The constructor attaches immediately, mount
 * and unmount calls from the peripheral update the map, mounts() snapshots it, and close detaches.
 * All other computer-facing methods return inert values.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.script.ScriptFileStorage;

import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.api.filesystem.WritableMount;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.WorkMonitor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Attaches to a ComputerCraft peripheral long enough to copy its virtual mounts.
 */
public final class ComputerCraftAttachedStorage implements IComputerAccess, AutoCloseable {
    private final IPeripheral peripheral;
    private final Map<String, ScriptFileStorage> mounts = new LinkedHashMap<>();

    /**
     * Registers this temporary computer access with the peripheral; {@link #close()} detaches it.
     */
    public ComputerCraftAttachedStorage(IPeripheral peripheral) {
        this.peripheral = peripheral;
        // The mounts field initializer has already run at this point, so mounts the peripheral
        // makes during attach land in the map.
        peripheral.attach(this);
    }

    /**
     * Returns mounts registered through the attachment API.
     */
    public Map<String, ScriptFileStorage> mounts() {
        // Copies first, so later mount or unmount calls don't change a map already handed out.
        return Collections.unmodifiableMap(new LinkedHashMap<>(mounts));
    }

    @Override
    public String mount(String path, Mount mount, String drive) {
        // A second mount at the same path is rejected with null and the first mount is kept; the
        // drive label is ignored.
        if (mounts.containsKey(path)) return null;

        mounts.put(path, new ComputerCraftMountStorage(mount));
        return path;
    }

    @Override
    public String mountWritable(String path, WritableMount mount, String drive) {
        // Writability is decided later by ComputerCraftMountStorage, which checks whether the
        // mount is a WritableMount.
        return mount(path, mount, drive);
    }

    @Override
    public void unmount(String path) {
        mounts.remove(path);
    }

    @Override
    public int getID() {
        return -1;
    }

    @Override
    public void queueEvent(String event, Object... args) {
    }

    @Override
    public String getAttachmentName() {
        return "storage_browser";
    }

    @Override
    public Map<String, IPeripheral> getAvailablePeripherals() {
        return Map.of();
    }

    @Override
    public IPeripheral getAvailablePeripheral(String name) {
        return null;
    }

    @Override
    public WorkMonitor getMainThreadMonitor() {
        return new WorkMonitor() {
            @Override
            public boolean canWork() {
                return true;
            }

            @Override
            public boolean shouldWork() {
                return true;
            }

            @Override
            public void trackWork(long time, TimeUnit unit) {
            }
        };
    }

    @Override
    public void close() {
        peripheral.detach(this);
    }
}
