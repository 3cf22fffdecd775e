// Stand-in for Create: the items moving along a belt, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.belt.transport;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import java.util.ArrayList;
import java.util.List;

public class BeltInventory {
    private final BeltBlockEntity belt;
    private final List<TransportedItemStack> items = new ArrayList<>();
    private final List<TransportedItemStack> toInsert = new ArrayList<>();

    public BeltInventory(BeltBlockEntity belt) {
        this.belt = belt;
    }

    public List<TransportedItemStack> getTransportedItems() {
        return items;
    }

    public void addItem(TransportedItemStack item) {
        toInsert.add(item);
    }

    /** Moves items inserted since the last tick onto the belt (no motion in the stand-in). */
    public void tick() {
        items.addAll(toInsert);
        toInsert.clear();
    }
}
