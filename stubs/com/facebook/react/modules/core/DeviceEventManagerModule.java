// Stand-in for React Native's bridge (not served in this form): only the members this project calls.
package com.facebook.react.modules.core;

/** Holds the JS event emitter type. */
public abstract class DeviceEventManagerModule {
    /** The JS side's event emitter. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
