/*
 * Combines several modifiable item handlers into one handler and speeds up finding which handler
 * owns a combined slot. The constructor records whether every handler has the same positive slot
 * count. If so, lookups divide; otherwise they binary-search the cumulative end indices. The
 * nested Cache returns the same combined view as long as the handler list and each handler's slot
 * count stay unchanged.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.List;

import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

/**
 * Provides random access to a collection of item handlers while acting as one handler.
 */
public final class IndexedItemHandler extends CombinedInvWrapper {
    private final int uniformSlots;

    public IndexedItemHandler(IItemHandlerModifiable... itemHandlers) {
        super(itemHandlers.clone());
        // uniformSlots survives only if the first handler has a positive slot count and every
        // handler matches it; one zero-slot handler clears it.
        int uniformSlots = itemHandler.length == 0 ? 0 : itemHandler[0].getSlots();
        boolean uniform = uniformSlots > 0;
        int previous = 0;
        for (int current = 0; current < baseIndex.length; current++) {
            // baseIndex holds running end indices, so a drop means the running total wrapped past
            // the int range and later slots would map to the wrong handler.
            if (baseIndex[current] < previous) throw new IllegalArgumentException("Combined inventory exceeds the slot limit");

            uniform &= baseIndex[current] - previous == uniformSlots;
            previous = baseIndex[current];
        }
        this.uniformSlots = uniform ? uniformSlots : 0;
    }

    @Override
    @SuppressWarnings("OverrideOnly")
    protected int getIndexForSlot(int slot) {
        // Out-of-range slots map to -1. With uniform handlers, such as three of 9 slots, slot 20
        // belongs to handler 20 / 9 = 2.
        if (slot < 0 || slot >= slotCount) return -1;
        if (uniformSlots > 0) return slot / uniformSlots;

        // Binary search for the first handler whose end index lies past the slot.
        int result = 0;
        int length = baseIndex.length;
        while (result < length) {
            int index = (result + length) >>> 1;
            // Upper-bound search: with ends [9, 12, 30] and slot 10, it settles on 1. A zero-slot
            // handler shares its end with the one before it, and the strict comparison skips it.
            if (slot < baseIndex[index]) length = index;
            else result = index + 1;
        }
        return result;
    }

    public static final class Cache {
        private IndexedItemHandler view;

        public IndexedItemHandler get(List<? extends IItemHandlerModifiable> handlers) {
            // Reuse requires the same handler instances in the same order, and each handler's
            // current slot count must equal the span recorded when the view was built; any
            // mismatch rebuilds the view.
            if (view != null && view.itemHandler.length == handlers.size()) {
                boolean unchanged = true;
                int previous = 0;
                for (int index = 0; index < handlers.size(); index++) {
                    IItemHandlerModifiable handler = handlers.get(index);
                    if (view.itemHandler[index] != handler || handler.getSlots() != view.baseIndex[index] - previous) {
                        unchanged = false;
                        break;
                    }
                    previous = view.baseIndex[index];
                }
                if (unchanged) return view;
            }

            view = new IndexedItemHandler(handlers.toArray(IItemHandlerModifiable[]::new));
            return view;
        }
    }
}
