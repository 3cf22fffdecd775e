/*
 * Turns a list or map GraphValue into Option entries, each with a key, a label and a value. A
 * selected value is mapped back to its key by equality, taking the first matching option.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/// Converts list and map values into labelled dropdown options.
public final class DropdownOptions {
  public static final String PROPERTY = "Options";

  private DropdownOptions() {
  }

  /// One selectable entry with its key, label and value.
  public record Option(String key, String label, GraphValue value) {
  }

  public static boolean accepts(String type) {
    return "list".equals(type) || "map".equals(type);
  }

  /// Lists map entries by key, or list items by index.
  public static List<Option> entries(GraphValue source) {
    // A null source or any type other than list or map yields no options.
    if (source == null || !accepts(source.type())) return List.of();
    var res = new ArrayList<Option>();
    if ("map".equals(source.type()) && source.value() instanceof Map<?, ?> map) {
      // Map keys serve as both key and label, in the map's iteration order.
      map.forEach((key, raw) -> res.add(new Option(String.valueOf(key), String.valueOf(key), GraphValue.of(raw))));
    } else if (source.value() instanceof List<?> list) {
      for (int index = 0; index < list.size(); index++) {
        var value = GraphValue.of(list.get(index));
        var key = Integer.toString(index);
        // Nested lists and maps are labelled by their index; other items are labelled from their
        // value.
        res.add(new Option(key, accepts(value.type()) ? key : label(value), value));
      }
    }
    return List.copyOf(res);
  }

  /**
   * Returns null when no option has the key.
   */
  public static Option find(List<Option> options, String key) {
    return options.stream().filter(option -> Objects.equals(option.key(), key)).findFirst().orElse(null);
  }

  public static String selectedKey(List<Option> options, GraphValue value) {
    return options.stream().filter(option -> Objects.equals(option.value(), value))
        .map(Option::key).findFirst().orElse(null);
  }

  /// Returns the label of the selected option; with equal values the first option wins.
  public static String label(List<Option> options, GraphValue value, String fallback) {
    var key = selectedKey(options, value);
    var option = key == null ? null : find(options, key);
    return option == null ? fallback : option.label();
  }

  private static String label(GraphValue value) {
    // Integral numbers print without decimals under Locale.ROOT: 3.0 becomes "3", while 2.5 stays
    // "2.5".
    if ("number".equals(value.type())) {
      double number = value.asNumber();
      return number == Math.rint(number) ? String.format(Locale.ROOT, "%.0f", number) :
          Double.toString(number);
    }
    return value.asString();
  }
}
