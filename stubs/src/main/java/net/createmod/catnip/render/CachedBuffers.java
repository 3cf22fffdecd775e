// Stand-in for Catnip: cached vertex buffers of partial models and blocks, written from this project's calls; not the real API.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.world.level.block.state.BlockState;

public final class CachedBuffers {
    private CachedBuffers() {
    }

    /** The buffer of the block state's own model. */
    public static SuperByteBuffer block(BlockState state) {
        return new SuperByteBuffer();
    }

    /** The buffer of a partial model as drawn for the block state. */
    public static SuperByteBuffer partial(PartialModel model, BlockState state) {
        return new SuperByteBuffer();
    }
}
