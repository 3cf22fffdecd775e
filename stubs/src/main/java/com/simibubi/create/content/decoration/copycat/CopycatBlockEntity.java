// Stand-in for Create: the block entity of a copycat block, holding the material it copies, written from this project's calls; not the real API.
package com.simibubi.create.content.decoration.copycat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CopycatBlockEntity extends BlockEntity {
    private BlockState material = Blocks.AIR.defaultBlockState();

    public CopycatBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The applied material; air while none is applied. */
    public BlockState getMaterial() {
        return material;
    }

    /** Applies a material, as the host does when a player uses a block on the copycat. */
    public void setMaterial(BlockState material) {
        this.material = material;
        setChanged();
    }
}
