/*
 * Exact, NBT-shaped data carried in graph values (targets, widgets): text, numbers that keep
 * their NBT width, lists, named compounds and the three primitive arrays.
 */
package com.solraro.gadgetsandgizmos.lib.graph.edit;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Sealed tree of exact data values whose variants mirror NBT tag kinds: text, numbers marked with
 * their width, lists, ordered compounds and byte, int and long arrays. Each collection variant
 * copies its input into an unmodifiable collection in its constructor, so later changes to the
 * caller's list or map do not reach the value.
 */
public sealed interface GraphDataValue {
    enum NumberKind { BYTE, SHORT, INT, LONG, FLOAT, DOUBLE }

    record StringValue(String value) implements GraphDataValue {
        public StringValue {
            Objects.requireNonNull(value, "value");
        }
    }

    /**
     * The Number is kept as given; the kind decides the width it is narrowed to when written back
     * as a tag.
     */
    record NumericValue(NumberKind kind, Number value) implements GraphDataValue {
        public NumericValue {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(value, "value");
        }
    }

    /**
     * List.copyOf throws on null elements, so a list never holds null entries.
     */
    record ListValue(List<GraphDataValue> values) implements GraphDataValue {
        public ListValue {
            values = List.copyOf(values);
        }
    }

    record CompoundValue(Map<String, GraphDataValue> values) implements GraphDataValue {
        public CompoundValue {
            // Keeps the field order, unlike Map.copyOf.
            values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }
    }

    /**
     * As with lists, List.copyOf rejects null entries here and in the int and long arrays.
     */
    record ByteArrayValue(List<Byte> values) implements GraphDataValue {
        public ByteArrayValue {
            values = List.copyOf(values);
        }
    }

    record IntArrayValue(List<Integer> values) implements GraphDataValue {
        public IntArrayValue {
            values = List.copyOf(values);
        }
    }

    record LongArrayValue(List<Long> values) implements GraphDataValue {
        public LongArrayValue {
            values = List.copyOf(values);
        }
    }
}
