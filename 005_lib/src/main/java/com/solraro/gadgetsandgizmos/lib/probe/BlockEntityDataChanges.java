/*
 * Keeps a counter per block entity that callers compare to notice data changes; a target is
 * tracked only once revision has been asked for it.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Tracks data change revisions of block entities. */
public final class BlockEntityDataChanges {
    /**
     * Weak keys drop an entry once its block entity is otherwise unreachable; both methods lock
     * the class because WeakHashMap is unsynchronized.
     */
    private static final Map<BlockEntity, Long> REVISIONS = new WeakHashMap<>();

    private BlockEntityDataChanges() {}

    /** Returns the current revision token for {@code target}. */
    public static synchronized long revision(BlockEntity target) {
        return target == null ? 0L : REVISIONS.computeIfAbsent(target, ignored -> 0L);
    }

    /** Marks {@code target} as changed if its revision is being tracked. */
    public static synchronized void changed(BlockEntity target) {
        Long current = REVISIONS.get(target);
        // Untracked targets, null included, are ignored, so changes before the first revision call
        // are never counted.
        if (current != null) REVISIONS.put(target, current + 1L);
    }
}
