/*
 * Holds node definitions keyed by id, plus a map from each deprecated id to its replacement id.
 * Every method is synchronized on the instance, so both maps are read and written under one lock.
 * deprecate requires both ids to be registered already, so register must come first. Deprecated
 * nodes can still be looked up but are left out of creatableDefinitions, and their labels are
 * marked.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Registered graph node types and their deprecation replacements. */
public final class GraphNodeRegistry {
  private final Map<String, GraphNodeDefinition> definitions = new LinkedHashMap<>();
  private final Map<String, String> replacements = new LinkedHashMap<>();
  /** A namespace registry sees the shared registry's nodes beneath its own (GraphApi.nodes(owner)). */
  private final GraphNodeRegistry parent;

  public GraphNodeRegistry() { this(null); }

  public GraphNodeRegistry(GraphNodeRegistry parent) { this.parent = parent; }

  public synchronized GraphNodeDefinition register(GraphNodeDefinition definition) {
    Objects.requireNonNull(definition, "definition");
    // Registering a definition equal to the stored one returns the stored instance. A different
    // definition under the same id throws and leaves the first one in place.
    GraphNodeDefinition prev = parent == null ? null : parent.get(definition.id());
    if (prev == null) prev = definitions.putIfAbsent(definition.id(), definition);
    if (prev != null && !prev.equals(definition))
      throw new IllegalStateException("Graph node type is already registered: " + definition.id());
    return prev == null ? definition : prev;
  }

  public synchronized GraphNodeDefinition register(String id, String category,
                                                   Map<String, String> inputs, Map<String, String> outputs,
                                                   boolean stateful) {
    return register(new GraphNodeDefinition(id, category, inputs, outputs, stateful));
  }

  public synchronized GraphNodeDefinition get(String id) {
    GraphNodeDefinition own = definitions.get(id);
    return own == null && parent != null ? parent.get(id) : own;
  }

  public synchronized boolean contains(String id) { return get(id) != null; }

  public synchronized Collection<GraphNodeDefinition> definitions() {
    // Builds a new unmodifiable list, so callers can iterate it outside the lock.
    if (parent == null) return definitions.values().stream().toList();
    java.util.List<GraphNodeDefinition> all = new java.util.ArrayList<>(parent.definitions());
    all.addAll(definitions.values());
    return java.util.List.copyOf(all);
  }

  public synchronized void deprecate(String id, String replacement) {
    if (!contains(id) || !contains(replacement))
      throw new IllegalArgumentException("Deprecated nodes and their replacements must be registered");
    // Repeating the same replacement does nothing; a conflicting replacement throws and the first
    // one stays.
    String prev = replacements.putIfAbsent(id, replacement);
    if (prev != null && !prev.equals(replacement))
      throw new IllegalStateException("Node replacement is already registered: " + id);
  }

  public synchronized boolean deprecated(String id) {
    return replacements.containsKey(id) || parent != null && parent.deprecated(id);
  }

  /**
   * Returns an empty string rather than null when a node has no replacement.
   */
  public synchronized String replacement(String id) {
    String own = replacements.get(id);
    return own != null ? own : parent != null ? parent.replacement(id) : "";
  }

  public synchronized String label(String id, String label) {
    // The suffix is added only once; "Mix" becomes "Mix [Deprecated]", and that label is returned
    // unchanged.
    return deprecated(id) && !label.endsWith(" [Deprecated]") ? label + " [Deprecated]" : label;
  }

  public synchronized Collection<GraphNodeDefinition> creatableDefinitions() {
    return definitions().stream().filter(definition -> !deprecated(definition.id())).toList();
  }

  /**
   * Unlike definitions(), the copy is a map and does not keep registration order.
   */
  public synchronized Map<String, GraphNodeDefinition> snapshot() { return Map.copyOf(definitions); }
}
