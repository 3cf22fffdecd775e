// Stand-in for Minecraft: a block that bone meal makes grow, written from this project's calls; not the real API.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface BonemealableBlock {
    /** Whether bone meal can be used on this block as it is now. */
    boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state);

    /** Whether a use of bone meal that was valid makes it grow this time. */
    boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state);

    /** Grows the block. */
    void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state);
}
