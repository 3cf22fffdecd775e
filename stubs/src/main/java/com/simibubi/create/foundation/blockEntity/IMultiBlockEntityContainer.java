// Stand-in for Create: a block entity that is part of a multiblock, written from this project's calls; not the real API.
package com.simibubi.create.foundation.blockEntity;

public interface IMultiBlockEntityContainer {
    /** A multiblock that holds fluid. */
    interface Fluid extends IMultiBlockEntityContainer {
        /** Whether the block holds a tank whose fluid the multiblock moves when it forms or splits. */
        default boolean hasTank() {
            return true;
        }
    }

    /** The position of the multiblock's controller part, or null while it has none. */
    net.minecraft.core.BlockPos getController();
}
