// Stand-in for React Native's bridge (not served in this form): only the members this project calls.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

/** The application context, with the JS side that the host hands in (null while none runs). */
public class ReactApplicationContext extends ContextWrapper {

    private final DeviceEventManagerModule.RCTDeviceEventEmitter jsEvents;

    public ReactApplicationContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter jsEvents) {
        super(base);
        this.jsEvents = jsEvents;
    }

    public boolean hasActiveReactInstance() {
        return jsEvents != null;
    }

    /**
     * Any type asked for gets the one emitter passed in, cast, which throws for other types; React
     * Native looks up a JS module per interface.
     */
    public <T> T getJSModule(Class<T> type) {
        return type.cast(jsEvents);
    }
}
