/*
 * The diagram renderer SimulatedDiagramIntegration registers with DiagramRenderers when Simulated
 * is present. DiagramRenderer declares nothing to draw yet, so this renderer only marks that the
 * Simulated integration supplies the diagrams (DiagramRenderers.isAvailable turns true).
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

/** Simulated's compact control-diagram renderer. */
public final class SimulatedDiagramMiniRenderer implements DiagramRenderer {
}
