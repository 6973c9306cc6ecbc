package com.belvivio.android.service;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Helper class which holds the setup listener together with a lock.
 * 
 */
final class CallbackLockHolder {

    /** The callback. */
    private Listeners.SetupListener callback;

    /** The lock. */
    private ReentrantLock lock;

    /**
     * Instantiates a new callback holder.
     */
    public CallbackLockHolder(final Listeners.SetupListener payCallback) {
        // The lock is created once and has no setter, so every caller of getLock shares the same
        // instance. The callback, by contrast, can be swapped.
        this.lock = new ReentrantLock();
        this.callback = payCallback;
    }

    /**
     * Getter for the callback.
     * 
     * @return the callback
     */
    public Listeners.SetupListener getCallback() {
        // Returns the listener as last set, which may be null.
        return callback;
    }

    /**
     * Setter for the callback.
     * 
     * @param callback
     *            the new callback
     */
    public void setCallback(final Listeners.SetupListener callback) {
        this.callback = callback;
    }

    /**
     * Getter for the lock.
     * 
     * @return the lock
     */
    public ReentrantLock getLock() {
        return lock;
    }
}
