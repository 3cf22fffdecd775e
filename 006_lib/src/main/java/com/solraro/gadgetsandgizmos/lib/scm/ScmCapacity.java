/*
 * Holds fixed upper limits for preview blocks and control units.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

public final class ScmCapacity {
    public static final int MAX_PREVIEW_BLOCKS = 262_144;
    public static final int MAX_CONTROL_UNITS = 65_536;

    private ScmCapacity() {
    }
}
