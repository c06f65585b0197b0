// Stand-in for React Native's bridge (not served in this form): only the members this project calls.
package com.facebook.react.bridge;

/** A native module; JS finds it by getName(). */
public abstract class ReactContextBaseJavaModule {

    /**
     * Ignores the context, which React Native keeps for getReactApplicationContext.
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    public abstract String getName();

    /** Called by React Native when it tears the module's context down. */
    public void invalidate() {
    }
}
