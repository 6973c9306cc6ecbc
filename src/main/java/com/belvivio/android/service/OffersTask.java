/*
 * Fetches the device's offers with a GET and reports the list to offer list listeners, with
 * success or error, and to the setup listener, which hears success only.
 */
package com.belvivio.android.service;

import android.content.Context;

import com.belvivio.android.api.Offer;
import com.belvivio.android.net.RequestBuilder;

import java.util.List;

/**
 * Fetches the offers of this device for the offer list listeners and the setup listener.
 */
final class OffersTask extends ServiceTask {

    List<Offer> offers;

    OffersTask(final Context context) {
        super(context);
    }

    @Override
    protected void execute() throws PMError {
        // The answer's data must be a JSON array of offers.
        offers = new RequestBuilder().requestList(RequestBuilder.apiUrl("/offers"), PMService.merchantKey, PMService.deviceId, null,
                RequestBuilder.HttpMethod.GET, Offer.class, true, true);
    }

    @Override
    protected boolean requiresNetwork() {
        return true;
    }

    @Override
    protected Runnable createResultRunnable(final Object callback) {
        if (callback instanceof Listeners.SetupListener) {
            final Listeners.SetupListener setupListener = (Listeners.SetupListener) callback;
            // On failure the setup listener gets null, which runTask does not post, so it hears
            // nothing while offer list listeners get the error.
            return error == null ? () -> setupListener.onOffersFetched(offers) : null;
        }
        final Listeners.OfferListListener listener = (Listeners.OfferListListener) callback;
        return error == null ? () -> listener.onSuccess(offers) : () -> listener.onError(error);
    }
}
