// Stand-in for React Native's bridge (com.facebook.react.bridge.ReactApplicationContext): the
// Android context React Native gives its native modules.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /** The activity in front: the wrapped context when the host gave an activity, else null. */
    public Activity getCurrentActivity() {
        // React Native returns the activity it tracks as resumed; this stub only unwraps its base
        // context.
        return getBaseContext() instanceof Activity ? (Activity) getBaseContext() : null;
    }
}
