/*
 * Declares one method through which a view pose is applied.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.solraro.gadgetsandgizmos.lib.view.ViewPose;

public interface ViewCameraAccess {
    void gadgetsngizmos$applyView(ViewPose pose);
}
