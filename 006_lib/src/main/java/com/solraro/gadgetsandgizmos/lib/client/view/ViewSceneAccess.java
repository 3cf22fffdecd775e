/*
 * Hooks for suspending view targets, preparing a view at an eye position, and closing it.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import net.minecraft.world.phys.Vec3;

public interface ViewSceneAccess {
    Runnable gadgetsngizmos$suspendViewTargets();

    void gadgetsngizmos$prepareView(Vec3 eye);

    void gadgetsngizmos$closeView();
}
