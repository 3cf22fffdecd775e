/*
 * Reads a numeric public field, static or per instance, from classes that may not exist at build
 * time, and returns a fixed fallback whenever the value can't be obtained. The constructor
 * captures the field name in a ClassValue that resolves the lookup once per class and caches the
 * result, absence included. get consults that cache on each read.
 */
package com.solraro.gadgetsandgizmos.lib.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Optional;

/**
 * Caches optional mod-side field reflection without requiring the capability at build time.
 */
public final class OptionalNumericField {
    private final double fallback;
    private final ClassValue<Optional<Field>> fields;

    /**
     * Creates a cached reflective probe for a numeric public field.
     *
     * @param name the exact field name expected on the optional mod's class or object
     * @param fallback value returned when the field is missing, inaccessible, not numeric or not finite
     */
    public OptionalNumericField(String name, double fallback) {
        this.fallback = fallback;
        this.fields = new ClassValue<>() {
            @Override
            protected Optional<Field> computeValue(Class<?> type) {
                try {
                    // getField finds public fields only, including inherited and static ones.
                    return Optional.of(type.getField(name));
                } catch (NoSuchFieldException | SecurityException error) {
                    return Optional.empty();
                }
            }
        };
    }

    /**
     * Reads either an exact static field or an instance field using the value's concrete class.
     *
     * @param target a loaded class for static access or an object instance for instance access
     * @return a finite number, or the configured fallback for unavailable values
     */
    public double get(Object target) {
        if (target == null) return fallback;
        // A Class target is looked up directly so static fields are found on that exact class.
        Optional<Field> field = fields.get(target instanceof Class<?> type ? type : target.getClass());
        if (field.isEmpty()) return fallback;
        // A Class target has no instance, so only static fields can be read from it.
        if (target instanceof Class<?> && !Modifier.isStatic(field.get().getModifiers())) return fallback;

        try {
            // A null receiver is passed for static reads. The value is used only if it is a Number
            // with a finite double value, so Integer 5 gives 5.0, while NaN, Infinity or a Boolean
            // give the fallback.
            Object val = field.get().get(target instanceof Class<?> ? null : target);
            return val instanceof Number num && Double.isFinite(num.doubleValue()) ? num.doubleValue() : fallback;
        } catch (IllegalAccessException error) {
            return fallback;
        }
    }
}
