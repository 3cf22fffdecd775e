// Stand-in for Create: an item riding a belt or resting on a depot, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.belt.transport;

import net.minecraft.world.item.ItemStack;

public class TransportedItemStack {
    public ItemStack stack;
    public float beltPosition;
    public float sideOffset;
    public int processingTime;
    public boolean fanProcessed;

    public TransportedItemStack(ItemStack stack) {
        this.stack = stack;
    }

    /** Forgets the fan processing the item went through. */
    public void clearFanProcessingData() {
        processingTime = 0;
        fanProcessed = false;
    }
}
