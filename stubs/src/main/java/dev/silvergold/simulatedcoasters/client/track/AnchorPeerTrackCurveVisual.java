// Stand-in for Simulated Coasters: the instanced visual of the curves of an anchor, written from this project's calls; not the real API.
package dev.silvergold.simulatedcoasters.client.track;

import com.simibubi.create.content.trains.track.BezierConnection;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.silvergold.simulatedcoasters.client.track.bent.BentRailInstance;
import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import net.minecraft.core.BlockPos;

public class AnchorPeerTrackCurveVisual {
    private final CoasterAnchorpointBlockEntity blockEntity;

    public AnchorPeerTrackCurveVisual(CoasterAnchorpointBlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }

    /** The instances of one curve (the stand-in draws nothing, so it makes none). */
    public class BezierTrackVisual {
        private final BezierConnection connection;
        private TransformedInstance[] ties;
        private BentRailInstance[] bentCenterBeam;
        private TransformedInstance junctionPlate0;
        private TransformedInstance junctionPlate1;
        private TransformedInstance[] junctionGirder0;
        private TransformedInstance[] junctionGirder1;
        private BentRailInstance[] bentLeft;
        private BentRailInstance[] bentRight;

        public BezierTrackVisual(BlockPos peerKey, BezierConnection connection) {
            this.connection = connection;
        }
    }
}
