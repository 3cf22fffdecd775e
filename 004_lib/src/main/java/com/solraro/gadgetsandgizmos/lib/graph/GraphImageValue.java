/*
 * Wraps image source text as a graph value of type "image" whose payload map holds the text under
 * "Value" next to any metadata. It also reads that text back from image, string or direction
 * values. Null input and other value types both yield an empty string.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.LinkedHashMap;
import java.util.Map;

/** Converts between graph values and image source text. */
public final class GraphImageValue {
  private GraphImageValue() {}

  public static GraphValue of(String source) {
    return of(source, Map.of());
  }

  public static GraphValue of(String source, Map<String, ?> metadata) {
    // Metadata is copied first, so any "Value" key already in it is overwritten by the source
    // text.
    Map<String, Object> payload = new LinkedHashMap<>(metadata);
    payload.put("Value", source == null ? "" : source);
    return new GraphValue("image", payload);
  }

  public static String source(GraphValue value) {
    if (value == null) return "";
    if ("image".equals(value.type()) && value.value() instanceof Map<?, ?> payload) {
      Object source = payload.get("Value");
      return source == null ? "" : source.toString();
    }
    // Plain string and direction values are used directly as the source text.
    return "string".equals(value.type()) || "direction".equals(value.type()) ? value.asString() : "";
  }
}
