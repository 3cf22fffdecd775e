/*
 * Capability marker whose enabled flag defaults to true for implementers.
 */
package com.solraro.gadgetsandgizmos.lib.control;

/** Dimensional link capability; {@link #enabled()} reports whether it applies. */
public interface DimensionalLinkUpgrade {
    default boolean enabled() { return true; }
}
