// Stand-in for React Native's bridge (not served in this form): only the members this project calls.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array for JS that holds what is pushed into it. */
public class WritableArray extends ArrayList<Object> {
    public void pushMap(WritableMap map) { add(map); }
}
