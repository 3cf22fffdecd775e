/*
 * Pairs a supplier of world day time with a real-time Clock; the constructor rejects either being
 * null.
 */
package com.solraro.gadgetsandgizmos.lib.time;

import java.time.Clock;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Sources of world day time and real clock time.
 */
public record TimeSource(LongSupplier dayTime, Clock clock) {
    public TimeSource {
        Objects.requireNonNull(dayTime);
        Objects.requireNonNull(clock);
    }
}
