package com.belvivio.android.service;

/**
 * The Class TransactionsSuccessRunnable.
 */
final class TransactionsSuccessRunnable implements Runnable {

    /** The listener. */
    private Listeners.TransactionsListener listener;

    /** The owner. */
    private FetchTransactionsTask owner;

    /**
     * Instantiates a new TransactionsSuccessRunnable.
     *
     * @param owner
     *            the owner
     * @param listener
     *            the listener
     */
    TransactionsSuccessRunnable(final FetchTransactionsTask owner, final Listeners.TransactionsListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Only built when no error was set and the collection is non-null; the collection may
        // still be empty.
        listener.onSuccess(owner.transactions);
    }

}
