// Stand-in for Create: a block entity that is part of a multiblock, written from this project's calls; not the real API.
package com.simibubi.create.foundation.blockEntity;

public interface IMultiBlockEntityContainer {
    /** A multiblock that holds fluid. */
    interface Fluid extends IMultiBlockEntityContainer {
    }
}
