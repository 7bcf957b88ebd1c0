// Stand-in for React Native's bridge: an array handed between Java and JS.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    String getString(int index);

    ReadableArray getArray(int index);

    ArrayList<Object> toArrayList();
}
