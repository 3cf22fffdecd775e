// Stand-in for Minecraft: the components a stack holds beyond its item's defaults, written from this project's calls; not the real API.
package net.minecraft.core.component;

import java.util.Map;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    private final Map<DataComponentType<?>, Object> changes;

    public DataComponentPatch(Map<DataComponentType<?>, Object> changes) {
        this.changes = Map.copyOf(changes);
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch patch && changes.equals(patch.changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }


    /** The changed components and their values. */
    public Map<DataComponentType<?>, Object> changes() {
        return changes;
    }
}
