/*
 * Tracks which media volumes should be mounted in a CC:Tweaked file system and brings the mounts
 * in line with that. update rebuilds the desired map from the volume list, reusing entries whose
 * id and storage signature are unchanged. It switches off the connected flag of entries it
 * replaces or drops. apply then compares entries by identity against the last applied map,
 * unmounting stale ones and mounting new ones.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.control.ComputeResources;

import dan200.computercraft.core.filesystem.FileSystem;
import dan200.computercraft.core.filesystem.FileSystemException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ComputerCraftMediaVolumes {
    private record Mounted(UUID id, List<Object> signature, AtomicBoolean active, PortableMediaMount mount) {}

    private Map<String, Mounted> desired = Map.of();
    private Map<String, Mounted> applied = Map.of();
    private FileSystem filesystem;

    public void update(List<ComputeResources.Volume> volumes) throws IOException {
        Map<String, Mounted> next = new LinkedHashMap<>();
        for (ComputeResources.Volume volume : volumes) {
            String path = ComputeResources.mountPath(volumes, volume);
            Mounted current = desired.get(path); List<Object> signature = PortableMediaMount.signature(volume.storage());
            // Reusing the same Mounted instance lets apply see the entry as unchanged and leave it
            // mounted.
            if (current != null && current.id().equals(volume.id()) && current.signature().equals(signature)) {
                next.put(path, current); continue;
            }
            AtomicBoolean connected = new AtomicBoolean(true);
            next.put(path, new Mounted(volume.id(), signature, connected,
                PortableMediaMount.connected(volume.storage(), connected::get)));
        }
        // Replaced or removed entries are deactivated, so their mounts report disconnected.
        desired.forEach((path, current) -> { if (next.get(path) != current) current.active().set(false); });
        desired = Map.copyOf(next);
    }

    public void apply(FileSystem files) throws IOException {
        if (files == null) return;
        // A different FileSystem starts with nothing applied, so every desired entry gets mounted.
        if (filesystem != files) { filesystem = files; applied = Map.of(); }
        for (var entry : applied.entrySet()) if (desired.get(entry.getKey()) != entry.getValue()) files.unmount(entry.getKey());
        try {
            for (var entry : desired.entrySet()) if (applied.get(entry.getKey()) != entry.getValue())
                files.mountWritable(entry.getValue().id().toString(), entry.getKey(), entry.getValue().mount());
        } catch (FileSystemException ex) { throw new IOException(ex.getMessage(), ex); }
        // A mount failure throws before this line, leaving applied as it was.
        applied = desired;
    }

    public void disconnect() { desired.values().forEach(mount -> mount.active().set(false)); desired = Map.of(); }

    /**
     * Forgets the file system without unmounting anything from it.
     */
    public void close() { disconnect(); applied = Map.of(); filesystem = null; }
}
