package com.solraro.gadgetsandgizmos.lib.chat;

import java.util.UUID;

/**
 * On a SubLevel, nearby means tracking or standing on the same body; otherwise
 * it means within one chunk on each axis.
 */
public record NearbyChatRange(UUID subLevelId, int chunkX, int chunkZ) {
    public boolean contains(boolean sameLevel, UUID trackedId, UUID containingId, int otherChunkX, int otherChunkZ) {
        if (!sameLevel) {
            return false;
        }
        if (subLevelId != null) {
            return subLevelId.equals(trackedId) || subLevelId.equals(containingId);
        }
        // Long arithmetic keeps the difference from overflowing at extreme chunk coordinates. The
        // accepted area is the 3x3 chunk square around the source.
        long deltaX = Math.abs((long) otherChunkX - chunkX);
        long deltaZ = Math.abs((long) otherChunkZ - chunkZ);
        return deltaX <= 1 && deltaZ <= 1;
    }
}
