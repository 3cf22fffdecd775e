// Stand-in for Create: forms and splits multiblocks (the stand-in only asks fluid containers whether they hold a tank), written from this project's calls; not the real API.
package com.simibubi.create.api.connectivity;

import com.simibubi.create.foundation.blockEntity.IMultiBlockEntityContainer;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ConnectivityHandler {
    /** Tries to join the block entity into a multiblock; true when a container with a tank took part. */
    public static <T extends BlockEntity & IMultiBlockEntityContainer> boolean formMulti(T be) {
        return tryToFormNewMulti(be) > 0;
    }

    /** Splits the multiblock the block entity leads; true when its fluid would be handed on. */
    public static <T extends BlockEntity & IMultiBlockEntityContainer> boolean splitMulti(T be) {
        return splitMultiAndInvalidate(be);
    }

    private static <T extends BlockEntity & IMultiBlockEntityContainer> int tryToFormNewMulti(T be) {
        return tryToFormNewMultiOfWidth(be, 1);
    }

    private static <T extends BlockEntity & IMultiBlockEntityContainer> int tryToFormNewMultiOfWidth(T be, int width) {
        return be instanceof IMultiBlockEntityContainer.Fluid fluid && fluid.hasTank() ? width : 0;
    }

    private static <T extends BlockEntity & IMultiBlockEntityContainer> boolean splitMultiAndInvalidate(T be) {
        return be instanceof IMultiBlockEntityContainer.Fluid fluid && fluid.hasTank();
    }
}
