// Stand-in for DataFixerUpper: a way of building and reading one data format's values, written from this project's calls; not the real API.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createBoolean(boolean value);

    T createList(List<T> values);

    /** A map value; keys are string values of this format. */
    T createMap(Map<T, T> values);

    /** The input (a value of this format) rebuilt as a value of the other format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
