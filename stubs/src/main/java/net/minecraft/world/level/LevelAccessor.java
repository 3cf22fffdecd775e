// Stand-in for Minecraft: read and write access to a level, written from this project's calls; not the real API.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    long getGameTime();

    /** The entities of the class inside the box that pass the filter. */
    default <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type,
            net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> filter) {
        return java.util.List.of();
    }
}
