package com.solraro.gadgetsandgizmos.lib.tablet;

/** Where a purchased application's entitlement is remembered. */
public enum TabletAppPurchaseScope {
    /** Entitlement belongs to the buying player. */
    PLAYER,
    /** Entitlement belongs to one tablet. */
    DEVICE
}
