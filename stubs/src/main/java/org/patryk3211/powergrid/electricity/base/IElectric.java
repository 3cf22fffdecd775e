// Stand-in for PowerGrid: a block that wires can connect to, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface IElectric {
    /** The terminal placement by index, or null when the block has none there. */
    default ITerminalPlacement terminal(BlockState state, int index) {
        return null;
    }

    /** A wire used on the block. */
    default InteractionResult onWire(BlockState state, UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** The electric block at the position, or null. */
    static IElectric getAt(Level level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof IElectric electric ? electric : null;
    }
}
