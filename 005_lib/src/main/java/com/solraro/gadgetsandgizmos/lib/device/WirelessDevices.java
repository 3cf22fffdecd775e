/*
 * Keeps a server-wide, persisted record of wireless devices bound to tablets, plus, per tablet,
 * the set of host identity strings it belongs to. The store lives in the overworld's saved data,
 * and each change marks it dirty so that save writes both maps to NBT and load rebuilds them. A
 * separate map of weak references to loaded block entities is never saved; observe fills it and
 * loaded prunes it. forHost joins the two saved maps by returning every device whose tablet lists
 * that host.
 */
package com.solraro.gadgetsandgizmos.lib.device;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The factory creates an empty store on first use and otherwise reads the saved tag through load.
 */
public final class WirelessDevices extends SavedData {
    private static final Factory<WirelessDevices> FACTORY = new Factory<>(
      WirelessDevices::new, WirelessDevices::load);

    public record Device(UUID id, UUID tabletId, String type, String name) { }

    private final Map<UUID, Device> devices = new LinkedHashMap<>();
    private final Map<UUID, Set<String>> hosts = new LinkedHashMap<>();
    /**
     * Weak references do not keep a block entity alive after its chunk unloads; stale entries are
     * removed lazily in loaded.
     */
    private final Map<UUID, WeakReference<BlockEntity>> loaded = new HashMap<>();

    public static WirelessDevices get(MinecraftServer server) {
        return server.overworld().getDataStorage()
          .computeIfAbsent(FACTORY, "gadgetsngizmos_wireless_devices");
    }

    /**
     * Caps each tablet at 128 devices other than the one being bound. For example, if a tablet
     * already holds 128 devices, binding a new id fails, but renaming one of those 128 still
     * succeeds because its own entry is left out of the count. Binding an existing id to another
     * tablet moves it.
     */
    public boolean bind(UUID deviceId, UUID tabletId, String type, String name) {
        if (deviceId == null || tabletId == null || type == null || name == null) return false;
        if (devices.values().stream().filter(dev ->
              tabletId.equals(dev.tabletId()) && !dev.id().equals(deviceId)).count() >= 128) {
            return false;
        }
        Device next = new Device(deviceId, tabletId, type, name);
        // Record equality with the previous entry skips the dirty flag when nothing actually
        // changed.
        if (!next.equals(devices.put(deviceId, next))) setDirty();
        return true;
    }

    public Device device(UUID id) { return devices.get(id); }

    public List<Device> devices(UUID tabletId) {
        return devices.values().stream().filter(dev -> tabletId.equals(dev.tabletId())).toList();
    }

    public boolean unbind(UUID deviceId, UUID tabletId) {
        Device device = devices.get(deviceId);
        // Only the owning tablet may unbind a device; an unknown id or a different tablet leaves
        // the data unchanged.
        if (device == null || !device.tabletId().equals(tabletId)) return false;
        devices.remove(deviceId);
        setDirty();
        return true;
    }

    public void hosts(UUID tabletId, Set<String> identities) {
        // The immutable copy stops later changes to the caller's set from altering stored state,
        // and it throws on a null element.
        Set<String> next = Set.copyOf(identities);
        if (next.equals(hosts.getOrDefault(tabletId, Set.of()))) return;
        // An empty set deletes the entry, so the saved data holds no empty host lists.
        if (next.isEmpty()) hosts.remove(tabletId);
        else hosts.put(tabletId, next);
        setDirty();
    }

    public List<Device> forHost(String host) {
        return devices.values().stream()
          .filter(dev -> hosts.getOrDefault(dev.tabletId(), Set.of()).contains(host)).toList();
    }

    public void observe(UUID id, BlockEntity block) { loaded.put(id, new WeakReference<>(block)); }

    public BlockEntity loaded(UUID id) {
        WeakReference<BlockEntity> ref = loaded.get(id);
        BlockEntity block = ref == null ? null : ref.get();
        // The entity is returned only while it is not removed, has a level and its chunk is still
        // loaded; otherwise the reference is dropped.
        if (block != null && !block.isRemoved() && block.getLevel() != null &&
          block.getLevel().hasChunkAt(block.getBlockPos())) return block;
        loaded.remove(id);
        return null;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag rows = new ListTag();
        for (Device device : devices.values()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("Id", device.id());
            row.putUUID("Tablet", device.tabletId());
            row.putString("Type", device.type());
            row.putString("Name", device.name());
            rows.add(row);
        }
        tag.put("Devices", rows);
        CompoundTag groups = new CompoundTag();
        // Host sets are written under each tablet's UUID string, and load parses those keys back.
        hosts.forEach((id, values) -> {
            ListTag list = new ListTag();
            values.forEach(value -> list.add(StringTag.valueOf(value)));
            groups.put(id.toString(), list);
        });
        tag.put("Hosts", groups);
        return tag;
    }

    private static WirelessDevices load(CompoundTag tag, HolderLookup.Provider provider) {
        WirelessDevices store = new WirelessDevices();
        for (Tag raw : tag.getList("Devices", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) raw;
            // Rows missing either UUID are dropped instead of creating a device with no id or
            // tablet.
            if (row.hasUUID("Id") && row.hasUUID("Tablet")) {
                store.devices.put(row.getUUID("Id"), new Device(row.getUUID("Id"),
                  row.getUUID("Tablet"), row.getString("Type"), row.getString("Name")));
            }
        }
        CompoundTag groups = tag.getCompound("Hosts");
        for (String key : groups.getAllKeys()) {
            try {
                Set<String> values = new LinkedHashSet<>();
                groups.getList(key, Tag.TAG_STRING).forEach(value -> values.add(value.getAsString()));
                store.hosts.put(UUID.fromString(key), Set.copyOf(values));
            } catch (IllegalArgumentException ignored) { }
        }
        return store;
    }
}
