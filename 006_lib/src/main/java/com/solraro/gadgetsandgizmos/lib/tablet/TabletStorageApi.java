package com.solraro.gadgetsandgizmos.lib.tablet;

import java.util.Objects;

/**
 * The tablet storage the library's tablet code reads and writes. A tablet mod hands in its saved
 * storage with register; until then (and on a client) the data lives in memory.
 */
public final class TabletStorageApi {
    private static volatile TabletStorage storage = TabletStorage.inMemory();

    private TabletStorageApi() {
    }

    public static void register(TabletStorage storage) {
        TabletStorageApi.storage = Objects.requireNonNull(storage, "storage");
    }

    public static TabletStorage storage() {
        return storage;
    }
}
