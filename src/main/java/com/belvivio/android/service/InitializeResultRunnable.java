package com.belvivio.android.service;

/**
 * The Class InitializeResultRunnable.
 */
final class InitializeResultRunnable implements Runnable {

    /** The listener. */
    private Listeners.CardListener listener;

    /** The owner. */
    private InitializeTask owner;

    /**
     * Instantiates a new initialize result runnable.
     *
     * @param owner
     *            the owner
     * @param listener
     *            the listener
     */
    InitializeResultRunnable(final InitializeTask owner, final Listeners.CardListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Success is read from PMService.initialized, not from the task, and the reported device
        // id also comes from PMService.
        if (PMService.initialized) {
            listener.onSuccess(PMService.deviceId);
        } else {
            listener.onError(owner.error);
        }
    }

}
