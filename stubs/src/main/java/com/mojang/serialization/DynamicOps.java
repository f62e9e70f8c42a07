// Stand-in for DataFixerUpper's DynamicOps: how codecs build and read one serialized format.
// Simplified: lists are java Lists and maps are string-keyed Maps.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);
    T createBoolean(boolean value);
    T createNumeric(Number value);
    T createList(List<T> values);
    T createMap(Map<String, T> entries);

    DataResult<String> getStringValue(T input);
    DataResult<Number> getNumberValue(T input);
    DataResult<List<T>> getList(T input);
    DataResult<Map<String, T>> getMap(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.doubleValue() != 0);
    }

    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }
}
