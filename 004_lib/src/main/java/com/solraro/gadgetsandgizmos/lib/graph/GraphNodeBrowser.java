/*
 * Supports the node browser. NamedAccess describes getting or setting a named variable, or
 * handling or sending a named event. It provides a display label, search text and a string id, and
 * namedAccess turns that id back into an access. The class also matches search queries, orders
 * categories with a preferred list first, and groups entries by category sorted by name.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.graph.render.GraphTextLayout;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/** Formats and organizes node-browser entries. */
public final class GraphNodeBrowser {
  private GraphNodeBrowser() {}

  public enum Access { GET, SET, ON, SEND }

  public record NamedAccess(String name, Access action) {
    /**
     * The name is stripped before the emptiness check, so " x " becomes "x" and a whitespace-only
     * name throws.
     */
    public NamedAccess { name = Objects.requireNonNull(name).strip(); Objects.requireNonNull(action); if (name.isEmpty()) throw new IllegalArgumentException("A named access requires a name"); }
    public String category() { return action == Access.GET || action == Access.SET ? "variables" : "events"; }
    /**
     * For example, name "speed" with SET gives "[speed] SET". SEND is shown as "Send", and every
     * other action uses its enum name.
     */
    public String label() { return "[" + name + "] " + (action == Access.SEND ? "Send" : action.name()); }
    public String label(ToIntFunction<String> measure, int width) {
      String suffix = "] " + (action == Access.SEND ? "Send" : action.name());
      // The width measured for "[" plus the suffix is subtracted first, so the brackets and action
      // word always stay whole and only the name is ellipsized.
      return "[" + GraphTextLayout.ellipsize(name, measure, width - measure.applyAsInt("[" + suffix)) + suffix;
    }
    public String searchText() { return name + " " + action.name() + (category().equals("variables") ? " variable" : " named event"); }
    /**
     * The URL-safe alphabet never contains ':', so any name survives the three-way split in
     * namedAccess.
     */
    public String id() { return "graph-access:" + action.name() + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8)); }
  }

  public static List<NamedAccess> namedAccesses(Collection<String> variables, Collection<String> events) {
    List<NamedAccess> res = new ArrayList<>();
    // Names keep their first-seen order; duplicates and blank names are skipped.
    for (String name : new LinkedHashSet<>(variables)) if (name != null && !name.isBlank()) { res.add(new NamedAccess(name, Access.GET)); res.add(new NamedAccess(name, Access.SET)); }
    // Each event yields an ON entry followed by a SEND entry.
    for (String name : new LinkedHashSet<>(events)) if (name != null && !name.isBlank()) { res.add(new NamedAccess(name, Access.ON)); res.add(new NamedAccess(name, Access.SEND)); }
    return List.copyOf(res);
  }

  public static NamedAccess namedAccess(String id) {
    if (id == null || !id.startsWith("graph-access:")) return null;
    // A limit of 3 keeps everything after the second colon as the encoded name.
    String[] parts = id.split(":", 3);
    if (parts.length != 3) return null;
    try {
      // Unknown action names, invalid Base64 and names that decode to blank all throw
      // IllegalArgumentException, and each case returns null.
      Access action = Access.valueOf(parts[1]);
      return new NamedAccess(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8), action);
    } catch (IllegalArgumentException err) { return null; }
  }

  /** Every whitespace-delimited term must appear somewhere across the entry's fields. */
  public static boolean matches(String query, String... fields) {
    if (query == null || query.isBlank()) return true;
    // Both the text and the query are lowercased with Locale.ROOT, so matching ignores case
    // whatever the default locale. Terms match as substrings, so "spe" matches "speed".
    String text = String.join(" ", fields).toLowerCase(java.util.Locale.ROOT);
    for (String word : query.strip().toLowerCase(java.util.Locale.ROOT).split("\\s+"))
      if (!text.contains(word)) return false;
    return true;
  }

  /** True for nodes with an exec output but no exec input. */
  public static boolean standaloneExecutionSource(Map<String, String> inputs, Map<String, String> outputs) {
    // The port maps run from port name to type, so the check looks at values, not keys.
    return !inputs.containsValue("exec") && outputs.containsValue("exec");
  }

  public static List<String> categories(Collection<String> preferred, Collection<String> available, Function<String, String> label) {
    LinkedHashSet<String> ordered = new LinkedHashSet<>();
    // Preferred categories that are not available are dropped, and the rest keep their preferred
    // order.
    for (String category : preferred) if (available.contains(category)) ordered.add(category);
    List<String> remaining = new ArrayList<>(new LinkedHashSet<>(available));
    remaining.removeAll(ordered);
    // Categories outside the preferred list follow, sorted by label and then by id.
    remaining.sort(Comparator.comparing(label, String.CASE_INSENSITIVE_ORDER).thenComparing(Function.identity()));
    ordered.addAll(remaining);
    return List.copyOf(ordered);
  }

  public record Group<T>(String category, List<T> entries) {
    public Group { entries = List.copyOf(entries); }
  }

  public static <T> List<Group<T>> groups(Collection<T> entries, Function<T, String> category,
      Collection<String> preferred, Function<String, String> label, Function<T, String> name) {
    Map<String, List<T>> groups = new LinkedHashMap<>();
    // Groups are collected in first-seen order, but categories decides the final order.
    for (T entry : entries) groups.computeIfAbsent(category.apply(entry), ignored -> new ArrayList<>()).add(entry);
    return categories(preferred, groups.keySet(), label).stream().map(id -> {
      List<T> values = groups.get(id);
      // The list is sorted in place, and Group then copies it. The sort is stable, so names equal
      // apart from case keep their input order.
      values.sort(Comparator.comparing(name, String.CASE_INSENSITIVE_ORDER));
      return new Group<>(id, values);
    }).toList();
  }
}
