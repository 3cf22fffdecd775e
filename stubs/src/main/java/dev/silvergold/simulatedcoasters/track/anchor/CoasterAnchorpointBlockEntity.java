// Stand-in for Simulated Coasters: the block entity of a coaster track anchor (the ends of curved track pieces), written from this project's calls; not the real API.
package dev.silvergold.simulatedcoasters.track.anchor;

import com.simibubi.create.content.trains.track.BezierConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CoasterAnchorpointBlockEntity extends BlockEntity {
    private final Map<BlockPos, BezierConnection> peerCurves = new HashMap<>();

    public CoasterAnchorpointBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The curves to the peer anchors this anchor is joined to, by peer position (read-only). */
    public Map<BlockPos, BezierConnection> getAnchorPeerCurvesView() {
        return Collections.unmodifiableMap(peerCurves);
    }

    /** The beam colour (RGB) of the curve to the peer; plain white in the stand-in. */
    public int getPeerCurveBeamDiffuseRgb(BlockPos peerEndpoint) {
        return 0xFFFFFF;
    }

    /** The rail colour (RGB) of the curve to the peer; plain white in the stand-in. */
    public int getPeerCurveRailDiffuseRgb(BlockPos peerEndpoint) {
        return 0xFFFFFF;
    }
}
