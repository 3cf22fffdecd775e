/*
 * Provides default draft hooks: saving returns a new empty tag and loading ignores its input.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import net.minecraft.nbt.CompoundTag;

public interface TabletAppClientState {

    default CompoundTag saveDraft() {
        return new CompoundTag();
    }

    default void loadDraft(CompoundTag draft) {}

}
