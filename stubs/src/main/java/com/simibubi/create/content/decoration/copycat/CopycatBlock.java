// Stand-in for Create: a block that takes on the look of an applied material, written from this project's calls; not the real API.
package com.simibubi.create.content.decoration.copycat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public abstract class CopycatBlock extends Block implements EntityBlock {
    public CopycatBlock(Properties properties) {
        super(properties);
    }

    public abstract BlockEntityType<? extends CopycatBlockEntity> getBlockEntityType();

    /** The material applied to the copycat at pos; air if none is, or no copycat is there. */
    public static BlockState getMaterial(BlockGetter reader, BlockPos pos) {
        return reader.getBlockEntity(pos) instanceof CopycatBlockEntity copycat ? copycat.getMaterial() : Blocks.AIR.defaultBlockState();
    }

    /** How a face looks: as the applied material, or as the copycat itself while none is applied. */
    public BlockState getAppearance(BlockState state, BlockAndTintGetter level, BlockPos pos, Direction side, @Nullable BlockState queryState,
        @Nullable BlockPos queryPos) {
        BlockState material = getMaterial(level, pos);
        return material.isAir() ? state : material;
    }

    /** Whether connected textures join from fromPos toward toPos; the plain copycat joins everything. */
    public boolean canConnectTexturesToward(BlockAndTintGetter reader, BlockPos fromPos, BlockPos toPos, BlockState state) {
        return true;
    }
}
