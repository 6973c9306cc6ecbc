package com.belvivio.android.service;

/**
 * The Class TransactionNullRunnable.
 */
final class TransactionNullRunnable implements Runnable {

    /** The listener. */
    private Listeners.ConsumeListener listener;

    /** The owner. */
    private ConsumeTransactionTask owner;

    /**
     * Instantiates a new transaction null runnable.
     * 
     * @param owner
     *            the owner
     * @param listener
     *            the listener
     */
    TransactionNullRunnable(final ConsumeTransactionTask owner, final Listeners.ConsumeListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Forwards the task's own error; createResultRunnable picks this runnable whenever that
        // error is set.
        listener.onError(owner.error);
    }

}
