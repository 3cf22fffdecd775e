/*
 * Lets a storage volume report its capacity and usage. of returns the volume behind a path when
 * that volume implements this interface.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;

public interface ScriptStorageCapacity {
    long capacity();
    long used() throws IOException;
    /**
     * Clamped at zero, so capacity 100 with 120 used gives 0.
     */
    default long freeSpace() throws IOException { return Math.max(0, capacity() - used()); }

    static ScriptStorageCapacity of(ScriptFileStorage storage, String path) throws IOException {
        if (storage.location(path).volume() instanceof ScriptStorageCapacity disk) return disk;
        throw new IOException("No data disk is present");
    }
}
