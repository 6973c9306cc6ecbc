/*
 * Loads the transaction list from the API and delivers it to a transactions listener. execute
 * stores the list in transactions. createResultRunnable, called afterwards, chooses among three
 * runnables using the inherited error and that list.
 */
package com.belvivio.android.service;

import android.content.Context;

import com.belvivio.android.api.Transaction;
import com.belvivio.android.net.RequestBuilder;

import java.util.Collection;

final class FetchTransactionsTask extends ServiceTask {
    Collection<Transaction> transactions;

    public FetchTransactionsTask(final Context context) {
        super(context);
    }

    @Override
    protected void execute() throws PMError {
        // Relies on the merchant key and device id kept in PMService, which initialization sets.
        transactions = new RequestBuilder().requestList(RequestBuilder.apiUrl("/transactions"), PMService.merchantKey, PMService.deviceId, null, //
                RequestBuilder.HttpMethod.GET, Transaction.class, true, true);
    }

    @Override
    protected boolean requiresNetwork() {
        return true;
    }

    @Override
    protected Runnable createResultRunnable(final Object callback) {
        final Listeners.TransactionsListener transactionsListener = (Listeners.TransactionsListener) callback;
        // An empty collection is not null and counts as success. Only a null list with no error is
        // reported as an internal error.
        if (error == null) {
            if (transactions == null) {
                return new TransactionsErrorRunnable(this, transactionsListener);
            } else {
                return new TransactionsSuccessRunnable(this, transactionsListener);
            }
        } else {
            return new TransactionsNullRunnable(this, transactionsListener);
        }
    }
}
