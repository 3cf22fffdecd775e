/*
 * Names the block entity a configuration menu works on: its block position and, when the block
 * sits in a moving sub-level, that sub-level's id (null in the world itself). Records compare by
 * value, so a target can key maps of pending requests.
 */
package com.solraro.gadgetsandgizmos.lib.menuconfig;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

public record MenuConfigTarget(BlockPos pos, @Nullable UUID subLevel) {
    /** The position, then a flag and the sub-level id when there is one. */
    public static final StreamCodec<FriendlyByteBuf, MenuConfigTarget> STREAM_CODEC = StreamCodec.of(
            (buf, target) -> {
                buf.writeBlockPos(target.pos());
                buf.writeBoolean(target.subLevel() != null);
                if (target.subLevel() != null) buf.writeUUID(target.subLevel());
            },
            buf -> new MenuConfigTarget(buf.readBlockPos(), buf.readBoolean() ? buf.readUUID() : null));

    public MenuConfigTarget {
        pos = pos.immutable();
    }
}
