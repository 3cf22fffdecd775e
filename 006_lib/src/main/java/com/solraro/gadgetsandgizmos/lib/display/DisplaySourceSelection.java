/*
 * Merges source and presentation frame lists into one list keyed by the Id string, and looks up a
 * single frame by Id.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

public final class DisplaySourceSelection {
    private DisplaySourceSelection() {}

    public static ListTag available(ListTag sources, ListTag presentations) {
        ListTag out = new ListTag();
        Set<String> seen = new HashSet<>();
        // Sources are scanned before presentations, so when both hold the same Id the source frame
        // is kept; a null list is skipped.
        for (ListTag source : new ListTag[]{sources, presentations}) {
            if (source == null) continue;
            for (int index = 0; index < source.size(); index++) {
                CompoundTag frame = source.getCompound(index);
                String id = frame.getString("Id");
                // Frames whose Id is blank or absent are dropped, and seen.add rejects repeats, so
                // only the first frame per Id survives.
                if (!id.isBlank() && seen.add(id)) out.add(frame);
            }
        }
        return out;
    }

    @Nullable
    public static CompoundTag selected(ListTag sources, String selectedId) {
        // A null or blank selection returns null without scanning; otherwise the first frame whose
        // Id matches exactly is returned.
        if (sources == null || selectedId == null || selectedId.isBlank()) return null;
        for (int index = 0; index < sources.size(); index++) {
            CompoundTag frame = sources.getCompound(index);
            if (selectedId.equals(frame.getString("Id"))) return frame;
        }
        return null;
    }
}
