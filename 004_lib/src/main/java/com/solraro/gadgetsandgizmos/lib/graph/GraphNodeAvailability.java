/*
 * Decides whether one graph compound may replace another by counting disabled node types in each.
 * collect walks the top-level "Nodes" list and recurses into "Functions", and each nested function
 * appends its "Id" to the scope path. canReplace allows the replacement only if no (scope, id,
 * type) count in the new graph exceeds the count in the old one.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Checks whether a graph replacement adds disabled node types. */
public final class GraphNodeAvailability {
  private GraphNodeAvailability() {}

  /** Existing disabled nodes may be kept, but no disabled node may be added. */
  public static boolean canReplace(CompoundTag prev, CompoundTag next, Predicate<String> disabled) {
    Map<Key, Integer> before = new HashMap<>();
    Map<Key, Integer> after = new HashMap<>();
    collect(prev, List.of(), disabled, before);
    collect(next, List.of(), disabled, after);
    // Keys found only in the old graph are ignored, so removing disabled nodes is allowed. For
    // example, if the old graph has one disabled node "a" at the top level and the new graph has
    // two, then 2 > 1 and the result is false.
    return after.entrySet().stream().allMatch(e -> e.getValue() <= before.getOrDefault(e.getKey(), 0));
  }

  private static void collect(CompoundTag graph, List<String> scope, Predicate<String> disabled,
                              Map<Key, Integer> counts) {
    for (Tag raw : graph.getList("Nodes", Tag.TAG_COMPOUND)) {
      CompoundTag node = (CompoundTag) raw;
      // Only disabled node types are counted. The function scope is part of the key so a disabled
      // node cannot be retained in one function and added in another.
      if (disabled.test(node.getString("Type")))
        counts.merge(new Key(scope, node.getString("Id"), node.getString("Type")), 1, Integer::sum);
    }
    for (Tag raw : graph.getList("Functions", Tag.TAG_COMPOUND)) {
      CompoundTag function = (CompoundTag) raw;
      ArrayList<String> nested = new ArrayList<>(scope);
      nested.add(function.getString("Id"));
      // An immutable copy is used as part of the record key, so the key compares the full path. A
      // function "f" inside "g" gets the scope [g, f].
      collect(function, List.copyOf(nested), disabled, counts);
    }
  }

  private record Key(List<String> scope, String id, String type) {}
}
