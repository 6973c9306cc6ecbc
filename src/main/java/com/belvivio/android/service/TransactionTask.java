/*
 * Charges or preauthorizes a payment: execute turns card data into a token through
 * PaymentTokenTask when needed, then posts the params plus that token to the transactions or
 * preauthorizations endpoint. The authorize flag picks both the endpoint and the result field that
 * gets filled, and createResultRunnable uses the same flag to pick the listener kind.
 */
package com.belvivio.android.service;

import android.content.Context;

import com.belvivio.android.api.Preauthorization;
import com.belvivio.android.api.Transaction;
import com.belvivio.android.factory.PMPaymentParams;
import com.belvivio.android.net.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates a transaction from a token, or from a card through a new payment; with the authorize
 * flag a preauthorization, which only reserves the amount.
 */
final class TransactionTask extends ServiceTask {

    private String token;
    private PaymentData.CardInfo cardInfo;
    private final PMPaymentParams params;
    private final boolean authorize;

    Transaction transaction;
    Preauthorization preauthorization;

    TransactionTask(final Context context, final String token, final PMPaymentParams params, final boolean authorize) {
        super(context);
        this.token = token;
        this.params = params;
        this.authorize = authorize;
    }

    TransactionTask(final Context context, final PaymentData.CardInfo cardInfo, final PMPaymentParams params, final boolean authorize) {
        // The cast picks the token constructor, since a bare null would fit both; token stays null
        // until execute replaces it with the card's payment id.
        this(context, (String) null, params, authorize);
        this.cardInfo = cardInfo;
    }

    @Override
    protected void execute() throws PMError {
        if (cardInfo != null) {
            // With card data a payment is created first and its id becomes the token, so a task
            // built from a card makes two requests.
            token = PaymentTokenTask.createPaymentId(context, cardInfo, params);
        }
        // Runs before any request is posted, so an empty token, including an empty payment id,
        // fails here with WRONG_PARAMS.
        checkNotEmpty(token, "token"); //$NON-NLS-1$
        // The map from params.toMap() is copied, so putting the token does not change it; with
        // null params the body holds only the token, and a "token" key coming from params is
        // overwritten.
        final Map<String, String> request = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params.toMap());
        request.put("token", token);
        final RequestBuilder builder = new RequestBuilder();
        if (authorize) {
            preauthorization = builder.request(RequestBuilder.apiUrl("/preauthorizations"), PMService.merchantKey, PMService.deviceId, request,
                    RequestBuilder.HttpMethod.POST, Preauthorization.class, true, true);
        } else {
            transaction = builder.request(RequestBuilder.apiUrl("/transactions"), PMService.merchantKey, PMService.deviceId, request,
                    RequestBuilder.HttpMethod.POST, Transaction.class, true, true);
        }
    }

    @Override
    protected boolean requiresNetwork() {
        return true;
    }

    @Override
    protected Runnable createResultRunnable(final Object callback) {
        // Follows the same flag as execute, so the registered listener must be a
        // PreauthorizationListener when authorize is set and a PaymentListener otherwise.
        if (authorize) {
            final Listeners.PreauthorizationListener listener = (Listeners.PreauthorizationListener) callback;
            return error == null ? () -> listener.onSuccess(preauthorization) : () -> listener.onError(error);
        }
        final Listeners.PaymentListener listener = (Listeners.PaymentListener) callback;
        return error == null ? () -> listener.onSuccess(transaction) : () -> listener.onError(error);
    }
}
