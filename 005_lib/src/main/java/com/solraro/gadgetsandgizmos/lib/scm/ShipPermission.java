/*
 * What a player may do aboard a ship: interact with its blocks, or store items in its containers.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

/** A permission a ship's owner grants. */
public enum ShipPermission {
    INTERACT,
    STORE
}
