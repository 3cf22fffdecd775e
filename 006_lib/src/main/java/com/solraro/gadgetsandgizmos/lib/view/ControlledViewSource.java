package com.solraro.gadgetsandgizmos.lib.view;

/** A view source whose control state can be read and reapplied. */
public interface ControlledViewSource extends ViewSource {
    ViewControlState viewControlState();

    /**
     * Takes the form returned by viewControlState, so a saved state can be reapplied.
     */
    void applyViewSettings(ViewControlState settings);
}
