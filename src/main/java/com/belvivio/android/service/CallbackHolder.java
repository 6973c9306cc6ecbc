package com.belvivio.android.service;

/**
 * Holds the setup listener given to the last initialize.
 */
final class CallbackHolder {

    /**
     * This may be null; PMService checks it before adding the setup listener.
     */
    private final Listeners.SetupListener setupListener;

    CallbackHolder(final Listeners.SetupListener setupListener) {
        this.setupListener = setupListener;
    }

    Listeners.SetupListener getSetupListener() {
        return setupListener;
    }
}
