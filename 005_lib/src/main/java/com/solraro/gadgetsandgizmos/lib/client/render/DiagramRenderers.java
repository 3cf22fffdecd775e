/*
 * Holds a single DiagramRenderer factory. Until register succeeds, create returns an empty default
 * renderer and isAvailable is false. register rejects null and may succeed only once.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.Objects;
import java.util.function.Supplier;

public final class DiagramRenderers {
  private static Supplier<DiagramRenderer> factory = () -> new DiagramRenderer() {
  };
  private static boolean registered;

  private DiagramRenderers() {
  }

  public static boolean isAvailable() {
    return registered;
  }

  public static DiagramRenderer create() {
    return factory.get();
  }

  public static void register(final Supplier<DiagramRenderer> val) {
    if (registered) {
      throw new IllegalStateException("Diagram renderer already registered");
    }
    factory = Objects.requireNonNull(val);
    registered = true;
  }
}
