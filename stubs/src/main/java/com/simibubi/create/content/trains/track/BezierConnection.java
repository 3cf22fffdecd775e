// Stand-in for Create: a curved track piece between two track block positions, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.track;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;

public class BezierConnection {
    /** The positions of the two track blocks the curve joins. */
    public final Couple<BlockPos> bePositions;

    public BezierConnection(Couple<BlockPos> bePositions) {
        this.bePositions = bePositions;
    }
}
