/*
 * Contract for a docking connector that can be bound either to a ship dock, given by ship id, name
 * and connector index, or to a ship control module destination. As an alignment policy, a
 * connector with a ship dock binding allows roll in 45-degree steps, otherwise none.
 */
package com.solraro.gadgetsandgizmos.lib.compat.simulated;

import java.util.UUID;

public interface DockingConnectorBindingAccess extends SimulatedDockingApi.AlignmentPolicy {
    @Override
    default double dockingRollStepDegrees() {
        return createthrusters$hasShipDockBinding() ? 45.0 : 0.0;
    }

    void createthrusters$setShipDockBinding(UUID shipId, String shipName, int connectorIndex);

    void createthrusters$clearShipDockBinding(UUID shipId);

    boolean createthrusters$hasShipDockBinding();

    default UUID createthrusters$getShipDockId() {
        // Implementers that do not override this report no id even while bound.
        return null;
    }

    String createthrusters$getShipDockName();

    int createthrusters$getShipDockConnectorIndex();

    void createthrusters$setShipControlModuleBinding(String destinationName, int connectorIndex);

    void createthrusters$clearShipControlModuleBinding();

    boolean createthrusters$hasShipControlModuleBinding();

    boolean createthrusters$usesBoundTexture();
}
