package com.belvivio.android.service;

/**
 * The Class TransactionsErrorRunnable.
 */
final class TransactionsErrorRunnable implements Runnable {

    /** The listener. */
    private Listeners.TransactionsListener listener;

    /** The owner. */
    private FetchTransactionsTask owner;

    /**
     * Instantiates a new TransactionsErrorRunnable.
     *
     * @param fetchTransactionsTask
     *            the fetch transactions task
     * @param transactionsListener
     *            the transactions listener
     */
    TransactionsErrorRunnable(final FetchTransactionsTask fetchTransactionsTask, final Listeners.TransactionsListener transactionsListener) {
        listener = transactionsListener;
    }

    @Override
    public void run() {
        // Used when the request gave no error and also no collection, so a fixed INTERNAL error is
        // created here instead of read from the task.
        listener.onError(new PMError(PMError.ErrorCode.INTERNAL, "Internal error #11"));
    }

}
