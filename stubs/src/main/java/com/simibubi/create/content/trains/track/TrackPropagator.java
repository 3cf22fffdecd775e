// Stand-in for Create: connects a new track piece to the track graph, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.track;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** Plain: there is no track graph. */
public final class TrackPropagator {
    private TrackPropagator() {
    }

    public static Object onRailAdded(LevelAccessor reader, BlockPos pos, BlockState state) {
        return null;
    }
}
