// Stand-in for Create: a block trains run on, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.track;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface ITrackBlock {
    /** Which way is up for a train on this track (plain: straight up). */
    default Vec3 getUpNormal(BlockGetter world, BlockPos pos, BlockState state) {
        return new Vec3(0, 1, 0);
    }

    /** Whether two track states are the same piece of track (plain: equal states). */
    default boolean trackEquals(BlockState state1, BlockState state2) {
        return state1 == state2 || state1 != null && state1.equals(state2);
    }
}
