// Stand-in for NeoForge: an event about a block, written from this project's calls; not the real API.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Carries the level, position and state of the block an event concerns. The nested events add the
 * breaking player or the placing entity, and a neighbour notice adds nothing.
 */
public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** A player breaks a block; cancelling it keeps the block. */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }

    /** An entity placed a block. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final net.minecraft.world.entity.Entity entity;

        public EntityPlaceEvent(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, net.minecraft.world.entity.Entity entity) {
            super(level, pos, state);
            this.entity = entity;
        }

        public net.minecraft.world.entity.Entity getEntity() {
            return entity;
        }
    }

    /** A block tells its neighbours it changed. */
    public static class NeighborNotifyEvent extends BlockEvent implements ICancellableEvent {
        /**
         * Here a neighbour notice has no set of notified sides, unlike NeoForge, whose constructor
         * also takes the directions and a forced-redstone flag.
         */
        public NeighborNotifyEvent(net.minecraft.world.level.Level level, BlockPos pos, BlockState state) {
            super(level, pos, state);
        }
    }
}
