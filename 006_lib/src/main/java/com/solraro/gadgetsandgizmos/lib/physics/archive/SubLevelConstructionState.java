package com.solraro.gadgetsandgizmos.lib.physics.archive;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import dev.ryanhcode.sable.sublevel.SubLevel;

/**
 * Which sub-levels a schematic construction is still building. A body being built is neither
 * captured nor handed out until its construction marks it finished.
 */
public final class SubLevelConstructionState {
    private static final Set<UUID> BUILDING = new HashSet<>();

    private SubLevelConstructionState() {
    }

    public static synchronized void setBuilding(UUID body, boolean building) {
        if (building) BUILDING.add(body);
        else BUILDING.remove(body);
    }

    public static synchronized boolean isBuilding(SubLevel body) {
        return body != null && BUILDING.contains(body.getUniqueId());
    }
}
