/*
 * Deletes one token by id with a DELETE to the mobile API; the answer's data is discarded and the
 * requested id is reported to device listeners.
 */
package com.belvivio.android.service;

import android.content.Context;

import com.belvivio.android.net.RequestBuilder;

/**
 * Deletes a token of this device with the mobile API.
 */
final class DeleteTokenTask extends ServiceTask {

    private final String tokenId;

    DeleteTokenTask(final Context context, final String tokenId) {
        super(context);
        this.tokenId = tokenId;
    }

    @Override
    protected void execute() throws PMError {
        checkNotEmpty(tokenId, "tokenId"); //$NON-NLS-1$
        new RequestBuilder().request(RequestBuilder.apiUrl("/tokens/" + tokenId), PMService.merchantKey, PMService.deviceId, null,
                RequestBuilder.HttpMethod.DELETE, Object.class, true, true);
    }

    @Override
    protected boolean requiresNetwork() {
        return true;
    }

    @Override
    protected Runnable createResultRunnable(final Object callback) {
        final Listeners.DeviceListener listener = (Listeners.DeviceListener) callback;
        // Success reports the id that was asked for, not anything from the answer; other listener
        // kinds fail the cast and are skipped.
        return error == null ? () -> listener.onSuccess(tokenId) : () -> listener.onError(error);
    }
}
