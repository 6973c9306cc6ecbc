package com.belvivio.android.service;

/**
 * The Class TransactionSuccessRunnable.
 */
final class TransactionSuccessRunnable implements Runnable {

    /** The listener. */
    private Listeners.ConsumeListener listener;

    /** The owner. */
    private ConsumeTransactionTask owner;

    /**
     * Instantiates a new transaction success runnable.
     * 
     * @param owner
     *            the owner
     * @param listener
     *            the listener
     */
    TransactionSuccessRunnable(final ConsumeTransactionTask owner, final Listeners.ConsumeListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        // This runnable is only built when no error was set and the transaction is non-null.
        listener.onSuccess(owner.transaction);
    }

}
