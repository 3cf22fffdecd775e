/*
 * Non-instantiable holder of the mod id strings, with MOD_ID naming the mod in annotations.
 */
package com.solraro.gadgetsandgizmos.lib;

public final class GadgetsNGizmosLibrary {
    public static final String MOD_ID = "gadgetsngizmos";
    public static final String LEGACY_MOD_ID = "createthrusterslib";

    private GadgetsNGizmosLibrary() {
    }
}
