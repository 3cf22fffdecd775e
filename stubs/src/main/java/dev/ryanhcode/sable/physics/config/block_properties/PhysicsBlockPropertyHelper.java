// Stand-in for Sable: the physical properties of blocks, written from this project's calls; not the real API.
package dev.ryanhcode.sable.physics.config.block_properties;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class PhysicsBlockPropertyHelper {
    private PhysicsBlockPropertyHelper() {
    }

    /** Plain: every block but air weighs one unit. */
    public static double getMass(BlockGetter level, BlockPos pos, BlockState state) {
        return state == null || state.isAir() ? 0.0D : 1.0D;
    }
}
