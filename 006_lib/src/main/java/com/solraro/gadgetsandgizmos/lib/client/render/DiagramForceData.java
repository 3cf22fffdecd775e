package com.solraro.gadgetsandgizmos.lib.client.render;

import net.minecraft.resources.ResourceLocation;

/// One cached force contribution, with the point it applies at and its group.
public interface DiagramForceData {

    ResourceLocation groupId();

    /**
     * The application point and the force are separate vectors, each split into X, Y and Z.
     */
    double pointX();

    double pointY();

    double pointZ();

    double forceX();

    double forceY();

    double forceZ();
}
