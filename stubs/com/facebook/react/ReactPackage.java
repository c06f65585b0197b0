// Stand-in for React Native's bridge (not served in this form): only the members this project calls.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** What the host asks a package for when it loads it. */
public interface ReactPackage {
    /**
     * Returns a raw List, where React Native types it as a list of NativeModule.
     */
    List createNativeModules(ReactApplicationContext reactContext);

    List createViewManagers(ReactApplicationContext reactContext);
}
