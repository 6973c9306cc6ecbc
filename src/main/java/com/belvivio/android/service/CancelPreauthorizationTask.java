/*
 * Cancels one preauthorization: execute sends a DELETE for its id with the stored merchant key and
 * device id and keeps the returned Preauthorization, which createResultRunnable hands to refund
 * listeners.
 */
package com.belvivio.android.service;

import android.content.Context;

import com.belvivio.android.api.Preauthorization;
import com.belvivio.android.net.RequestBuilder;

/**
 * Cancels a preauthorization, which gives its reserved amount back.
 */
final class CancelPreauthorizationTask extends ServiceTask {

    private final String preauthorizationId;
    Preauthorization preauthorization;

    CancelPreauthorizationTask(final Context context, final String preauthorizationId) {
        super(context);
        this.preauthorizationId = preauthorizationId;
    }

    @Override
    protected void execute() throws PMError {
        // Checked before the id becomes part of the URL path.
        checkNotEmpty(preauthorizationId, "preauthorizationId"); //$NON-NLS-1$
        preauthorization = new RequestBuilder().request(RequestBuilder.apiUrl("/preauthorizations/" + preauthorizationId), PMService.merchantKey,
                PMService.deviceId, null, RequestBuilder.HttpMethod.DELETE, Preauthorization.class, true, true);
    }

    @Override
    protected boolean requiresNetwork() {
        return true;
    }

    @Override
    protected Runnable createResultRunnable(final Object callback) {
        final Listeners.RefundListener listener = (Listeners.RefundListener) callback;
        // Any other listener kind fails the cast above, which runTask catches and skips, so only
        // refund listeners hear this result.
        return error == null ? () -> listener.onSuccess(preauthorization) : () -> listener.onError(error);
    }
}
