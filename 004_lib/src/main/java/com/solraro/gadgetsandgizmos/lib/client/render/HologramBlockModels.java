/*
 * Block-state rules for how cached sub-level holograms draw Create fluid tanks and judge opacity.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.simibubi.create.content.fluids.tank.FluidTankBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Shared block-render policy for cached sub-level holograms. */
public final class HologramBlockModels {
    private HologramBlockModels() {
    }

    /**
     * A fluid tank that has the SHAPE property is drawn with it set to PLAIN, whatever its
     * connected shape; all other states are returned unchanged.
     */
    public static BlockState closedTank(final BlockState state) {
        return state.getBlock() instanceof FluidTankBlock && state.hasProperty(FluidTankBlock.SHAPE)
                ? state.setValue(FluidTankBlock.SHAPE, FluidTankBlock.Shape.PLAIN)
                : state;
    }

    /** Fluid tanks always count as opaque; other blocks use their solid-render state. */
    public static boolean opaque(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return state.getBlock() instanceof FluidTankBlock || state.isSolidRender(level, pos);
    }
}
