/*
 * Merges update requests for sections, keyed by packed section position, and passes them to a
 * callback in first-request order. A key requested several times is reported once, and its
 * immediate flag is set if any request asked for it. drain swaps the two maps, so requests made
 * from inside the callback land in the fresh pending map. Anything not consumed because the
 * callback threw is merged back for the next drain.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import it.unimi.dsi.fastutil.longs.Long2BooleanLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
import it.unimi.dsi.fastutil.objects.ObjectBidirectionalIterator;

import net.minecraft.core.SectionPos;

public final class SectionUpdateQueue {
    private Long2BooleanLinkedOpenHashMap pending = new Long2BooleanLinkedOpenHashMap();
    private Long2BooleanLinkedOpenHashMap draining = new Long2BooleanLinkedOpenHashMap();

    public void add(int x, int y, int z, boolean immediate) {
        long key = SectionPos.asLong(x, y, z);
        // A missing key reads as false, so the flag can only turn on until the key is drained.
        pending.put(key, immediate || pending.get(key));
    }

    public void drain(Consumer consumer) {
        if (pending.isEmpty()) return;
        Long2BooleanLinkedOpenHashMap prev = draining;
        draining = pending;
        pending = prev;
        try {
            ObjectBidirectionalIterator<Long2BooleanMap.Entry> entries = draining.long2BooleanEntrySet().fastIterator();
            while (entries.hasNext()) {
                Long2BooleanMap.Entry entry = entries.next();
                long key = entry.getLongKey();
                consumer.accept(SectionPos.x(key), SectionPos.y(key), SectionPos.z(key), entry.getBooleanValue());
                // The entry is removed only after accept returns, so an entry whose callback
                // throws stays here and is requeued below.
                entries.remove();
            }
        } finally {
            draining.long2BooleanEntrySet().forEach(entry -> {
                long key = entry.getLongKey();
                // Requeued keys are ORed with any request made during the callback; a key already
                // re-added keeps its earlier place, and the rest go to the end.
                pending.put(key, entry.getBooleanValue() || pending.get(key));
            });
            draining.clear();
        }
    }

    public void clear() {
        pending.clear();
    }

    @FunctionalInterface
    public interface Consumer {
        void accept(int x, int y, int z, boolean immediate);
    }
}
