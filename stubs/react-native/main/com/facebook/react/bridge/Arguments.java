/*
 * Stands in for React Native's Arguments: maps and arrays for JavaScript from and to plain Java (numbers as Double).
 */
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

/**
 * Converts plain Java values into this stub's maps and arrays, widening every number to Double;
 * unlike React Native, a null map or list throws here rather than giving an empty one.
 */
public final class Arguments {
    private Arguments() {
    }

    public static WritableNativeMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableNativeArray createArray() {
        return new WritableNativeArray();
    }

    public static WritableNativeMap makeNativeMap(Map<String, ?> map) {
        WritableNativeMap result = new WritableNativeMap();
        map.forEach((key, value) -> result.values.put(key, fromJava(value)));
        return result;
    }

    public static WritableNativeArray makeNativeArray(List<?> list) {
        WritableNativeArray result = new WritableNativeArray();
        list.forEach(value -> result.values.add(fromJava(value)));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object fromJava(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String) return value;
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Map) return makeNativeMap((Map<String, ?>) value);
        if (value instanceof List) return makeNativeArray((List<?>) value);
        throw new IllegalArgumentException("not a JavaScript value: " + value.getClass().getName());
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }
}
