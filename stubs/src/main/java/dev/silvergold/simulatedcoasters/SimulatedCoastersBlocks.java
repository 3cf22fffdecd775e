// Stand-in for Simulated Coasters: its blocks and block entity types, written from this project's calls; not the real API.
package dev.silvergold.simulatedcoasters;

import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class SimulatedCoastersBlocks {
    private static Block anchorpoint;
    private static BlockEntityType<CoasterAnchorpointBlockEntity> anchorpointType;

    /** The coaster anchor point block. */
    public static final Supplier<Block> COASTER_ANCHORPOINT = () -> {
        synchronized (SimulatedCoastersBlocks.class) {
            if (anchorpoint == null) {
                anchorpoint = new Block(BlockBehaviour.Properties.of());
            }
            return anchorpoint;
        }
    };

    /** The block entity type of the anchor point. */
    public static final Supplier<BlockEntityType<CoasterAnchorpointBlockEntity>> COASTER_ANCHORPOINT_BE = () -> {
        synchronized (SimulatedCoastersBlocks.class) {
            if (anchorpointType == null) {
                anchorpointType = new BlockEntityType<>((pos, state) -> new CoasterAnchorpointBlockEntity(anchorpointType, pos, state),
                        Set.of(COASTER_ANCHORPOINT.get()));
            }
            return anchorpointType;
        }
    };

    private SimulatedCoastersBlocks() {
    }
}
