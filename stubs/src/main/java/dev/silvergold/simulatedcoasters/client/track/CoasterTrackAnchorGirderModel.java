// Stand-in for Simulated Coasters: picks the girder model drawn under an anchor, written from this project's calls; not the real API.
package dev.silvergold.simulatedcoasters.client.track;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class CoasterTrackAnchorGirderModel {
    private static final PartialModel DEFAULT_GIRDER = PartialModel.of(ResourceLocation.fromNamespaceAndPath("simulatedcoasters", "block/track_anchor_girder"));

    private CoasterTrackAnchorGirderModel() {
    }

    /** The girder for the anchor at the position (the stand-in always gives the default one). */
    public static PartialModel partialForAnchor(Level level, BlockPos anchorPos) {
        return DEFAULT_GIRDER;
    }
}
