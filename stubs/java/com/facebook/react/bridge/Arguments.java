// Stand-in for React Native's bridge: makes the arrays and maps that cross to the JS side,
// held as plain Java lists and maps.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;

public class Arguments {
    public static WritableArray createArray() {
        return new JavaArray();
    }

    public static WritableMap createMap() {
        return new JavaMap();
    }

    /**
     * Holds only strings and nested arrays, unlike React Native's own array, which is backed by
     * native code and also takes numbers, booleans, maps and nulls.
     */
    static class JavaArray implements WritableArray {
        private final ArrayList<Object> values = new ArrayList<>();

        @Override public int size() { return values.size(); }
        @Override public String getString(int index) { return (String) values.get(index); }
        @Override public ReadableArray getArray(int index) { return (ReadableArray) values.get(index); }
        @Override public void pushString(String value) { values.add(value); }
        @Override public void pushArray(ReadableArray array) { values.add(array); }

        @Override
        public ArrayList<Object> toArrayList() {
            ArrayList<Object> list = new ArrayList<>();
            for (Object value : values) list.add(value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value);
            return list;
        }
    }

    static class JavaMap implements WritableMap {
        private final HashMap<String, Object> values = new HashMap<>();

        @Override public void putInt(String key, int value) { values.put(key, value); }
        @Override public void putDouble(String key, double value) { values.put(key, value); }
        @Override public void putString(String key, String value) { values.put(key, value); }
        @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
        @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }
    }
}
