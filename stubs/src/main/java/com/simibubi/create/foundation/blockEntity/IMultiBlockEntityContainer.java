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

    /** The controller's block entity, or null when it is not loaded. */
    default net.minecraft.world.level.block.entity.BlockEntity getControllerBE() {
        return null;
    }

    default boolean isController() {
        return true;
    }

    /** Width (and depth) of the multiblock across its main axis. */
    default int getWidth() {
        return 1;
    }

    /** Length of the multiblock along its main axis. */
    default int getHeight() {
        return 1;
    }

    /** The axis the multiblock's length runs along. */
    default net.minecraft.core.Direction.Axis getMainConnectionAxis() {
        return net.minecraft.core.Direction.Axis.Y;
    }

    /** Called on the controller after the multiblock formed or changed size. */
    default void notifyMultiUpdated() {
    }
}
