package com.belvivio.android.service;

import android.content.Context;
import android.text.TextUtils;

/**
 * A request that {@link PMService#runTask} runs and whose result it hands to the listeners.
 */
abstract class ServiceTask {

    /** The context the request was made with. */
    protected final Context context;

    /** The error the task ended with, null on success. */
    PMError error;

    /**
     * Subclasses keep the context for requests that need it, such as creating a payment id from a
     * card.
     */
    protected ServiceTask(final Context context) {
        this.context = context;
    }

    /**
     * Runs the request.
     *
     * @throws PMError
     *             if it fails
     */
    protected abstract void execute() throws PMError;

    /**
     * @return true if the task fails without a network connection
     */
    protected abstract boolean requiresNetwork();

    /**
     * Creates what reports the result to one listener.
     *
     * @param callback
     *            a registered listener
     * @return the runnable, or null if the listener hears nothing of this result
     * @throws ClassCastException
     *             if the listener is not of this task's kind
     */
    protected abstract Runnable createResultRunnable(Object callback);

    /**
     * @throws PMError
     *             WRONG_PARAMS if the value is empty
     */
    protected static void checkNotEmpty(final String value, final String name) throws PMError {
        // TextUtils.isEmpty treats null and "" alike, so a value of only spaces passes.
        if (TextUtils.isEmpty(value)) {
            // The name appears in the message, so pass the request field's name, e.g. "token".
            throw new PMError(PMError.ErrorCode.WRONG_PARAMS, name + " cannot be empty"); //$NON-NLS-1$
        }
    }
}
