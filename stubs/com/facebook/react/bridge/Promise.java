// Stand-in for React Native's bridge (not served in this form): only the members this project calls.
package com.facebook.react.bridge;

/** The answer to one JS call. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
