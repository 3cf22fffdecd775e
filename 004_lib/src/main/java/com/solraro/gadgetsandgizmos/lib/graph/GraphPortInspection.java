/*
 * Describes one port for an inspector: its label, declared type, direction, source, current value,
 * preview kind and an optional gui value. The compact constructor replaces nulls with defaults and
 * infers the preview from the declared type and the value. resolvedType, displayValue and summary
 * build display text from those fields. rows flattens nested maps and lists into path, type and
 * text rows, limited in count and depth. colors extracts the colors of a gradient.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Immutable description of an input or output port and its current value. */
public record GraphPortInspection(
    String label, String declaredType, boolean output, String source, GraphValue value, Preview preview,
    GraphValue gui) {
  /**
   * The row cap includes the "…" overflow row.
   */
  private static final int MAX_ROWS = 12;
  private static final int MAX_DEPTH = 3;
  /**
   * Longer text is cut to this many characters, followed by an ellipsis.
   */
  private static final int MAX_TEXT = 240;

  public GraphPortInspection(
      String label, String declaredType, boolean output, String source, GraphValue value, Preview preview) {
    this(label, declaredType, output, source, value, preview, null);
  }

  public GraphPortInspection {
    label = label == null ? "" : label;
    declaredType = declaredType == null ? "any" : declaredType;
    source = source == null ? "" : source;
    // An explicit preview other than NONE is kept, while NONE or null is recomputed, so NONE
    // cannot override an inferred preview.
    if (preview == null || preview == Preview.NONE) preview = preview(declaredType, value);
    // Without a value there is never a preview, even if one was passed explicitly.
    if (value == null) preview = Preview.NONE;
  }

  public GraphPortInspection(String label, String declaredType, boolean output, GraphValue value, Preview preview) {
    this(label, declaredType, output, "", value, preview);
  }

  public String resolvedType() {
    // A declared concrete type wins; for "any" or blank, the preview kind decides, and then the
    // value's own type.
    if (!"any".equals(declaredType) && !declaredType.isBlank()) return declaredType;
    if (preview == Preview.COLOR) return "color";
    if (preview == Preview.IMAGE) return "image";
    if (preview == Preview.WIDGET) return "widget";
    return value == null ? "any" : value.type();
  }

  public static String primaryOutput(Map<String, String> outputs) {
    // A widget output accepted by GraphWidgetValue.isGeneratedOutput wins. Otherwise the
    // conventional names are tried, then the first non-exec output in map order. If every output
    // is exec, the result is "".
    if (GraphWidgetValue.isGeneratedOutput(outputs, "widget")) return "widget";
    for (String name : List.of("value", "result", "output"))
      if (outputs.containsKey(name) && !"exec".equals(outputs.get(name))) return name;
    return outputs.entrySet().stream()
        .filter(entry -> !"exec".equals(entry.getValue()))
        .map(Map.Entry::getKey)
        .findFirst()
        .orElse("");
  }

  /** The value coerced to the resolved type for display. */
  public GraphValue displayValue() {
    if (value == null) return null;
    return switch (resolvedType()) {
      // Numbers become booleans by a non-zero test, so 0.5 gives true and 0 gives false.
      case "boolean" -> GraphValue.bool(value.value() instanceof Number n ? n.doubleValue() != 0D : value.asBoolean());
      case "string", "direction" -> new GraphValue(resolvedType(), value.asString());
      default -> value;
    };
  }

  public static Preview preview(String type, GraphValue val) {
    if (val == null) return Preview.NONE;
    // The checks run in order, so a port declared "image" that holds a "color" value gets COLOR.
    if ("color".equals(type) || "color".equals(val.type())) return Preview.COLOR;
    if ("image".equals(type) || "image".equals(val.type())) return Preview.IMAGE;
    if ("widget".equals(type) || "widget".equals(val.type())) return Preview.WIDGET;
    if ("gradient".equals(type) || "gradient".equals(val.type()) || isGradient(val)) return Preview.GRADIENT;
    return Preview.NONE;
  }

  /** A gradient is a map of 100 indexed entries, each an integral color value with a non-zero alpha. */
  private static boolean isGradient(GraphValue val) {
    // Entries must be keyed by the strings "0" to "99".
    if (!(val.value() instanceof Map<?, ?> map) || map.size() != 100) return false;
    for (int idx = 0; idx < 100; idx++) {
      Object entry = map.get(Integer.toString(idx));
      GraphValue sample = GraphValue.of(entry);
      if (!(sample.value() instanceof Number n)) return false;
      double col = n.doubleValue();
      // The bounds are -2147483648 and 4294967295, so the value must fit 32 bits signed or
      // unsigned. The cast binds before >>>, which leaves the alpha byte: 0xFF0000FF passes, while
      // 0x00FF0000 has zero alpha and fails.
      if (col != Math.rint(col) || col < ((1L << 31) - (1L << 32)) || col > ((1L << 32) - 1)
          || (int) (long) col >>> 24 == 0) return false;
    }
    return true;
  }

  public String summary() {
    if (value == null) return "No value available";
    if (preview == Preview.CODE)
      return value.asString().isBlank() ? "Empty script" : value.asString().split("\n", -1).length + " lines of Lua";
    if (preview == Preview.COLOR) {
      // For example, 0x80FF0000 gives "#80FF0000  R 255  G 0  B 0  A 128".
      int col = color(value);
      return String.format(java.util.Locale.ROOT, "#%08X  R %d  G %d  B %d  A %d",
          col, col >>> 16 & 0xff, col >>> 8 & 0xff, col & 0xff, col >>> 24);
    }
    if (preview == Preview.IMAGE) return shorten(GraphImageValue.source(value));
    if (preview == Preview.WIDGET) return GraphWidgetValue.summary(value);
    return text(displayValue());
  }

  public List<Row> rows() {
    List<Row> rows = new ArrayList<>();
    // Image values are not expanded, so their payload map never appears as rows.
    if (value != null && preview != Preview.IMAGE) append(rows, value, "", 0);
    if (preview == Preview.GRADIENT)
      return rows.stream()
          .map(row -> row.value() != null && row.value().value() instanceof Number
              ? new Row(row.path(), "color", String.format(java.util.Locale.ROOT, "#%08X", color(row.value())), row.value())
              : row)
          .toList();
    return List.copyOf(rows);
  }

  public static int color(GraphValue val) {
    // Casting the long to int keeps the low 32 bits, so 4294967295 becomes 0xFFFFFFFF.
    if (val.value() instanceof Number n) return (int) n.longValue();
    String text = val.asString().strip();
    if (text.startsWith("#")) text = text.substring(1);
    else if (text.startsWith("0x") || text.startsWith("0X")) text = text.substring(2);
    try {
      // Digits are not expanded, so "#f00" parses as 0xF00 and becomes 0xFF000F00. Text that fails
      // to parse, including more than 16 hex digits, gives 0.
      long col = Long.parseUnsignedLong(text, 16);
      // Six digits or fewer carry no alpha, so the color is made opaque.
      return (int) (text.length() <= 6 ? col | 0xFF000000L : col);
    } catch (NumberFormatException ignored) {
      return 0;
    }
  }

  public List<Integer> colors() {
    if (value == null || preview != Preview.GRADIENT) return List.of();
    if (value.value() instanceof Map<?, ?> map)
      return map.values().stream().limit(256).map(GraphValue::of).map(GraphPortInspection::color).toList();
    return value.entries().stream().limit(256).map(GraphPortInspection::color).toList();
  }

  private static void append(List<Row> rows, GraphValue val, String path, int depth) {
    // Both limits end the walk, and the MAX_ROWS - 1 checks below leave room for one overflow row.
    if (depth >= MAX_DEPTH || rows.size() >= MAX_ROWS) return;
    if (val.value() instanceof Map<?, ?> map) {
      int idx = 0;
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        // For a flat 20-entry map, 11 entry rows are added; at idx 11 the twelfth row reads "9
        // more entries". remaining only adds below MAX_ROWS, so a nested overflow row never pushes
        // the total past the cap.
        if (rows.size() >= MAX_ROWS - 1) { remaining(rows, map.size() - idx); return; }
        GraphValue child = GraphValue.of(entry.getValue());
        // Nested paths join with "." plus the child key, so a list under "items" gives
        // "items.[0]".
        String key = path + shorten(String.valueOf(entry.getKey()));
        rows.add(new Row(key, child.type(), text(child), child));
        // Image children stay as a single row instead of being expanded.
        if (preview(child.type(), child) != Preview.IMAGE) append(rows, child, key + ".", depth + 1);
        idx++;
      }
      return;
    }
    if (val.value() instanceof List<?> list) {
      for (int idx = 0; idx < list.size(); idx++) {
        if (rows.size() >= MAX_ROWS - 1) { remaining(rows, list.size() - idx); return; }
        GraphValue child = GraphValue.of(list.get(idx));
        String key = path + "[" + idx + "]";
        rows.add(new Row(key, child.type(), text(child), child));
        if (preview(child.type(), child) != Preview.IMAGE) append(rows, child, key + ".", depth + 1);
      }
    }
  }

  private static void remaining(List<Row> rows, int count) {
    // No overflow row is added when nothing is left or the cap is already reached.
    if (count > 0 && rows.size() < MAX_ROWS)
      rows.add(new Row("…", "", count + " more entries", null));
  }

  private static String text(GraphValue val) {
    if ("image".equals(val.type())) return shorten(GraphImageValue.source(val));
    if ("widget".equals(val.type())) return GraphWidgetValue.summary(val);
    if ("color".equals(val.type()))
      return String.format(java.util.Locale.ROOT, "#%08X", color(val));
    if (val.value() instanceof Map<?, ?> map) return map.size() + " entries";
    if (val.value() instanceof List<?> list) return list.size() + " items";
    if (val.value() instanceof Number n) return n.toString();
    // Only string values are quoted; direction values, for example, appear bare.
    if ("string".equals(val.type())) return "\"" + shorten(val.asString()) + "\"";
    return shorten(val.asString());
  }

  private static String shorten(String text) {
    // For data URIs, only the header before the first comma is kept, at most 80 characters, and "
    // (embedded)" is appended. If there is no comma, the text becomes "Embedded image (embedded)".
    if (text.startsWith("data:image/")) {
      int split = text.indexOf(',');
      return (split < 0 ? "Embedded image" : text.substring(0, Math.min(split, 80))) + " (embedded)";
    }
    return text.length() <= MAX_TEXT ? text : text.substring(0, MAX_TEXT) + "…";
  }

  public enum Preview { NONE, COLOR, IMAGE, GRADIENT, WIDGET, CODE }

  public record Row(String path, String type, String text, GraphValue value) {}
}
