// Stand-in for Create: what a track-side block targets on the track, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.track;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TrackTargetingBehaviour {
    private final BlockEntity owner;
    /** The targeted track, relative to the owner. */
    public BlockPos relative;
    public boolean forward = true;

    public TrackTargetingBehaviour(BlockEntity owner) {
        this.owner = owner;
    }

    public BlockPos getGlobalPosition() {
        return relative == null ? null : owner.getBlockPos().offset(relative);
    }

    public BlockState getTrackBlockState() {
        BlockPos at = getGlobalPosition();
        return at == null || owner.getLevel() == null ? null : owner.getLevel().getBlockState(at);
    }
}
