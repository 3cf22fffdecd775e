package com.solraro.gadgetsandgizmos.lib.physics;

import java.util.Objects;
import java.util.UUID;

/**
 * A link from one Sable sub-level to another that makes them one assembly. A structural link
 * means the other body is part of the same built structure (a walker's leg, a jointed segment).
 */
public record SableAssemblyConnection(UUID subLevelId, boolean structural) {
    public SableAssemblyConnection {
        Objects.requireNonNull(subLevelId, "subLevelId");
    }

    public static SableAssemblyConnection structural(UUID subLevelId) {
        return new SableAssemblyConnection(subLevelId, true);
    }
}
