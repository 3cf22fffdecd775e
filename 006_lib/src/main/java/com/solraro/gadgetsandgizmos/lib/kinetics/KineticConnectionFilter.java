/*
 * Callback that decides whether a kinetic neighbor may connect, given whether that neighbor
 * supports it.
 */
package com.solraro.gadgetsandgizmos.lib.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

public interface KineticConnectionFilter {
    boolean allowsKineticConnection(KineticBlockEntity neighbor, boolean neighborSupports);
}
