/*
 * A renderer of control diagrams that an integration supplies through DiagramRenderers. The
 * library draws no diagram itself, so the default renderer does nothing; integrations subclass it
 * with what they draw.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

/** A diagram renderer supplied by an integration. */
public interface DiagramRenderer {
}
