/*
 * Decides whether a passive fluid push may enter a pipe: it is refused for a null pipe and for a
 * pipe whose block entity is kinetic.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

public final class CreatePipeTransport {
    private CreatePipeTransport() {
    }

    /** Allows passive pushes into pipes whose block entity is not kinetic. */
    public static boolean allowsPassivePush(FluidTransportBehaviour pipe) {
        return pipe != null && !(pipe.blockEntity instanceof KineticBlockEntity);
    }
}
