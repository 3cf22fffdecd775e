package com.solraro.gadgetsandgizmos.lib.shipping;

import java.util.Objects;
import java.util.UUID;

/** Dock requests of ships: each is keyed by the requesting ship and the named docking operation it runs. */
public final class ShipDockScheduler {
    private ShipDockScheduler() {
    }

    /** One dock request: ownerId is the requesting ship, operation the docking operation's name. */
    public record RequestKey(UUID ownerId, String operation) {
        public RequestKey {
            Objects.requireNonNull(ownerId, "ownerId");
            operation = operation == null ? "" : operation.trim();
        }
    }
}
