/*
 * Keeps the latest value submitted for each output key, together with the player who submitted it.
 * A later submit on the same key replaces the earlier one but keeps the key's original position in
 * iteration order. Readers look up by key, take a copy, or visit entries in order. retainKeys and
 * clear prune the entries.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Latest submitted value for each output key, together with the submitting player.
 *
 * @param <V> value type stored for each output
 */
public final class GraphInteractionOutputs<V> {
  private final Map<String, Submission<V>> outputs = new LinkedHashMap<>();

  public void submit(String key, V val, UUID playerId) {
    // A null key is rejected here and a null value by the Submission constructor. The map
    // therefore never holds null, so a null from get always means the key is absent.
    outputs.put(Objects.requireNonNull(key), new Submission<>(val, playerId));
  }

  public V valueOrDefault(String key, V fallback) {
    Submission<V> submission = outputs.get(key);
    return submission == null ? fallback : submission.value();
  }

  public Submission<V> submission(String key) { return outputs.get(key); }

  /**
   * The copy is immutable and does not keep insertion order; use visit for ordered traversal.
   */
  public Map<String, Submission<V>> snapshot() { return Map.copyOf(outputs); }

  public void visit(BiConsumer<String, Submission<V>> visitor) { outputs.forEach(visitor); }

  /**
   * Removing through the key set also removes the matching submissions from the map.
   */
  public void retainKeys(Predicate<String> valid) { outputs.keySet().removeIf(key -> !valid.test(key)); }

  public void clear() { outputs.clear(); }

  public record Submission<V>(V value, UUID playerId) {
    public Submission { Objects.requireNonNull(value); }
  }
}
