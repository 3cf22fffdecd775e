/*
 * Tests objects against a class name given as a string, so the class itself is never referenced,
 * and caches the result for each runtime class.
 */
package com.solraro.gadgetsandgizmos.lib.compat;

import java.util.Objects;
import java.util.function.Predicate;

/** Matches objects whose class, a superclass or a directly implemented interface has the given name. */
public final class OptionalTypeMatcher implements Predicate<Object> {
  private final String className;
  /**
   * ClassValue computes this once per class by walking the superclass chain and checking each
   * class and its directly declared interfaces; interfaces that those interfaces extend are not
   * checked.
   */
  private final ClassValue<Boolean> matches =
      new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
          for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (className.equals(current.getName())) return true;
            for (Class<?> interfaceType : current.getInterfaces()) {
              if (className.equals(interfaceType.getName())) return true;
            }
          }
          return false;
        }
      };

  public OptionalTypeMatcher(String className) {
    this.className = Objects.requireNonNull(className, "className");
  }

  @Override
  public boolean test(Object value) {
    // Null never matches.
    return value != null && matches.get(value.getClass());
  }
}
