package com.belvivio.android.service;

/**
 * The Class TransactionErrorRunnable.
 */
final class TransactionErrorRunnable implements Runnable {

    /** The listener. */
    private Listeners.ConsumeListener listener;

    /** The owner. */
    private ConsumeTransactionTask owner;

    /**
     * Instantiates a new transaction error runnable.
     * 
     * @param consumeTransactionTask
     *            the consume transaction task
     * @param listener
     *            the listener
     */
    TransactionErrorRunnable(final ConsumeTransactionTask consumeTransactionTask, final Listeners.ConsumeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Used when the request gave no error and also no transaction, so a fixed INTERNAL error
        // is created here rather than read from the task.
        listener.onError(new PMError(PMError.ErrorCode.INTERNAL, "Internal error #16"));
    }

}
