/*
 * Deletes one card by id with a DELETE to the mobile API; the answer's data is discarded and the
 * requested id is reported to device listeners.
 */
package com.belvivio.android.service;

import android.content.Context;

import com.belvivio.android.net.RequestBuilder;

/**
 * Deletes a card of this device with the mobile API.
 */
final class DeleteCardTask extends ServiceTask {

    private final String cardId;

    DeleteCardTask(final Context context, final String cardId) {
        super(context);
        this.cardId = cardId;
    }

    @Override
    protected void execute() throws PMError {
        checkNotEmpty(cardId, "cardId"); //$NON-NLS-1$
        new RequestBuilder().request(RequestBuilder.apiUrl("/cards/" + cardId), PMService.merchantKey, PMService.deviceId, null,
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
        return error == null ? () -> listener.onSuccess(cardId) : () -> listener.onError(error);
    }
}
