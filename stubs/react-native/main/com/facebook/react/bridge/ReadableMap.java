/*
 * Stands in for React Native's ReadableMap: an object from JavaScript (null, Boolean, Double, String,
 * ReadableMap or ReadableArray values); getDouble and getType need the key.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class ReadableMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    public boolean isNull(String name) {
        return values.get(name) == null;
    }

    public ReadableType getType(String name) {
        return ReadableType.of(require(name));
    }

    public String getString(String name) {
        return (String) values.get(name);
    }

    public double getDouble(String name) {
        return (Double) require(name);
    }

    public ReadableArray getArray(String name) {
        return (ReadableArray) values.get(name);
    }

    /** Plain Java copy: nested maps and arrays become HashMaps and ArrayLists. */
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> copy = new LinkedHashMap<>();
        values.forEach((key, value) -> copy.put(key, Arguments.toJava(value)));
        return copy;
    }

    private Object require(String name) {
        if (!values.containsKey(name)) {
            throw new NoSuchElementException("no key " + name);
        }
        return values.get(name);
    }
}
