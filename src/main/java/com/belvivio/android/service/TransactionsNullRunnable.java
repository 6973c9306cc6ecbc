package com.belvivio.android.service;

/**
 * The Class TransactionsNullRunnable.
 */
final class TransactionsNullRunnable implements Runnable {

    /** The listener. */
    private Listeners.TransactionsListener listener;

    /** The owner. */
    private FetchTransactionsTask owner;

    /**
     * Instantiates a new TransactionsNullRunnable.
     *
     * @param owner
     *            the owner
     * @param listener
     *            the listener
     */
    TransactionsNullRunnable(final FetchTransactionsTask owner, final Listeners.TransactionsListener listener) {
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
