/*
 * A read of a graph document at one revision: the revision number and a copy of the document
 * tag (its node and edge lists).
 */
package com.solraro.gadgetsandgizmos.lib.graph.edit;

import net.minecraft.nbt.CompoundTag;

public record GraphDocumentSnapshot(int revision, CompoundTag document) {
    public GraphDocumentSnapshot {
        document = document == null ? new CompoundTag() : document.copy();
    }
}
