/*
 * Stands in for React Native's ReadableArray: an array from JavaScript, holding the same value
 * types as ReadableMap.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class ReadableArray {
    final List<Object> values = new ArrayList<>();

    public int size() {
        return values.size();
    }

    public ReadableType getType(int index) {
        return ReadableType.of(values.get(index));
    }

    public String getString(int index) {
        return (String) values.get(index);
    }

    public double getDouble(int index) {
        return (Double) values.get(index);
    }

    public ReadableMap getMap(int index) {
        return (ReadableMap) values.get(index);
    }

    /** Plain Java copy: nested maps and arrays become HashMaps and ArrayLists. */
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> copy = new ArrayList<>();
        values.forEach(value -> copy.add(Arguments.toJava(value)));
        return copy;
    }
}
