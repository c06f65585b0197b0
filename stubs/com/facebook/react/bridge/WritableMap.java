// Stand-in for React Native's bridge (not served in this form): only the members this project calls.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/** A map for JS that holds what is put in it, in order. */
public class WritableMap extends LinkedHashMap<String, Object> {
    public void putString(String key, String value) { put(key, value); }

    public void putInt(String key, int value) { put(key, value); }

    public void putDouble(String key, double value) { put(key, value); }

    public void putArray(String key, WritableArray value) { put(key, value); }
}
