/*
 * Tracks where blocks go when an assembly transform moves them and tells registered listeners
 * about each move. A caller checks observed() first, then calls capture() while the blocks still
 * sit at their source positions, so each block's source sub-level is read before the move. After
 * the transform runs, publish() maps every captured position through it, looks up the sub-level at
 * the target, and hands one shared list of moves to every listener. The listener list is the only
 * shared state.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

public final class SubLevelBlockTransfers {
    /**
     * Copy-on-write iteration means a listener registered while publish() is looping is not called
     * in that pass.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private SubLevelBlockTransfers() {
    }

    public static void register(Listener listener) {
        LISTENERS.add(Objects.requireNonNull(listener));
    }

    /**
     * Lets callers skip capture() entirely when no one is listening.
     */
    static boolean observed() {
        return !LISTENERS.isEmpty();
    }

    static List<Origin> capture(ServerLevel level, Iterable<BlockPos> blocks) {
        List<Origin> res = new ArrayList<>();
        // Each position is copied with immutable() so a mutable position reused by the iterable
        // cannot change stored origins.
        for (BlockPos pos : blocks) res.add(new Origin(pos.immutable(), subLevelId(level, pos)));
        return res;
    }

    static void publish(ServerLevel level, SubLevelAssemblyHelper.AssemblyTransform transform, List<Origin> origins) {
        // Returns with no notification when nothing was captured or no listener is registered.
        if (origins.isEmpty() || LISTENERS.isEmpty()) return;
        // Blocks land in the transform's level when it names one, otherwise they stay in the source level.
        ServerLevel destination = transform.getLevel() == null ? level : transform.getLevel();
        List<Move> moves = new ArrayList<>(origins.size());
        for (Origin origin : origins) {
            BlockPos target = transform.apply(origin.pos()).immutable();
            moves.add(new Move(origin.subLevelId(), origin.pos(),
                    subLevelId(destination, target), target, transform.getRotation()));
        }
        // Every listener receives the same unmodifiable list.
        List<Move> res = List.copyOf(moves);
        for (Listener listener : LISTENERS) listener.moved(destination, res);
    }

    /**
     * Returns null when no sub-level contains the position.
     */
    private static @Nullable UUID subLevelId(ServerLevel level, BlockPos pos) {
        SubLevel body = SableLevelApi.containing(level, pos);
        return body == null ? null : body.getUniqueId();
    }

    public interface Listener {
        void moved(ServerLevel level, List<Move> moves);
    }

    public record Move(@Nullable UUID fromSubLevelId, BlockPos from,
                       @Nullable UUID toSubLevelId, BlockPos to, Rotation rotation) {
        public Move {
            // A null rotation becomes Rotation.NONE, so listeners never see null here.
            rotation = rotation == null ? Rotation.NONE : rotation;
        }
    }

    record Origin(BlockPos pos, @Nullable UUID subLevelId) {
    }
}
