/*
 * Sends a consume request for one transaction id to the API and hands the outcome to a consume
 * listener. execute either fills transaction or throws. createResultRunnable then chooses a
 * runnable from the inherited error field and that result, so it is only meaningful after execute
 * has run.
 */
package com.belvivio.android.service;

import android.content.Context;
import android.text.TextUtils;

import com.belvivio.android.api.Transaction;
import com.belvivio.android.net.RequestBuilder;

final class ConsumeTransactionTask extends ServiceTask {
    private String transactionId;
    Transaction transaction;

    public ConsumeTransactionTask(final Context context, final String transactionId) {
        super(context);
        this.transactionId = transactionId;
    }

    @Override
    protected void execute() throws PMError {

        // TextUtils.isEmpty is true for both null and "", so either case fails before any request
        // is built.
        if (TextUtils.isEmpty(transactionId)) {
            throw new PMError(PMError.ErrorCode.WRONG_PARAMS, "Invalid transactionId");
        }

        // The id goes into the path unchanged, so id abc gives /transactions/abc/consume. The
        // merchant key and device id come from the values InitializeTask stored in PMService.
        transaction = new RequestBuilder().request(RequestBuilder.apiUrl("/transactions/" + transactionId + "/consume"), //
                PMService.merchantKey, PMService.deviceId, null, RequestBuilder.HttpMethod.GET, Transaction.class, true, true);
    }

    @Override
    protected boolean requiresNetwork() {
        return true;
    }

    @Override
    protected Runnable createResultRunnable(final Object callback) {
        final Listeners.ConsumeListener consumeListener = (Listeners.ConsumeListener) callback;
        // Three outcomes: an error is passed to the listener as it is, a null transaction with no
        // error becomes an internal error, and otherwise the transaction is delivered.
        if (error == null) {
            if (transaction == null) {
                return new TransactionErrorRunnable(this, consumeListener);
            } else {
                return new TransactionSuccessRunnable(this, consumeListener);
            }
        } else {
            return new TransactionNullRunnable(this, consumeListener);
        }
    }
}
