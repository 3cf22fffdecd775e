/*
 * Rebuilds a publisher's document from its updates. ValueUpdateSequence decides from the stream
 * id, base, sequence and full flag whether an update fits, and a rejected update returns false and
 * leaves the document untouched.
 */
package com.solraro.gadgetsandgizmos.lib.nbt;

import com.solraro.gadgetsandgizmos.lib.util.ValueUpdateSequence;

import net.minecraft.nbt.CompoundTag;

/** Consumer-side replica for {@link CompoundTagPublication} updates. */
public final class CompoundTagReplica {
    private final ValueUpdateSequence sequence = new ValueUpdateSequence();
    private CompoundTag document = new CompoundTag();

    public boolean accept(CompoundTagPublication.Update update) {
        if (!sequence.accept(
                update.streamId(),
                update.base(),
                update.sequence(),
                update.full()
        )) return false;

        // A full update replaces the document, and a delta changes it in place.
        if (update.full()) document = update.patch().copy();
        else CompoundTagDelta.apply(document, update.patch());
        return true;
    }

    public CompoundTag document() {
        // This returns the live tag, so any change a caller makes alters the state that later
        // deltas are applied to.
        return document;
    }

    public void clear() {
        sequence.reset();
        document = new CompoundTag();
    }
}
