package com.solraro.gadgetsandgizmos.lib.discovery;

import org.jetbrains.annotations.Nullable;

/** A block entity that keeps a name of its own (set by BlockEntityNames; null clears it). */
public interface INamedBlockEntity {
    void setCustomName(@Nullable String name);
}
