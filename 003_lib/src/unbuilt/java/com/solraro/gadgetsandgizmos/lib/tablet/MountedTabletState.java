/*
 * Tracks which tab a mounted tablet shows, defaulting to "contents", and saves it under the
 * MountedTabletTab key; Host lets an owner expose its state.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import net.minecraft.nbt.CompoundTag;

public final class MountedTabletState {
    private String tab = "contents";

    public String tab() {
        return tab;
    }

    public boolean select(String value) {
        // Rejects null, blank, names over 64 characters and the current tab; the result says
        // whether the tab changed.
        if (value == null || value.isBlank() || value.length() > 64 || value.equals(tab)) {
            return false;
        }
        tab = value;
        return true;
    }

    public void read(CompoundTag tag) {
        // A missing key restores the default; a present value is taken as stored, without select's
        // checks.
        tab = tag.contains("MountedTabletTab") ? tag.getString("MountedTabletTab") : "contents";
    }

    public void write(CompoundTag tag) {
        tag.putString("MountedTabletTab", tab);
    }

    public interface Host {
        MountedTabletState mountedTabletState();
    }
}
