/*
 * Deprecated, never instantiated holder of the same MOD_ID and LEGACY_MOD_ID strings as
 * GadgetsNGizmosLibrary.
 */
package com.solraro.gadgetsandgizmos.lib;

@Deprecated(forRemoval = false)
public final class CreateThrustersLibrary {
    public static final String MOD_ID = "gadgetsngizmos";
    public static final String LEGACY_MOD_ID = "createthrusterslib";

    private CreateThrustersLibrary() {
    }
}
