package com.solraro.gadgetsandgizmos.lib.blockentity;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * A block entity built up in layers whose top layer can be taken off on its own (mined or picked
 * up by BlockLayerRemoval) without breaking the whole block.
 */
public interface RemovableBlockLayers {
    boolean hasRemovableLayer();

    /** Takes the top layer off; null when none could be removed. */
    @Nullable
    RemovedLayer removeTopLayer();

    /** The removed layer's own item and the contents it held. */
    record RemovedLayer(ItemStack component, List<ItemStack> contents) {
        public RemovedLayer {
            contents = List.copyOf(contents);
        }
    }
}
