// Stand-in for React Native's bridge (com.facebook.react.bridge.ReadableMap): a JavaScript object
// handed to a native module. The host (a test or example) supplies its entries.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    /** The entries of the JavaScript object; JavaScript numbers arrive as Double. */
    HashMap<String, Object> toHashMap();
}
