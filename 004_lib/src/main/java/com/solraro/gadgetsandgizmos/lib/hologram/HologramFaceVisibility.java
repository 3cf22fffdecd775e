/*
 * Decides whether one face of a block is drawn in a hologram, applying fluid rules before the
 * vanilla Block.shouldRenderFace check.
 */
package com.solraro.gadgetsandgizmos.lib.hologram;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public final class HologramFaceVisibility {

    private HologramFaceVisibility() {}

    public static boolean shouldRenderFace(BlockState state, BlockGetter level, BlockPos pos, Direction dir, boolean neighborIncluded) {
        // When the caller marks the neighbour as outside the sampled set, the face is always
        // drawn, so the hologram's cut edge stays closed.
        if (!neighborIncluded) return true;

        BlockPos next = pos.relative(dir);
        BlockState other = level.getBlockState(next);
        // A block counts as fluid only when it renders nothing itself but holds a fluid, such as a
        // water source block. Waterlogged blocks that have a model do not count.
        boolean fluid = state.getRenderShape() == RenderShape.INVISIBLE && !state.getFluidState().isEmpty();
        boolean otherFluid = other.getRenderShape() == RenderShape.INVISIBLE && !other.getFluidState().isEmpty();

        // Faces between two blocks of the same fluid are hidden. So is any face against a fluid
        // source, and any face of a fluid block against a solid full-render block.
        if (fluid && state.getFluidState().getType().isSame(other.getFluidState().getType())) return false;
        if (otherFluid && other.getFluidState().isSource()) return false;
        if (fluid && other.isSolidRender(level, next)) return false;
        return Block.shouldRenderFace(state, level, pos, dir, next);
    }
}
