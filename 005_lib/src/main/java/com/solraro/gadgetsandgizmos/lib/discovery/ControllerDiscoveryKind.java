package com.solraro.gadgetsandgizmos.lib.discovery;

/** What a discovered controller target is. */
public enum ControllerDiscoveryKind {
    /** A block a controller drives or reads. */
    MACHINE,
    /** A display a controller draws on. */
    DISPLAY,
    /** A block that feeds a display (a camera, a display source). */
    DISPLAY_ADAPTER,
    /** A compute cluster of upgrade modules. */
    UPGRADE_MODULE
}
