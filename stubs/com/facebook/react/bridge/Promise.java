// Stand-in for React Native's bridge (com.facebook.react.bridge.Promise): how a native module
// settles the JavaScript promise of a call. The host (a test or example) implements it.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String message);
}
