// Stand-in for React Native's bridge (not served in this form): only the members this project calls.
package com.facebook.react.bridge;

/** Makes the maps and arrays that go to JS. */
public abstract class Arguments {
    /**
     * Gives a plain map, where React Native returns a native-backed WritableNativeMap.
     */
    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }
}
